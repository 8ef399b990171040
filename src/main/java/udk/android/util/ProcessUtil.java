/*
 * Ends the running app by killing the process with its own process ID.
 */
package udk.android.util;

public class ProcessUtil {



	//	-------------
	//	Static Method
	//	-------------

	public static void killCurrentProcess() {

		android.os.Process.killProcess(android.os.Process.myPid());
	}



}
