package udk.android.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class Alerter {

	/**
	 * Shows text in a short toast, posted to the UI thread so any thread may call it.
	 */
	public static void shortNotice(final Context context, final CharSequence text) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
