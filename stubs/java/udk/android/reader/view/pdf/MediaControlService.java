/*
 * Stand-in for the PDF viewer engine's view layer (udk.android.reader.view.pdf), whose native
 * renderer is not available: only the members the app and the engine's Java classes call.
 */
package udk.android.reader.view.pdf;

import udk.android.util.InstanceFactory;

/**
 * Media settings of a PDFView: optional factories for the media view and the media control
 * toolbar that the player views use instead of their defaults.
 */
public class MediaControlService {
	private InstanceFactory instanceFactoryForMediaView;
	private InstanceFactory instanceFactoryForMediaControlToolbar;

	public InstanceFactory getInstanceFactoryForMediaView() {
		return instanceFactoryForMediaView;
	}

	public InstanceFactory getInstanceFactoryForMediaControlToolbar() {
		return instanceFactoryForMediaControlToolbar;
	}
}
