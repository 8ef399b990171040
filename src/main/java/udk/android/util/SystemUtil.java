/*
 * Static helpers around the Android platform. They show a message and then finish an activity or
 * exit the process, reach the clipboard and soft keyboard, report display, memory and build
 * details, query the package version and signature, and load bitmaps from streams or assets.
 * Dialogs and toasts reach the main thread through View.post or AsyncTask.onPostExecute, while
 * waits and slow work run on plain threads. Lookups that can fail return -1 or null instead of
 * throwing.
 */
package udk.android.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.ResultReceiver;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.InputStream;
import java.io.Serializable;

import udk.android.code.KeepName;

@KeepName
public class SystemUtil implements Serializable {



	//	-----
	//	Field
	//	-----

	/** serial version ID */
	private static final long serialVersionUID = 1L;

	/**
	 * Public and mutable. When true, isNookColor returns true on any device.
	 */
	public static boolean FORCE_TO_NOOK_COLOR = false;

	public static final boolean THEME_LIGHT = true;

	//	-------------
	//	Static Method
	//	-------------

	public static void messageAndFinishActivity(final Activity activity, final View v, final int res) {

		// Resolves the string resource first, then delegates to the String overload.
		messageAndFinishActivity(activity, v, activity.getString(res));
	}


	public static void messageAndFinishActivity(final Activity activity, final View view, final String message) {

		final Runnable runnableAlertDialog = new Runnable() {

			public final void run() {

				new AlertDialog.Builder(activity).setMessage(message).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {

					public final void onClick(DialogInterface dialog, int which) {

						activity.finish();
					}
				}).show();
			}
		};

