/*
 * Keeps one shared LibraryDatabase in a static field. getInstance creates it on first use and
 * confirms it is open with checkOpen. On any failure it logs, rebuilds the helper once and checks
 * again, and it rethrows if that second try fails. closeInstance clears the field so the next call
 * builds afresh; every method locks on the class.
 */
package app.content;

import android.content.Context;
import android.util.Log;

import app.report.ConverterErrorLogger;
import app.database.LibraryDatabase;

public abstract class SqliteManager {

	private static String tag = "SampleAppSQLiteManager";
	private static LibraryDatabase instance;

	/**
	 * @return the shared database helper, recreated once if it fails to open
	 */
	public static synchronized LibraryDatabase getInstance(Context context) {

		try {
			if (instance == null) {
				recreateInstance(context);
			}

			// Checking if database is opened
			instance.checkOpen();

			return instance;
		} catch (Exception e) {
			Log.e("sampleco", tag + ", Exception : but retry, " + e.getMessage());
			ConverterErrorLogger.log(e);

			try {
				// Retry once
				recreateInstance(context);

				// Checking if database is opened
				instance.checkOpen();

				return instance;
			} catch (Exception e2) {

				Log.e("sampleco", tag + ", Exception : retry fail, " + e2.getMessage());
				throw e2;
			}
		}
	}

	private static synchronized void recreateInstance(Context context) {

		try {
			if (instance != null) {
				closeInstance();
			}
			// Cleared before construction so a throwing constructor leaves null, and the next
			// getInstance builds anew instead of reusing a closed helper.
			instance = null;
			instance = new LibraryDbHelper(context);
		} catch (Exception e) {
			Log.e("sampleco", tag + ", Exception : " + e.getMessage());
			ConverterErrorLogger.log(e);

			throw e;
		}
	}

	public static synchronized void closeInstance() {

		if (instance != null) {
			instance.close();
			instance = null;
		}
	}

}
