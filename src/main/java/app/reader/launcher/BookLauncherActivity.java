package app.reader.launcher;

import android.content.Context;
import android.content.Intent;

/**
 * Launch activity for ZIP type books, started with the extra "CONTENT_ID".
 */
public abstract class BookLauncherActivity extends BaseBookLauncher {
	/**
	 * pack arguments into new Intent.
	 * @param context Context of the Caller
	 * @param contentId value of the "CONTENT_ID" extra
	 * @return Intent which will fired
	 */
	public static Intent newIntent(Context context, int contentId) {
		Intent intent = new Intent().setClass(context, BookLauncherActivity.class);
		intent.putExtra("CONTENT_ID", contentId);
		return intent;
	}
}
