package udk.android.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

public class ThreadUtil {

	public static boolean isUiThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/**
	 * Runs now on the UI thread, or posts to it from any other thread without waiting.
	 */
	public static void checkAndRunOnUiThread(Runnable runnable) {
		if (isUiThread()) runnable.run();
		else new Handler(Looper.getMainLooper()).post(runnable);
	}

	/**
	 * Runs now off the UI thread; on the UI thread, runs on a new thread and waits for it, so
	 * network work never runs on the UI thread and the caller always gets the result.
	 */
	public static void checkAndRunOnBackgroundThreadWithJoin(Runnable runnable) {
		if (!isUiThread()) {
			runnable.run();
			return;
		}
		Thread thread = new Thread(runnable);
		thread.start();
		joinQuietly(thread);
	}

	/**
	 * Shows a progress dialog with message, runs background on a new thread, then dismisses the
	 * dialog and runs afterOnUi on the UI thread. Call on the UI thread.
	 */
	public static void uiBackgroundExecuteWithProgressDialog(Context context, CharSequence message, final Runnable background,
			final Runnable afterOnUi) {
		final ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(message);
		dialog.setCancelable(false);
		dialog.show();
		new Thread() {
			@Override
			public void run() {
				try {
					background.run();
				}
				finally {
					checkAndRunOnUiThread(new Runnable() {
						@Override
						public void run() {
							dialog.dismiss();
							if (afterOnUi != null) afterOnUi.run();
						}
					});
				}
			}
		}.start();
	}

	public static void sleepQuietly(long millis) {
		try {
			Thread.sleep(millis);
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static void joinQuietly(Thread thread) {
		try {
			if (thread != null) thread.join();
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static Map<Thread, StackTraceElement[]> getAllRunningThreadStackTrace() {
		return Thread.getAllStackTraces();
	}
}
