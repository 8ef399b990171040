/*
 * Static helpers that build and start Android intents for launching components, sharing text and
 * files, sending email, viewing files and opening links. Other helpers query the PackageManager
 * for installed packages or matching activities, and switch the window's full-screen and immersive
 * flags. Most launch helpers catch the exception and log it through LogUtil, so callers never see
 * a failure. The view helpers first call isIntentAvailable, so they start nothing when no activity
 * can handle the intent. parseAndExecuteAURL pulls three parameters out of an androidExec[...]
 * string and passes them to execute.
 */
package udk.android.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.util.List;

public class ActivityUtil
{
    /* AURL format: androidExec[action=?&package=?&class=?]
     */
    public static final String ANDROID_EXEC_URL_SCHEME = "androidExec";

    /**
     * Starts an explicit component intent; any Throwable, such as an unknown activity, is logged
     * and swallowed.
     */
    public static void execute(Context context, String action, String packageName, String className)
    {
        try
        {
            Intent intent = new Intent(action);
            intent.setComponent(new ComponentName(packageName, className));
            context.startActivity(intent);
        }
        catch (Throwable throwable)
        {
            LogUtil.e(throwable);
        }
    }

    @SuppressWarnings ("deprecation")
    public static String getImagePathFromUri(Activity activity, Uri contentUri)
    {
        // The cursor comes from managedQuery, so the activity manages its lifecycle; only the DATA
        // column is requested.
        Cursor cursor = activity.managedQuery(contentUri, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor == null) return null;

        // Throws IllegalArgumentException if the DATA column is absent; this method does not catch
        // it.
        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        // An empty result gives null; otherwise only the first row's path is returned.
        if (!cursor.moveToFirst()) return null;
        return cursor.getString(columnIndex);
    }

    // Builds a search intent for the ColorDict dictionary app.
    public static Intent getIntentForColorDict(String query, int height, int margin)
    {
        Intent intent = new Intent("colordict.intent.action.SEARCH");
        intent.putExtra("EXTRA_QUERY", query);
        // Requests a partial overlay rather than full screen, with the same margin on all four
        // sides.
        intent.putExtra("EXTRA_FULLSCREEN", false);

        intent.putExtra("EXTRA_HEIGHT", height);
        intent.putExtra("EXTRA_GRAVITY", 0x50);
        intent.putExtra("EXTRA_MARGIN_LEFT", margin);
        intent.putExtra("EXTRA_MARGIN_TOP", margin);
        intent.putExtra("EXTRA_MARGIN_RIGHT", margin);
        intent.putExtra("EXTRA_MARGIN_BOTTOM", margin);
        return intent;
    }

    public static Intent getIntentForMarket(String packageId)
    {
        // The package id is appended as is, with no escaping.
        Uri uri = Uri.parse("market://details?id=" + packageId);
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    public static Intent getUsableViewIntent(Context context, File file, String mimeType)
    {
        // An empty or missing mime type is replaced by one guessed from the file's extension.
        if (AssignChecker.isEmpty(mimeType)) mimeType = AndroidFileUtil.guessMimeType(file);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), mimeType);

