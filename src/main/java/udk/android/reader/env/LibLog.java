package udk.android.reader.env;

import udk.android.util.LogUtil;

/**
 * Tagged informational logging of the reader's form data exchange (XML export and user data).
 */
public class LibLog {

	public static void infoFormXML(String message) {
		LogUtil.i("[FORM XML] " + message);
	}

	public static void infoFormUserData(String message) {
		LogUtil.i("[FORM USERDATA] " + message);
	}
}