		// Posting to the view runs the dialog on the UI thread even when the caller is a worker.
		// The dialog cannot be cancelled, so the activity finishes only after OK.
		view.post(runnableAlertDialog);
	}



	public static void messageAndQuitApplication(final Context context, final String message) {

		// doInBackground does nothing. The task exists so that onPostExecute shows the dialog on
		// the main thread.
		AsyncTask<Object, Object, Object> messageAndQuitApplication = new AsyncTask<Object, Object, Object>() {

			@Override
			protected final Object doInBackground(Object... params) {

				return null;
			}

			@Override
			protected final void onPostExecute(Object result) {

				new AlertDialog.Builder(context).setMessage(message).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {

					public final void onClick(DialogInterface dialog, int which) {

						// The process exits only after the user presses OK.
						System.exit(0);
					}
				}).show();
			};

		};

		messageAndQuitApplication.execute(new Object());
	}



	public static void messageToastAndQuitApplication(final Context context, final String message, final long time) {

		AsyncTask<Object, Object, Object> messageToastAndQuitApplication = new AsyncTask<Object, Object, Object>() {

			@Override
			protected final Object doInBackground(Object... params) {

				return null;
			}

			@Override
			protected final void onPostExecute(Object result) {

				Toast.makeText(context, message, Toast.LENGTH_LONG).show();

				// Sleeping on a separate thread keeps the main thread free to show the toast for
				// the given milliseconds. If the sleep is interrupted, that is logged and the app
				// exits at once.
				new Thread() {

					@Override
					public final void run() {

						try {
							Thread.sleep(time);

						}
						catch (Exception e) {

							LogUtil.d(e);
						}

						System.exit(0);
					}
				}.start();
			};

		};

		messageToastAndQuitApplication.execute(new Object());
	}



	@Deprecated
	public static void uiExecuteBackgroundWithProgressDialog(Context context, String message, final Runnable activity, final Runnable uiExecute) {

		// Shows an indeterminate, non-cancelable dialog and runs the first Runnable off the UI
		// thread. Dismissal and uiExecute are then posted back through the dialog's window view.
		// If that Runnable throws, the post never happens.
		final ProgressDialog dialog = ProgressDialog.show(context, null, message, true, false);

		new Thread() {

			@Override
			public final void run() {

				activity.run();

				dialog.getWindow().getDecorView().post(new Runnable() {

					public final void run() {

						dialog.dismiss();

						if (null != uiExecute) {

							uiExecute.run();
						}
					}
				});
			}
		}.start();
	}



	//
	//	Copy to clipboard
	//



	public static void copyToClipboardAndToast(final View v, final String copy, final String message) {

		// The string "clipboard" is the value of Context.CLIPBOARD_SERVICE. This text
		// ClipboardManager stores plain text.
		ClipboardManager c = (ClipboardManager) v.getContext().getSystemService("clipboard");
		c.setText(copy);

		// Toasts only when a message is assigned, and posts the toast to the view's thread.
		if (AssignChecker.isAssigned(message)) {

			Runnable messageRunnable = new Runnable() {

				public final void run() {

					Toast.makeText(v.getContext(), message, Toast.LENGTH_SHORT).show();
				}
			};

			v.post(messageRunnable);
		}
	}



	//
	//	Show/hide soft input
	//

	public static void showSoftInput(final Context context) {

		((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_FORCED);
	}

	/**
	 * SHOW_FORCED keeps the keyboard up until it is hidden explicitly. resultReceiver receives the
	 * outcome of the request.
	 */
	public static void showSoftInput(final View contentView, final ResultReceiver resultReceiver) {

		((InputMethodManager) contentView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(contentView, InputMethodManager.SHOW_FORCED, resultReceiver);
	}

	public static void hideSoftInput(final View contentView, final ResultReceiver resultReceiver) {

		final InputMethodManager methodManager = (InputMethodManager) contentView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Flag 0 hides the keyboard however it was shown.
		methodManager.hideSoftInputFromWindow(contentView.getWindowToken(), 0, resultReceiver);
	}



	//
	//	Android system release information.
	//



	public static Rect getResolution(Context context) {

		// get device size.

		final DisplayMetrics dm = context.getResources().getDisplayMetrics();

		// Width and height are in pixels, taken from the current display metrics.
		return new Rect(0, 0, dm.widthPixels, dm.heightPixels);
	}



	public static float getDisplayMetricsDensity(Context context) {

		final DisplayMetrics dm = context.getResources().getDisplayMetrics();

		return dm.density;
	}



	public static String getDeviceId(Context context) {

		final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		// Returns whatever the platform reports, which can be null on devices without telephony.
		String deviceId = telephonyManager.getDeviceId();

		return deviceId;
	}



	public static String getAndroidId(Context context) {

		String androidId = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

		return androidId;
	}



	public static int getDeviceSDKVersion() {

		return Build.VERSION.SDK_INT;
	}



	public static int getApplicationVersionCode(Context context) {

		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

			return packageInfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException e) {

			// A result of -1 marks a failed package lookup.
			return -1;
		}
	}



	public static String getApplicationVersionName(Context context) {

		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

			return packageInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e) {

			return null;
		}
	}



	@KeepName
	public static String getSignitureCharsString(Context context, String pkgName) {

		try {

			// Only the first signature is used, as a hex string. Any failure, including an unknown
			// package, yields null.
			return context.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_SIGNATURES).signatures[0].toCharsString();
		}
		catch (Exception e) {

			return null;
		}
	}



	public static boolean isNookColor() {

		if (FORCE_TO_NOOK_COLOR)
			return true;

		// Both the device codename and one of two manufacturer strings must match.
		if ("zoom2".equals(Build.DEVICE)) {

			String manuf = Build.MANUFACTURER;

			return "LogicPD".equals(manuf) || "BarnesAndNoble".equals(manuf);
		}
		else {
			return false;
		}
	}



	public static boolean needWhiteBackgroundForTheme(Context context) {

		// Returns false for every context.
		return false;
	}



	//
	//	Memory
	//

	public static int getMemoryClass(Activity activity) {

		ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		// The per-app heap limit, in megabytes.
		int memClass = am.getMemoryClass();
		return memClass;
	}



	public static Display getDisplay(Context context) {

		WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		return window.getDefaultDisplay();
	}



	public static DisplayMetrics getDisplayMetrics(Context context) {

		return context.getResources().getDisplayMetrics();
	}



	public static String[] getSystemEnvironmentDescription(Activity activity) {

		Display currentDisplay = activity.getWindowManager().getDefaultDisplay();
		ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();

		activityManager.getMemoryInfo(memoryInfo);

		// Each entry is one labelled line. The MEMORY line shows this VM's free heap over its
		// maximum heap, in bytes.
		final String context[] = new String[] {

				"## ANDROID ID : " + android.provider.Settings.Secure.getString(activity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID),

				"## SYSTEM AVAIL MEMORY : " + memoryInfo.availMem,
				"## MEMORY : " + Runtime.getRuntime().freeMemory() + " / " + Runtime.getRuntime().maxMemory(),
				"## MEMORY CLASS : " + activityManager.getMemoryClass(),
				"## RESOLUTION : " + currentDisplay.getWidth() + " * " + currentDisplay.getHeight(),
				"## DOWNLOAD FOLDER : " + Environment.getDownloadCacheDirectory(),

				"## DEVICE SDK VERSION : " + Build.VERSION.SDK,

				"## BOARD : " + Build.BOARD,
				"## BRAND : " + Build.BRAND,
				"## CPU_ABI : " + Build.CPU_ABI,
				"## CPU_ABI2 : " + Build.CPU_ABI2,
				"## DEVICE : " + Build.DEVICE,
				"## DISPLAY : " + Build.DISPLAY,
				"## FINGERPRINT : " + Build.FINGERPRINT,
				"## HOST : " + Build.HOST,
				"## ID : " + Build.ID,
				"## MANUFACTURER : " + Build.MANUFACTURER,
				"## MODEL : " + Build.MODEL,
				"## PRODUCT : " + Build.PRODUCT,
				"## TAGS : " + Build.TAGS,
				"## TIME : " + Build.TIME,
				"## TYPE : " + Build.TYPE,
				"## USER : " + Build.USER};

		return context;
	}



	//
	//	Message and other
	//



	public static void executeAfterInitVeiw(final View view, final Runnable runnable) {

		final Thread thread = new Thread() {

			@Override
			public final void run() {

				// Polls every 100 ms until layout gives the view a positive height. The runnable
				// then runs on this background thread, not the UI thread. A view that never gets a
				// height keeps the loop running.
				while (view.getHeight() <= 0) {

					try {

						Thread.sleep(100);
					}
					catch (Exception e) {

						LogUtil.e(e);
					}
				}

				runnable.run();
			}
		};

		// Daemon status keeps this polling thread from holding the VM open.
		thread.setDaemon(true);
		thread.start();
	}



	public static int dipToPixel(Context context, int dip) {

		// The cast truncates: 10 dip at density 1.5 gives 15, and 3 dip gives 4 (from 4.5).
		int pixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());

		return pixel;
	}



	public static BitmapDrawable bitmapDrawableFromStream(Context context, InputStream inputStream) {

		// Decodes the stream using the density of the context's resources.
		BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), inputStream);

		return bitmapDrawable;
	}



	public static BitmapDrawable bitmapDrawableFromAsset(Context context, String assetFileName) {

		InputStream inputStream = null;

		try {
			AssetManager assetManager = context.getAssets();
			inputStream = assetManager.open(assetFileName);
			BitmapDrawable bitmapDrawable = bitmapDrawableFromStream(context, inputStream);

			return bitmapDrawable;
		}
		catch (Exception e) {

			LogUtil.e(e);

			return null;
		}
		finally {

			// The stream is closed here on every path, including when decoding fails and null is
			// returned.
			CloseUtil.close(inputStream);
		}
	}



}
