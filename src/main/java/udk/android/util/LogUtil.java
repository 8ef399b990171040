/*
 * Writes to Android Log under the shared TAG, prefixing each message with the current thread's
 * name. Debug lines, debug toasts and traced debug output are gated by the mutable DEBUG flag,
 * while error and info lines are always written.
 */
package udk.android.util;

import android.content.Context;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import udk.android.widget.Alerter;

public class LogUtil {

	/**
	 * Starts false, so the debug methods do nothing until this is set.
	 */
	public static boolean	DEBUG	= false;

	public static String	TAG		= "YLOGEX";

	public static void d ( Object obj ) {
		if ( DEBUG ) {
			Log.d( TAG, getThreadPrefix() + obj.toString() );
		}
	}

	/**
	 * Formats before checking DEBUG. A lone string argument resolves to d(Object) and skips
	 * String.format.
	 */
	public static void d ( String format, Object... args ) {
		d( String.format( format, args ) );
	}

	public static void d ( Object[] objects ) {
		for ( Object obj : objects ) {
			d( obj );
		}
	}

	public static void e ( Object obj, Throwable tr ) {
		Log.e( TAG, getThreadPrefix() + ( obj == null ? "" : obj.toString() ), tr );
	}

	/**
	 * A null message logs only the thread prefix and the trace.
	 */
	public static void e ( Throwable tr ) {
		e( tr.getMessage(), tr );
	}

	private static String getThreadPrefix ( ) {
		Thread curThread = Thread.currentThread();
		return curThread.getName() + " : ";
	}

	public static void i ( Object obj ) {
		Log.i( TAG, getThreadPrefix() + obj.toString() );
	}

	public static void i ( String format, Object... args ) {
		i( String.format( format, args ) );
	}

	public static void shortDebugNotice ( Context context, CharSequence ch ) {
		if ( DEBUG ) {
			Alerter.shortNotice( context, ch );
		}
	}

	public static void shortDebugNotice ( Context context, String format, Object... args ) {
		shortDebugNotice( context, String.format( format, args ) );
	}

	/**
	 * Builds a trace from a new Exception and strips the class name. Trimming leaves this method's
	 * own frame as the first line, and the substring drops it, so the trace starts at the caller.
	 */
	public static void debugWithTrace ( Object obj ) {
		if ( DEBUG ) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter( sw );
			new Exception().printStackTrace( pw );

			String stack = sw.toString().replace( "java.lang.Exception", "" );
			stack = stack.trim();

			stack = stack.substring( stack.indexOf( "\n" ) );

			d( obj + "\n" + stack );
		}
	}

	public static String getStackTraceString ( ) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter( sw );
		new Exception().printStackTrace( pw );

		String stack = sw.toString().replace( "java.lang.Exception", "" );
		stack = stack.trim();

		return stack.substring( stack.indexOf( "\n" ) );
	}

	/**
	 * Treats the returned map as Thread to StackTraceElement[], writing a header per thread
	 * followed by one frame per line.
	 */
	public static String reportAllRunningThreadStackTrace ( ) {
		StringBuffer sb = new StringBuffer();
		Map stackMap = ThreadUtil.getAllRunningThreadStackTrace();
		Set set = stackMap.keySet();
		Iterator it = set.iterator();

		Thread thread = null;
		StackTraceElement element = null;
		StackTraceElement[] stackTrace = null;
		while ( it.hasNext() ) {
			thread = (Thread) it.next();
			sb.append( "\n## THREAD [" + thread.getName() + "] STACK TRACE\n\n" );

			stackTrace = (StackTraceElement[]) stackMap.get( thread );
			if ( AssignChecker.isAssigned( stackTrace ) ) {
				for ( int loop = 0, size = stackTrace.length; loop < size; loop++ ) {
					element = stackTrace[loop];
					sb.append( element.toString() + "\n" );
				}
			}
		}

		return sb.toString();
	}
}
