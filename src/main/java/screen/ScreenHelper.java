package screen;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Sizes for the reader's full-screen layers. getWidth/getHeight are the window's display size;
 * getScreenWidth/getScreenHeight the size the layers fill, which also covers a hidden navigation
 * bar (setNavigationBarHeight) or is the display's real height (setScreenHeight).
 */
public class ScreenHelper {

    private final int width;
    private final int height;
    private int screenHeight;

    public ScreenHelper(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        width = metrics.widthPixels;
        height = metrics.heightPixels;
        screenHeight = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getScreenWidth() {
        return width;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    /** The navigation bar is hidden in full screen: the layers take its height too. */
    public void setNavigationBarHeight(int navigationBarHeight) {
        screenHeight = height + navigationBarHeight;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }
}
