package com.welvidex.ebooklib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.app.Dialog;
import android.content.DialogInterface;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stub.server.LibraryServer;

/** Test and start-runner helpers: the servers' stand-in, and waiting on the main looper while background work runs. */
public final class AppHarness {
    /** The permissions the app asks for at its start, as a user grants them. */
    public static final String[] PERMISSIONS = {
            "android.permission.READ_MEDIA_VISUAL_USER_SELECTED", "android.permission.READ_MEDIA_IMAGES",
            "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_PHONE_STATE",
            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    private static LibraryServer server;

    private AppHarness() {
    }

    /** Starts the servers' stand-in once per JVM and routes the app's server host names to it. */
    public static synchronized LibraryServer server() throws Exception {
        if (server == null) {
            server = LibraryServer.start(new File("stubs/server/data")).useAsProxy();
        }
        return server;
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /**
     * Starts the activity and follows each activity that the screen starts in turn, as the system
     * would, accepting the start screen's notice as the user does; returns the screen that starts
     * nothing more within a few seconds.
     */
    public static Activity follow(Class<? extends Activity> cls, Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        Dialog notice = ShadowDialog.getLatestDialog();
        if (notice instanceof android.app.AlertDialog && notice.isShowing()) {
            ((android.app.AlertDialog) notice).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        while (true) {
            Activity current = activity;
            Intent[] next = new Intent[1];
            waitFor(() -> (next[0] = nextStarted(current)) != null, 5000);
            if (next[0] == null || next[0].getComponent() == null) return activity;
            activity = Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName())
                    .asSubclass(Activity.class), next[0]).setup().get();
        }
    }

    /**
     * The program's start as a user makes it: the servers' stand-in running, the start
     * permissions granted, a fresh database, then the launcher (IntroActivity) followed to the
     * screen it leads to, which is returned (MainActivity).
     */
    public static Activity startApp() throws Exception {
        server();
        app.content.SqliteManager.closeInstance();
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        return follow(com.welvidex.ebooklib.epublib.IntroActivity.class, new Intent(Intent.ACTION_MAIN));
    }

    /** The next activity the given one started, or null. */
    public static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The view tree, one line a view: class, id name and text. */
    public static String dump(View view) {
        StringBuilder out = new StringBuilder();
        dump(view, 0, out);
        return out.toString();
    }

    private static void dump(View view, int depth, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        out.append("  ".repeat(depth)).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                out.append(" #").append(Integer.toHexString(view.getId()));
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        }
        out.append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) dump(group.getChildAt(i), depth + 1, out);
        }
    }
}
