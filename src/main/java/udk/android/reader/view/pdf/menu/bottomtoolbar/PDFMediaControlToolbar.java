package udk.android.reader.view.pdf.menu.bottomtoolbar;

import android.content.Context;

/**
 * The advanced media control toolbar a media player view shows over its media. It is the media
 * control toolbar that also tells its listener when it is laid out again (so the player can place
 * it) and when it is taken off the screen.
 */
public class PDFMediaControlToolbar extends MediaControlToolbar {

	/** Told when the toolbar needs placing again and when it was removed. */
	public interface PDFMediaControlToolbarListener {
		void onToolbarRemoved();

		void onUpdateToolbar();
	}

	private PDFMediaControlToolbarListener listener;

	public PDFMediaControlToolbar(Context context) {
		super(context);
	}

	public void setMediaControlToolbarListener(PDFMediaControlToolbarListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (listener != null) listener.onUpdateToolbar();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (listener != null) listener.onToolbarRemoved();
	}
}