        // Returns null rather than an intent nothing can resolve.
        return isIntentAvailable(context, intent) ? intent : null;
    }

    public static boolean isFullScreen(Activity activity)
    {
        // Non-zero only when the FLAG_FULLSCREEN bit is set in the window's layout attributes.
        return 0 != (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static boolean isIntentAvailable(Context context, Intent intent)
    {
        PackageManager packageManager = context.getPackageManager();
        @SuppressWarnings ("deprecation")
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // Available means at least one activity matched under MATCH_DEFAULT_ONLY.
        return list.size() > 0;
    }

    public static boolean isPackageExisted(final Context context, final String pkgName, final int minVersionCode)
    {
        // Scans every installed package linearly.
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
        for (PackageInfo packageInfo : packages)
        {
            // Needs an exact name match and a versionCode at or above the minimum, so a minimum of
            // 0 accepts any installed version.
            if (packageInfo.packageName.equals(pkgName) && packageInfo.versionCode >= minVersionCode)
            {
                return true;
            }
        }
        return false;
    }

    @SuppressLint ("NewApi")
    public static boolean isSystemUIimmersiveModeForSDK19(Activity activity)
    {
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        // Tests only the IMMERSIVE bit, not the hide-navigation or full-screen bits.
        return (flags & View.SYSTEM_UI_FLAG_IMMERSIVE) != 0;
    }

    public static boolean launchApplication(Context context, String packageName)
    {
        boolean success = false;

        PackageManager packageManager = context.getPackageManager();

        try
        {
            // The launch intent is null when the package is missing or has no launcher entry, and
            // the method then returns false.
            Intent intent = packageManager.getLaunchIntentForPackage(packageName);
            if (intent != null)
            {
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                context.startActivity(intent);

                success = true;
            }
        }
        catch (Exception e)
        {
            LogUtil.e(e);
        }

        return success;
    }

    public static void navigateLinkedURL(Context context, String url, String savelyFailureMessage)
    {
        try
        {
            // The URL is tried as given first.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        catch (Exception e)
        {
            LogUtil.e("## THREATED ERROR " + e.getMessage(), e);
            try
            {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + url)));
            }
            catch (Exception e1)
            {
                LogUtil.e(e1);
                // The toast appears only when both attempts fail and a message was supplied.
                if (AssignChecker.isAssigned(savelyFailureMessage))
                {
                    Toast.makeText(context, savelyFailureMessage, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    public static void parseAndExecuteAURL(Context context, String aURL)
    {
        // Non-greedy capture of the text between "androidExec[" and the first "]". For example,
        // "androidExec[action=A&package=P&class=C]" yields "action=A&package=P&class=C".
        String parameterString = RegexUtil.findFirst(aURL, ANDROID_EXEC_URL_SCHEME + "\\[(.+?)\\]", 1);
        if (AssignChecker.isEmpty(parameterString)) return;

        String[] parameterValues = new String[] {
            RegexUtil.findParameterValue(parameterString, "action"),
            RegexUtil.findParameterValue(parameterString, "package"),
            RegexUtil.findParameterValue(parameterString, "class")
        };

        // Returns without launching if AssignChecker.isEmpty reports the value array empty.
        // Otherwise execute receives action, package and class in that order.
        if (AssignChecker.isEmpty(parameterValues)) return;

        execute(context, parameterValues[0], parameterValues[1], parameterValues[2]);
    }

    public static void sendBinaryFile(Context context, File binaryFile)
    {
        try
        {
            Intent intent = new Intent(Intent.ACTION_SEND);
            // The file is shared as a file URI stream under a generic application type.
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(binaryFile));
            intent.setType("application/*");
            context.startActivity(intent);
        }
        catch (Exception e)
        {
            LogUtil.e(e);
        }
    }

    public static void sendEmail (Context context, String [] tos, String subject, String content)
    {
        try
        {
            Intent intent = new Intent(Intent.ACTION_SEND);
            // The rfc822 type limits receivers to handlers registered for mail messages.
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_EMAIL, tos);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, content);
            context.startActivity(intent);
        }
        catch (Exception e)
        {
            LogUtil.e(e);
        }
    }

    public static void sendImageFile(Context context, File imageFile)
    {
        try
        {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile));
            intent.setType("image/*");
            context.startActivity(intent);
        }
        catch (Exception e)
        {
            LogUtil.e(e);
        }
    }

    public static void sendPlainText(Context context, String text)
    {
        try
        {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.setType("text/plain");
            context.startActivity(intent);
        }
        catch (Exception e)
        {
            LogUtil.e(e);
        }
    }

    public static void setFullScreen(Activity activity, boolean enable)
    {
        Window window = activity.getWindow();
        if (enable)
        {
            // Passing FLAG_FULLSCREEN as both value and mask sets that bit and leaves the other
            // window flags untouched.
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else
        {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @SuppressLint ("NewApi")
    public static void setSystemUIimmersiveModeForSKD19(Activity activity, boolean enable)
    {
        View decorView = activity.getWindow().getDecorView();

        int flags = decorView.getSystemUiVisibility();
        // Together these bits hide the status and navigation bars and lay content out beneath
        // them.
        int immersive = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE;
        // Enabling replaces the whole visibility value with this set, which drops any other bits.
        // Disabling removes only these bits from the current flags through BitUtil.unset.
        decorView.setSystemUiVisibility(enable ? immersive : BitUtil.unset(flags, immersive));
    }

    public static boolean viewBinaryFile(Context context, File binaryFile, String mime)
    {
        boolean success = false;

        // Same resolution steps as getUsableViewIntent.
        if (AssignChecker.isEmpty(mime)) mime = AndroidFileUtil.guessMimeType(binaryFile);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(binaryFile), mime);

        // The activity starts only when a handler resolves, and exceptions from startActivity are
        // not caught here.
        if (isIntentAvailable(context, intent))
        {
            context.startActivity(intent);
            success = true;
        }

        return success;
    }
}
