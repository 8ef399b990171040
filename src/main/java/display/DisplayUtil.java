package display;

/**
 * Conversions between pixels and density-independent pixels for a given display density,
 * rounded to the nearest whole value (1600 px at density 2.0 is 800 dp).
 */
public class DisplayUtil {

    public static int pxToDp(float density, int px) {
        return (int) (px / density + 0.5f);
    }

    public static int dpToPx(float density, int dp) {
        return (int) (dp * density + 0.5f);
    }
}
