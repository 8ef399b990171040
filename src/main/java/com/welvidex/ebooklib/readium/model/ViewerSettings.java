/*
 * Immutable set of reader display options (spread mode, scroll mode, font size, column gap, font
 * choice) that converts between enums, stored integer codes and a JSON settings object. The static
 * ...Of methods and the ...Code getters are inverses for codes 0 to 2, so a setting stored as an
 * int survives a round trip, and toJson writes the string values handed to the renderer.
 */
package com.welvidex.ebooklib.readium.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewerSettings {
    private final int mColumnGap;
    private final int mFontSelection;
    private final int mFontSize;
    private final ScrollMode mScrollMode;
    private final SyntheticSpreadMode mSyntheticSpreadMode;

    public enum ScrollMode {
        AUTO,
        DOCUMENT,
        CONTINUOUS
    }

    public enum SyntheticSpreadMode {
        AUTO,
        DOUBLE,
        SINGLE
    }

    public ViewerSettings(SyntheticSpreadMode syntheticSpreadMode, ScrollMode scrollMode, int fontSize, int columnGap, int fontSelection) {
        this.mSyntheticSpreadMode = syntheticSpreadMode;
        this.mScrollMode = scrollMode;
        this.mFontSize = fontSize;
        this.mColumnGap = columnGap;
        this.mFontSelection = fontSelection;
    }

    /**
     * Codes do not follow declaration order: 1 is SINGLE and 2 is DOUBLE, although DOUBLE is
     * declared first, so ordinal() cannot stand in for the code. Any unknown code, such as 7 or
     * -1, falls back to AUTO.
     */
    public static SyntheticSpreadMode syntheticSpreadModeOf(int code) {
        switch (code) {
            case 0:
                return SyntheticSpreadMode.AUTO;
            case 1:
                return SyntheticSpreadMode.SINGLE;
            case 2:
                return SyntheticSpreadMode.DOUBLE;
            default:
                return SyntheticSpreadMode.AUTO;
        }
    }

    /**
     * Here the codes match declaration order, and unknown codes fall back to AUTO.
     */
    public static ScrollMode scrollModeOf(int code) {
        switch (code) {
            case 0:
                return ScrollMode.AUTO;
            case 1:
                return ScrollMode.DOCUMENT;
            case 2:
                return ScrollMode.CONTINUOUS;
            default:
                return ScrollMode.AUTO;
        }
    }

    /**
     * Maps the stored gap to its 0-4 position among 0, 20, 50, 100 and 150. Any other gap, such as
     * 30, reports index 0, the same as a zero gap.
     */
    public int getColumnGapIndex() {
        switch (this.mColumnGap) {
            case 0:
                return 0;
            case 20:
                return 1;
            case 50:
                return 2;
            case 100:
                return 3;
            case 150:
                return 4;
            default:
                return 0;
        }
    }

    public int getColumnGap() {
        return this.mColumnGap;
    }

    public int getFontSelection() {
        return this.mFontSelection;
    }

    public int getFontSize() {
        return this.mFontSize;
    }

    /**
     * Inverse of syntheticSpreadModeOf, so syntheticSpreadModeOf(getSyntheticSpreadModeCode())
     * returns the same mode.
     */
    public int getSyntheticSpreadModeCode() {
        switch (this.mSyntheticSpreadMode) {
            case SINGLE:
                return 1;
            case DOUBLE:
                return 2;
            default:
                return 0;
        }
    }

    public ScrollMode getScrollMode() {
        return this.mScrollMode;
    }

    /**
     * Inverse of scrollModeOf; AUTO takes the default branch and yields 0.
     */
    public int getScrollModeCode() {
        switch (this.mScrollMode) {
            case DOCUMENT:
                return 1;
            case CONTINUOUS:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Each call builds a new object with the keys syntheticSpread, scroll, fontSize, columnGap and
     * fontSelection. The gap is written as its raw value, not as its index.
     */
    public JSONObject toJson() throws JSONException {
        String mode;
        JSONObject settings = new JSONObject();
        switch (this.mSyntheticSpreadMode) {
            case AUTO:
                mode = "auto";
                break;
            case SINGLE:
                mode = "single";
                break;
            case DOUBLE:
                mode = "double";
                break;
            default:
                mode = "";
                break;
        }
        settings.put("syntheticSpread", mode);
        // The same local variable is reused for the scroll string after the spread value has been
        // stored.
        switch (this.mScrollMode) {
            case AUTO:
                mode = "auto";
                break;
            case DOCUMENT:
                mode = "scroll-doc";
                break;
            case CONTINUOUS:
                mode = "scroll-continuous";
                break;
            default:
                mode = "";
                break;
        }
        settings.put("scroll", mode);
        settings.put("fontSize", this.mFontSize);
        settings.put("columnGap", this.mColumnGap);
        settings.put("fontSelection", this.mFontSelection);
        return settings;
    }

    @Override
    public String toString() {
        return "ViewerSettings{mSyntheticSpreadMode=" + this.mSyntheticSpreadMode + ", mScrollMode=" + this.mScrollMode + ", mFontSize=" + this.mFontSize + ", mColumnGap=" + this.mColumnGap + ", mFontSelection=" + this.mFontSelection + "}";
    }
}
