package udk.android.reader.view;

import android.content.Context;
import android.graphics.RectF;
import android.net.Uri;
import android.view.View;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import udk.android.reader.view.pdf.PDFView;

/**
 * Base of the views that play a PDF page's media inside the PDFView. Subclasses do the playing;
 * this base finds the PDFView it sits in, reports activation and play-state changes to it, and
 * holds the media's title, page and kind.
 */
public abstract class PDFMediaPlayerView extends RelativeLayout {

	private String title;
	private int page;
	private boolean video;

	public PDFMediaPlayerView(Context context) {
		super(context);
	}

	/** The PDFView this player is shown in, or null while it is not in one. */
	public PDFView getPDFView() {
		ViewParent p = getParent();
		while (p != null && !(p instanceof PDFView)) p = p.getParent();
		return (PDFView) p;
	}

	protected void fireActivated() {
		PDFView view = getPDFView();
		if (view != null) view.fireMediaActivated(this);
	}

	protected void fireDeactivated() {
		PDFView view = getPDFView();
		if (view != null) view.fireMediaDeactivated(this);
	}

	protected void firePlayStatusChanged() {
		PDFView view = getPDFView();
		if (view != null) view.fireMediaPlayStateChanged();
	}

	protected void firePlaySettingChanged() {
		PDFView view = getPDFView();
		if (view != null) view.fireMediaPlayStateChanged();
	}

	/** This view's rectangle in its parent. */
	public RectF getRectF() {
		return new RectF(getX(), getY(), getX() + getWidth(), getY() + getHeight());
	}

	/** Moves this view to the point in its parent. */
	public void setViewPosition(float x, float y) {
		setX(x);
		setY(y);
	}

	public String getTitle() {
		return title;
	}

	public int getPage() {
		return page;
	}

	public boolean isVideo() {
		return video;
	}

	public boolean isOneView() {
		return true;
	}

	public RectF updateViewPosition(View pdfView, RectF videoRect) {
		return videoRect;
	}

	public abstract int getControllerType();

	public abstract Uri getCurrentMedia();

	public abstract int getCurrentPosition();

	public abstract int getDuration();

	public abstract RectF getMinimumViewRect();

	public abstract void initResource(Uri mediaUri, boolean looping, int startOffset, int limit);

	public abstract boolean isMediaActivated();

	public abstract boolean isMediaInFadeOut();

	public abstract boolean isMediaUseFadeOut();

	public abstract boolean isPlayCompletion();

	public abstract boolean isPlaying();

	public abstract boolean isRepeat();

	public abstract void pause();

	public abstract void play();

	public abstract void resume();

	public abstract void seekBy(int milliseconds);

	public abstract boolean seekTo(int milliseconds);

	public abstract void setControllerSetting(boolean controllerEnabled, int controllerType, int controllerPosition, RectF minRect);

	public abstract void setEffectFadeDuration(int milliseconds);

	public abstract void setEffectUseFadeIn(boolean fadeIn);

	public abstract void setEffectUseFadeOut(boolean fadeOut);

	public abstract void setPreventTouch(boolean preventTouchEvent);

	public abstract void setRepeat(boolean repeat);

	public abstract void stop();

	public abstract boolean dispose();

	public abstract boolean dispose(boolean force);
}
