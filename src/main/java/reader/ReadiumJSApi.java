package reader;

import android.util.Log;

import com.welvidex.ebooklib.readium.model.ViewerSettings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives the reader page (readium-shared-js/reader.html) by loading "javascript:" URLs into its
 * WebView. Reader calls go to readium-shared-js's ReadiumSDK.reader; the app's own calls go to the
 * page's ReaderApp object, which answers through the LauncherUI bridge:
 * <ul>
 * <li>requestTtsInfo -> LauncherUI.returnTTSInfo(sentenceCount)</li>
 * <li>requestTtsText(i) -> LauncherUI.returnTTSTextString(text of sentence i)</li>
 * <li>requestFirstVisibleCfi -> LauncherUI.returnFirstVisibleCfi({"idref", "contentCFI"})</li>
 * <li>requestBookmarkPage -> LauncherUI.returnBookmarkPage({"idref", "contentCFI"} + "//" + title)</li>
 * <li>bookmarkCurrentPage -> LauncherUI.getBookmarkData({"idref", "contentCFI"})</li>
 * </ul>
 */
public class ReadiumJSApi {

    /** Loads a "javascript:" URL into the reader WebView. */
    public interface JsLoader {
        void loadJs(String javascript);
    }

    private final JsLoader loader;

    public ReadiumJSApi(JsLoader loader) {
        this.loader = loader;
    }

    public void openBook(JSONObject packageJson, ViewerSettings settings, OpenPageRequest request) {
        JSONObject data = new JSONObject();
        try {
            data.put("package", packageJson);
            data.put("settings", settings.toJson());
            data.put("openPageRequest", request == null ? null : request.toJSON());
        } catch (JSONException e) {
            Log.e("ReadiumJSApi", "openBook: " + e.getMessage(), e);
        }
        loadJs("ReadiumSDK.reader.openBook(" + data + ");");
    }

    public void updateSettings(ViewerSettings settings) {
        try {
            loadJs("ReadiumSDK.reader.updateSettings(" + settings.toJson() + ");");
        } catch (JSONException e) {
            Log.e("ReadiumJSApi", "updateSettings: " + e.getMessage(), e);
        }
    }

    public void openPageLeft() {
        loadJs("ReadiumSDK.reader.openPageLeft();");
    }

    public void openPageRight() {
        loadJs("ReadiumSDK.reader.openPageRight();");
    }

    public void toggleMediaOverlay() {
        loadJs("ReadiumSDK.reader.toggleMediaOverlay();");
    }

    public void playMediaOverlay() {
        loadJs("ReadiumSDK.reader.playMediaOverlay();");
    }

    public void goToMediaOverlayStart() {
        loadJs("ReadiumSDK.reader.resetMediaOverlay();ReadiumSDK.reader.playMediaOverlay();");
    }

    public void bookmarkCurrentPage() {
        loadJs("window.LauncherUI.getBookmarkData(ReadiumSDK.reader.bookmarkCurrentPage());");
    }

    public void requestBookmarkPage() {
        loadJs("ReaderApp.requestBookmarkPage();");
    }

    public void requestFirstVisibleCfi() {
        loadJs("ReaderApp.requestFirstVisibleCfi();");
    }

    /** Tells the page that a new page is showing (it re-applies the theme and image taps). */
    public void afterPageChanged() {
        loadJs("ReaderApp.afterPageChanged();");
    }

    /** Theme index 0..3, as the settings dialog numbers them. */
    public void applyTheme(int theme) {
        loadJs("ReaderApp.applyTheme(" + theme + ");");
    }

    public void requestTtsInfo() {
        loadJs("ReaderApp.requestTtsInfo();");
    }

    public void requestTtsText(int index) {
        loadJs("ReaderApp.requestTtsText(" + index + ");");
    }

    public void highlightTtsText(int index) {
        loadJs("ReaderApp.highlightTtsText(" + index + ");");
    }

    public void clearTtsHighlight(int index) {
        loadJs("ReaderApp.clearTtsHighlight(" + index + ");");
    }

    private void loadJs(String script) {
        loader.loadJs("javascript:(function(){" + script + "})()");
    }
}
