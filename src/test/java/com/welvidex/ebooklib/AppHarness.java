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
     * The program's start as a user makes it: the servers' stand-in running with no loans, the
     * start permissions granted, a fresh database and image cache, then the launcher (IntroActivity) followed to the
     * screen it leads to, which is returned (MainActivity).
     */
    public static Activity startApp() throws Exception {
        tls().loans.clear();
        app.content.SqliteManager.closeInstance();
        com.bumptech.glide.Glide.tearDown();
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        return follow(com.welvidex.ebooklib.epublib.IntroActivity.class, new Intent(Intent.ACTION_MAIN));
    }

    /**
     * Lets the app's outstanding server calls answer and their callbacks run on the main looper
     * before a test ends, so that none lands in the next test's application.
     */
    public static void settle() throws Exception {
        LibraryServer s = server();
        waitFor(() -> s.busy.get() == 0 && System.currentTimeMillis() - s.lastServed > 300, 5000);
    }

    /**
     * Signs in through the app's login screen as a user does (the settings' login entry, the id
     * and password typed, the login button), then waits for the login and the library's first
     * menu page.
     */
    public static com.welvidex.ebooklib.epublib.MainActivity signIn(Activity activity, String id, String password) {
        com.welvidex.ebooklib.epublib.MainActivity main = (com.welvidex.ebooklib.epublib.MainActivity) activity;
        main.login_library(null);
        waitFor(() -> main.findViewById(R.id.idInput) != null, 3000);
        ((android.widget.EditText) main.findViewById(R.id.idInput)).setText(id);
        ((android.widget.EditText) main.findViewById(R.id.passwordInput)).setText(password);
        main.findViewById(R.id.button_login).performClick();
        org.junit.Assert.assertTrue("signed in", waitFor(() -> "Y".equals(app.settings.AppSettings.getLoginYn(main)), 10000));
        org.junit.Assert.assertTrue("library page", waitFor(() -> main.getSupportFragmentManager()
                .findFragmentById(R.id.mainheaderlayout) instanceof app.library.ui.LibraryWebFragment, 15000));
        return main;
    }

    /** The next activity the given one started, or null. */
    public static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** What a control shows: its own views, or for an image (which holds no text) its parent with the word laid under it. */
    public static String words(View control) {
        return dump(control instanceof android.widget.ImageView ? (View) control.getParent() : control);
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

    /**
     * The host's part of a DownloadManager download, which Robolectric only records: waits for a
     * request the app enqueued and the host has not finished, fetches its URL (the servers'
     * stand-in answers it), writes the file to the request's destination, marks the request
     * successful (failed on an HTTP error) and sends ACTION_DOWNLOAD_COMPLETE. Returns the
     * request's id, or -1 when no request came within the time.
     */
    public static long completeDownload(long millis) throws Exception {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        android.app.DownloadManager manager =
                (android.app.DownloadManager) context.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        // The app polls the download from a thread that posts to the main looper without pause, so
        // the looper is never idle while the download runs: run its tasks one at a time instead.
        org.robolectric.shadows.ShadowPausedLooper looper = org.robolectric.shadow.api.Shadow.extract(Looper.getMainLooper());
        long[] id = {-1};
        long end = System.currentTimeMillis() + millis;
        while ((id[0] = pendingDownload(manager)) < 0) {
            if (System.currentTimeMillis() > end) return -1;
            if (!looper.isIdle()) {
                looper.runOneTask();
            } else {
                org.robolectric.shadows.ShadowSystemClock.advanceBy(Duration.ofMillis(50));
                if (looper.isIdle()) Thread.sleep(20);
            }
        }
        org.robolectric.shadows.ShadowDownloadManager.ShadowRequest request =
                org.robolectric.shadow.api.Shadow.extract(shadowOf(manager).getRequest(id[0]));
        File dest = new File(request.getDestination().getPath());
        dest.getParentFile().mkdirs();
        java.net.HttpURLConnection http =
                (java.net.HttpURLConnection) new java.net.URL(request.getUri().toString()).openConnection();
        if (http.getResponseCode() == 200) {
            try (java.io.InputStream in = http.getInputStream()) {
                java.nio.file.Files.copy(in, dest.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
            request.setTotalSize(dest.length());
            request.setBytesSoFar(dest.length());
            request.setStatus(android.app.DownloadManager.STATUS_SUCCESSFUL);
        } else {
            request.setStatus(android.app.DownloadManager.STATUS_FAILED);
        }
        http.disconnect();
        context.sendBroadcast(new Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, id[0]));
        shadowOf(Looper.getMainLooper()).idle();
        return id[0];
    }

    private static long pendingDownload(android.app.DownloadManager manager) {
        try (android.database.Cursor c = manager.query(new android.app.DownloadManager.Query())) {
            while (c.moveToNext()) {
                int status = c.getInt(c.getColumnIndex(android.app.DownloadManager.COLUMN_STATUS));
                if (status != android.app.DownloadManager.STATUS_SUCCESSFUL && status != android.app.DownloadManager.STATUS_FAILED) {
                    return c.getLong(c.getColumnIndex(android.app.DownloadManager.COLUMN_ID));
                }
            }
        }
        return -1;
    }

    /**
     * DownloadManager as the host answers queries: Robolectric's cursor gives no text for the size
     * columns (the app reads COLUMN_TOTAL_SIZE_BYTES with getString), the host gives the number.
     * Installed for every test through src/test/resources/robolectric.properties (shadows=); the
     * total size is -1 until known, as on a device.
     */
    @org.robolectric.annotation.Implements(android.app.DownloadManager.class)
    public static class HostDownloadManager extends org.robolectric.shadows.ShadowDownloadManager {
        @Override
        @org.robolectric.annotation.Implementation
        protected android.database.Cursor query(android.app.DownloadManager.Query query) {
            // The system's download provider takes a moment to answer. Without that, a thread that
            // polls in a loop fills the paused main looper's queue faster than a test drains it.
            if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) {
                try { Thread.sleep(10); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            }
            return new android.database.CursorWrapper(super.query(query)) {
                private boolean isSize(int column) {
                    return column == getColumnIndex(android.app.DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                            || column == getColumnIndex(android.app.DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                }

                @Override
                public long getLong(int column) { // the total is -1 until the host knows it
                    long value = super.getLong(column);
                    return value == 0 && column == getColumnIndex(android.app.DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                            && getInt(getColumnIndex(android.app.DownloadManager.COLUMN_STATUS))
                            != android.app.DownloadManager.STATUS_SUCCESSFUL ? -1 : value;
                }

                @Override
                public int getInt(int column) {
                    return isSize(column) ? (int) getLong(column) : super.getInt(column);
                }

                @Override
                public String getString(int column) {
                    return isSize(column) ? String.valueOf(getLong(column)) : super.getString(column);
                }
            };
        }
    }

    private static File trustStore;

    /**
     * Lets the app's https:// library-list address reach the servers' stand-in: makes a key pair
     * and self-signed certificate for api.library-service.example with the JDK's keytool (in a
     * temporary directory, once per JVM), starts the stand-in's TLS endpoint and CONNECT tunnel
     * with it, and makes the JVM trust that certificate (javax.net.ssl.trustStore).
     */
    public static synchronized LibraryServer tls() throws Exception {
        if (trustStore == null) {
            File dir = java.nio.file.Files.createTempDirectory("stand-in-tls").toFile();
            File keys = new File(dir, "server.p12");
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", "stand-in", "-alias", "server",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=api.library-service.example",
                    "-ext", "SAN=dns:api.library-service.example").inheritIO().start();
            if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
            java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
            try (java.io.InputStream in = new java.io.FileInputStream(keys)) { ks.load(in, "stand-in".toCharArray()); }
            java.security.KeyStore trust = java.security.KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("stand-in", ks.getCertificate("server"));
            File trustFile = new File(dir, "trust.p12");
            try (java.io.OutputStream out = new java.io.FileOutputStream(trustFile)) { trust.store(out, "stand-in".toCharArray()); }
            server().useTls(keys, "stand-in");
            System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "stand-in");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            trustStore = trustFile;
        }
        return server();
    }

    /**
     * Borrows a book on a library's site of the servers' stand-in, as the library's web page does
     * for a member (the signed loan call of app.settings.LoginUrlBuilder); returns the content
     * link the site hands out (DOWN_APP_SCHEME) and the loan's order number.
     */
    public static String[] borrow(String libId, String memSeq, String bookSeq) throws Exception {
        LibraryServer.Library lib = server().libraries.get(libId);
        String xml = fetch(app.settings.LoginUrlBuilder.buildLoanUrl(lib.site(), bookSeq, memSeq, lib.key));
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("<DOWN_APP_SCHEME>(.*)</DOWN_APP_SCHEME>.*<ORDER_SEQ>(.*)</ORDER_SEQ>").matcher(xml);
        if (!m.find()) throw new IllegalStateException("no loan: " + xml);
        return new String[]{m.group(1), m.group(2)};
    }

    /**
     * The text a page of the servers' stand-in answers with, loaded as a WebView loads it: redirects
     * followed, and cookies kept in (and sent from) the app's CookieManager.
     */
    public static String fetch(String url) throws Exception {
        android.webkit.CookieManager cookies = android.webkit.CookieManager.getInstance();
        for (int hop = 0; hop < 5; hop++) {
            java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            http.setInstanceFollowRedirects(false);
            String sent = cookies.getCookie(url);
            if (sent != null) http.setRequestProperty("Cookie", sent);
            String page = url;
            http.getHeaderFields().forEach((name, values) -> {
                if ("Set-Cookie".equalsIgnoreCase(name)) for (String cookie : values) cookies.setCookie(page, cookie);
            });
            if (http.getResponseCode() / 100 != 3) {
                try (java.io.InputStream in = http.getInputStream()) {
                    return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
                }
            }
            url = http.getHeaderField("Location");
        }
        throw new IllegalStateException("too many redirects: " + url);
    }

    /**
     * The WebView's part for the page the app loaded last, since Robolectric's WebView neither loads
     * pages nor runs JavaScript: the page comes in (fetch, so its cookies are kept) and finishes, and
     * a script the app then runs of the form window.BRIDGE.METHOD(document.getElementById('ID').value)
     * reads that field of the page and hands its value to the app's bridge. Returns the page's text.
     */
    public static String finishPage(android.webkit.WebView web) throws Exception {
        org.robolectric.shadows.ShadowWebView page = shadowOf(web);
        String url = page.getLastLoadedUrl();
        String text = fetch(url);
        page.getWebViewClient().onPageFinished(web, url);
        java.util.regex.Matcher script = java.util.regex.Pattern.compile("javascript:window\\.(\\w+)\\.(\\w+)"
                + "\\(document\\.getElementById\\('([\\w-]+)'\\)\\.value\\);").matcher(page.getLastLoadedUrl());
        if (!script.matches()) return text;
        java.util.regex.Matcher field = java.util.regex.Pattern.compile("id=\"" + script.group(3) + "\"[^>]*value=\"([^\"]*)\"").matcher(text);
        if (!field.find()) throw new IllegalStateException("no field " + script.group(3) + " on " + url);
        Object bridge = page.getJavascriptInterface(script.group(1));
        java.lang.reflect.Method method = bridge.getClass().getDeclaredMethod(script.group(2), String.class);
        method.setAccessible(true);
        method.invoke(bridge, unescape(field.group(1)));
        return text;
    }

    /** An attribute's value as the page's HTML escapes it, read back as the browser does. */
    private static String unescape(String html) {
        return html.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    /**
     * A tap on the link with the given words on the page shown (its text as finishPage returns it):
     * the app's WebView client sees the address first, and one it leaves to the WebView is loaded
     * there (finishPage). Returns the new page's text, or null when the app took the link.
     */
    public static String tapLink(android.webkit.WebView web, String page, String words) throws Exception {
        java.util.regex.Matcher a = java.util.regex.Pattern.compile("<a href=\"([^\"]*)\">" + java.util.regex.Pattern.quote(words) + "</a>").matcher(page);
        if (!a.find()) throw new IllegalStateException("no link " + words + " on " + page);
        String url = unescape(a.group(1));
        if (shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url)) return null;
        web.loadUrl(url);
        return finishPage(web);
    }

    /**
     * Runs the DownloadingActivity the app started with the given intent, as the system and the
     * user do: the host completes its download (when one is expected) and the user accepts the
     * completion notice. Returns the finished activity, destroyed as the system does; its result is
     * what the caller receives.
     */
    public static Activity runDownloading(Intent started, boolean hostDownloads) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        org.robolectric.android.controller.ActivityController<?> screen =
                Robolectric.buildActivity(com.welvidex.ebooklib.epublib.DownloadingActivity.class, started).setup();
        Activity down = (Activity) screen.get();
        if (hostDownloads && completeDownload(10000) < 0) throw new IllegalStateException("no download was requested");
        waitFor(() -> down.isFinishing() || ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 15000);
        if (!down.isFinishing()) { // the completion notice: the user confirms
            android.app.AlertDialog notice = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
            if (!down.getString(R.string.down_act_msg3).equals(String.valueOf(shadowOf(notice).getMessage())))
                throw new IllegalStateException("not the completion notice");
            notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(down::isFinishing, 5000);
        }
        if (down.isFinishing()) screen.pause().stop().destroy(); // the system ends the finished screen
        return down;
    }

    /**
     * The app as built for another customer: the string resources named in {@link #values} (entry
     * name -> value, e.g. "libType" -> "b2c") answer with that build's value, the others as built.
     * Use with @Config(shadows = AppHarness.BuildStrings.class); clear {@link #values} after the test.
     */
    @org.robolectric.annotation.Implements(android.content.res.Resources.class)
    public static class BuildStrings extends org.robolectric.shadows.ShadowResources {
        public static final java.util.Map<String, String> values = new java.util.HashMap<>();
        @org.robolectric.annotation.RealObject private android.content.res.Resources real;

        @org.robolectric.annotation.Implementation
        protected CharSequence getText(int id) {
            String value = null;
            try {
                if (!values.isEmpty() && "string".equals(real.getResourceTypeName(id))) value = values.get(real.getResourceEntryName(id));
            } catch (android.content.res.Resources.NotFoundException e) {
                value = null;
            }
            return value != null ? value : org.robolectric.util.reflector.Reflector.reflector(Text.class, real).getText(id);
        }

        @org.robolectric.util.reflector.ForType(android.content.res.Resources.class)
        interface Text {
            @org.robolectric.util.reflector.Direct
            CharSequence getText(int id);
        }
    }
}
