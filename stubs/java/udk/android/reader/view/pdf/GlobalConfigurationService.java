/*
 * Stand-in for the PDF viewer engine's view layer (udk.android.reader.view.pdf), whose native
 * renderer is not available: only the members the app and the engine's Java classes call.
 */
package udk.android.reader.view.pdf;

import android.graphics.Color;

import udk.android.reader.env.LibConfiguration;

/**
 * Process-wide viewer settings the app sets before opening a document: smart navigation, e-book
 * mode, page background colour and fitting mode. Double-page viewing is the library setting
 * LibConfiguration.USE_DOUBLE_PAGE_VIEWING that the host sets.
 */
public class GlobalConfigurationService {
	private static GlobalConfigurationService instance;

	private boolean smartNavigation = true;
	private boolean ebookMode;
	private int backgroundColor24 = Color.LTGRAY;
	private int fittingMode;

	public static synchronized GlobalConfigurationService getInstance() {
		if (instance == null) instance = new GlobalConfigurationService();
		return instance;
	}

	public void setSmartNavigation(boolean smartNavigation) {
		this.smartNavigation = smartNavigation;
	}

	public void setEbookMode(boolean ebookMode) {
		this.ebookMode = ebookMode;
	}

	public boolean isEbookMode() {
		return ebookMode;
	}

	public void setDefaultBackgroundColor24(int color) {
		this.backgroundColor24 = color & 0xFFFFFF;
	}

	public int getDefaultBackgroundColor() {
		return 0xFF000000 | backgroundColor24;
	}

	public int get_DEFAULT_BACKGROUND_COLOR_R() {
		return Color.red(backgroundColor24);
	}

	public int get_DEFAULT_BACKGROUND_COLOR_G() {
		return Color.green(backgroundColor24);
	}

	public int get_DEFAULT_BACKGROUND_COLOR_B() {
		return Color.blue(backgroundColor24);
	}

	public void setFittingMode(int fittingMode) {
		this.fittingMode = fittingMode;
	}

	public boolean get_DOUBLE_PAGE_VIEWING() {
		return LibConfiguration.USE_DOUBLE_PAGE_VIEWING;
	}
}
