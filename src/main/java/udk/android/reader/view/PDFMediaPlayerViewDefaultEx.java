/*
 * Plays PDF media in a FrameLayout container holding a full-size MediaPlayView and a sample
 * control toolbar anchored at the bottom centre, both built in the constructor.
 * setControllerSetting binds the toolbar to the page. For sound media it also hides the player and
 * sizes the container and toolbar by whether a minimum rect was given. Playback calls go to the
 * player and return null, 0, false or do nothing once dispose has cleared it. For sound media with
 * controller type 1, a long press drags the whole player view, which a drop inside the PDF view
 * moves with setViewPosition.
 */
package udk.android.reader.view;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.graphics.RectF;
import android.net.Uri;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.view.pdf.menu.bottomtoolbar.MediaControlToolbarForSample;
import udk.android.widget.media.MediaPlayView;

/**
 * 정의된 Default 구현체다.
 * Toolbar 를 표시할 수 있으며, Drag&Drop 도 지원한다.
 */
public class PDFMediaPlayerViewDefaultEx extends PDFMediaPlayerView implements View.OnClickListener, View.OnLongClickListener, View.OnDragListener, MediaPlayView.Listener {
    private MediaPlayView mediaPlayView;
    private MediaControlToolbarForSample toolbar;
    private RectF viewRect;
    private OnClickListener clickListener;
    /**
     * Holds the player and toolbar stacked, so setMatchParent can resize them together.
     */
    private FrameLayout container;

    private Uri mediaUri;
    private boolean mediaLooping, toolbarEnabled;
    private int mediaStartOffset, mediaLimit, controllerType, controllerPosition;
    /**
     * Set once a drag location event reaches the PDF view; drops are ignored until then.
     */
    private boolean dragging = false;

    public PDFMediaPlayerViewDefaultEx(Context context) {
        super(context);

        this.container = new FrameLayout(context);
        this.addView(this.container, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        this.mediaPlayView = new MediaPlayView(context);
        this.mediaPlayView.addListener(this);
        FrameLayout.LayoutParams mediaPlayViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        this.container.addView(this.mediaPlayView, mediaPlayViewParams);

        this.toolbar = new MediaControlToolbarForSample(this.getContext());
        FrameLayout.LayoutParams toolbarParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The toolbar spans the full width and sits on the bottom edge over the player.
        toolbarParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        this.container.addView(this.toolbar, toolbarParams);
    }

    /**
     * Edits the existing layout params in place without reapplying them, so the new size shows
     * only after a later layout request, such as the one setControllerSetting posts. Both
     * dimensions switch together: on gives MATCH_PARENT, off gives WRAP_CONTENT.
     */
    private static void setMatchParent(View v, boolean on) {
        ViewGroup.LayoutParams params = v.getLayoutParams();
        int value = on ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT;
        params.width = value;
        params.height = value;
    }

    @Override
    public int getControllerType() {
        return this.controllerType;
    }

    @Override
    public Uri getCurrentMedia() {
        if (this.mediaPlayView == null) return null;
        return this.mediaPlayView.getCurrentMedia();
    }

    @Override
    public int getCurrentPosition() {
        if (this.mediaPlayView == null) return 0;
        return this.mediaPlayView.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        if (this.mediaPlayView == null) return 0;
        return this.mediaPlayView.getDuration();
    }

    @Override
    public RectF getMinimumViewRect() {
        // An enabled toolbar's own minimum rect takes precedence over the stored viewRect and the
        // base rect.
        if (this.toolbarEnabled && this.toolbar != null) return this.toolbar.getMinimumViewRect();
        if (this.viewRect != null) return this.viewRect;
        return super.getRectF();
    }

    @Override
    public void initResource(Uri mediaUri, boolean looping, int startOffset, int limit) {
        this.mediaUri = mediaUri;
        this.mediaLooping = looping;
        this.mediaStartOffset = startOffset;
        this.mediaLimit = limit;
    }

    @Override
    public boolean isMediaActivated() {
        if (this.mediaPlayView == null) return false;
        return this.mediaPlayView.isMediaActivated();
    }

    @Override
    public boolean isMediaInFadeOut() {
        if (this.mediaPlayView == null) return false;
        return this.mediaPlayView.isMediaInFadeOut();
    }

    @Override
    public boolean isMediaUseFadeOut() {
        if (this.mediaPlayView == null) return false;
        return this.mediaPlayView.isMediaUseFadeOut();
    }

    @Override
    public boolean isPlayCompletion() {
        if (this.mediaPlayView == null) return false;
        return this.mediaPlayView.isPlayCompletion();
    }

    @Override
    public boolean isPlaying() {
        if (this.mediaPlayView == null) return false;
        return this.mediaPlayView.isPlaying();
    }

    @Override
    public boolean isRepeat() {
        if (this.mediaPlayView == null) return false;
        return this.mediaPlayView.isRepeat();
    }

    @Override
    public void onActivated(MediaPlayView mediaPlayView) {
        if (this.toolbar != null) {
            this.updateToolbarListeners(false);
            // Binding through initFor already happened in setControllerSetting, so activation only
            // attaches listeners and notifies the toolbar.
            this.toolbar.onActivated(mediaPlayView);
        }
        this.fireActivated();
    }

    @Override
    public void onClick(View v) {
        // With the advanced toolbar in use, a click only toggles the toolbar between VISIBLE and
        // GONE and is not forwarded.
        if (LibConfiguration.USE_MEDIA_ADVANCED_CONTROL_TOOLBAR && this.toolbarEnabled) {
            if (this.toolbar != null) {
                if (this.toolbar.getVisibility() == View.VISIBLE) {
                    this.toolbar.setVisibility(View.GONE);
                } else if (this.toolbar.getVisibility() == View.GONE) {
                    this.toolbar.setVisibility(View.VISIBLE);
                }
            }
        } else if (this.clickListener != null) {
            this.clickListener.onClick(v);
        }
    }

    @Override
    public void onDeactivated(MediaPlayView mediaPlayView) {
        if (this.toolbar != null) {
            this.updateToolbarListeners(true);
        }
        this.fireDeactivated();
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                // The local state is this player view from onLongClick; it is made invisible so
                // only the drag shadow shows while it moves.
                this.dragging = false;
                View source = (View) event.getLocalState();
                if (source != null) {
                    source.setVisibility(View.INVISIBLE);
                }
                break;
            case DragEvent.ACTION_DRAG_LOCATION:
                // Only movement over the PDF view makes a later drop count.
                if (v != null && v.equals(this.getPDFView())) {
                    this.dragging = true;
                }
                break;
            case DragEvent.ACTION_DROP:
                if (this.dragging) {
                    View state = (View) event.getLocalState();
                    if (state != null) {
                        // Centres the whole player view on the drop point and clamps it inside the
                        // PDF view, halving its size with integer division. Example: view 300x100,
                        // PDF view 800x600, drop at (50, 400): left = 50 - 150 = -100, clamped to
                        // 0; top = 400 - 50 = 350, which fits because 350 + 100 <= 600.
                        float left = event.getX() - PDFMediaPlayerViewDefaultEx.this.getWidth() / 2;
                        float top = event.getY() - PDFMediaPlayerViewDefaultEx.this.getHeight() / 2;
                        if (left < 0) left = 0;
                        if (top < 0) top = 0;
                        View parent = this.getPDFView();
                        if (parent != null) {
                            if (left + PDFMediaPlayerViewDefaultEx.this.getWidth() > parent.getWidth()) left = parent.getWidth() - PDFMediaPlayerViewDefaultEx.this.getWidth();
                            if (top + PDFMediaPlayerViewDefaultEx.this.getHeight() > parent.getHeight()) top = parent.getHeight() - PDFMediaPlayerViewDefaultEx.this.getHeight();
                        }
                        this.setViewPosition(left, top);
                    }
                }
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                if (v != null) {
                    // Each listening view is made visible, which restores this player hidden at
                    // drag start.
                    v.setVisibility(View.VISIBLE);
                }
                break;
        }
        return true;
    }

    @Override
    public boolean onLongClick(View v) {
        // The clip carries a fixed plain-text label; the drop uses only the local state, which is
        // this view, also used for the shadow.
        ClipData.Item item = new ClipData.Item("PDFMediaPlayerViewDefault");
        String[] clipDescription = {ClipDescription.MIMETYPE_TEXT_PLAIN};
        ClipData dragData = new ClipData("PDFMediaPlayerViewDefault", clipDescription, item);
        View.DragShadowBuilder myShadow = new View.DragShadowBuilder(this);
        startDrag(dragData, myShadow, this, 0);
        return true;
    }

    @Override
    public void onPlayStateChanged(MediaPlayView mediaPlayView, boolean play) {
        if (play) this.firePlayStatusChanged(); else this.firePlaySettingChanged();
    }

    @Override
    public void pause() {
        if (this.mediaPlayView == null) return;
        this.mediaPlayView.pauseMedia();
    }

    @Override
    public void play() {
        if (this.mediaPlayView == null) return;
        // Passes the arguments stored by initResource; resume() calls resumeMedia instead.
        this.mediaPlayView.playMedia(this.mediaUri, this.mediaLooping, this.mediaStartOffset, this.mediaLimit);
    }

    @Override
    public void resume() {
        if (this.mediaPlayView == null) return;
        this.mediaPlayView.resumeMedia();
    }

    @Override
    public void seekBy(int milliseconds) {
        if (this.mediaPlayView == null) return;
        this.mediaPlayView.seekBy(milliseconds);
    }

    @Override
    public boolean seekTo(int milliseconds) {
        if (this.mediaPlayView == null) return false;
        return this.mediaPlayView.seekTo(milliseconds);
    }

    @Override
    public void setControllerSetting(boolean controllerEnabled, int controllerType, int controllerPosition, RectF minRect) {
        this.toolbarEnabled = controllerEnabled;
        this.controllerType = controllerType;
        this.controllerPosition = controllerPosition;
        // A null minRect is stored as is, so getMinimumViewRect falls back to the base rect, and
        // for sound the container and toolbar wrap their content.
        this.viewRect = minRect;

        if (!controllerEnabled) {
            // A disabled controller is only hidden; it is still bound below.
            this.toolbar.setVisibility(View.GONE);
        }
        this.toolbar.initFor(this.getPDFView(), this.mediaPlayView, super.getTitle(), super.getPage(), super.isVideo(), this.controllerPosition);

        // For sound the player view is hidden and the toolbar is the visible content; with a
        // minRect both the container and the toolbar fill this view.
        if (!super.isVideo()) {
            this.mediaPlayView.setVisibility(View.GONE);
            setMatchParent(this.container, minRect != null);
            setMatchParent(this.toolbar, minRect != null);
            // setMatchParent changes params in place, so a layout request is posted to apply them
            // after the current pass.
            post(new Runnable() {
                @Override
                public void run() {
                    PDFMediaPlayerViewDefaultEx.this.requestLayout();
                }
            });
        }
    }

    @Override
    public void setEffectFadeDuration(int milliseconds) {
        if (this.mediaPlayView == null) return;
        this.mediaPlayView.setEffectFadeDuration(milliseconds);
    }

    @Override
    public void setEffectUseFadeIn(boolean fadeIn) {
        if (this.mediaPlayView == null) return;
        this.mediaPlayView.setEffectUseFadeIn(fadeIn);
    }

    @Override
    public void setEffectUseFadeOut(boolean fadeOut) {
        if (this.mediaPlayView == null) return;
        this.mediaPlayView.setEffectUseFadeOut(fadeOut);
    }

    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        this.clickListener = onClickListener;
        super.setOnClickListener(this);
    }

    @Override
    public void setPreventTouch(boolean preventTouchEvent) {
        if (this.mediaPlayView == null) return;
        this.mediaPlayView.setPreventTouch(preventTouchEvent);
    }

    @Override
    public void setRepeat(boolean repeat) {
        if (this.mediaPlayView == null) return;
        this.mediaPlayView.setRepeat(repeat);
    }

    @Override
    public void stop() {
        // A forced dispose, so the player is released even where dispose() could refuse.
        this.dispose(true);
    }

    /**
     * mediaPlayView 와 Toolbar 를 연결/분리 한다.
     * @param disconnect
     */
    private void updateToolbarListeners(boolean disconnect) {
        // Drag wiring applies only to sound media with controller type 1. Both this view and the
        // toolbar start a drag on long press, and both this view and the PDF view listen, so the
        // location, drop and end events arrive.
        if (super.isVideo() || this.controllerType != 1) return;
        this.getPDFView().setOnDragListener(disconnect ? null : this);
        this.toolbar.setOnLongClickListener(disconnect ? null : this);

        this.setOnLongClickListener(disconnect ? null : this);
        this.setOnDragListener(disconnect ? null : this);
    }

    @Override
    public boolean dispose() {
        return this.dispose(false);
    }

    @Override
    public boolean dispose(boolean force) {
        if (this.mediaPlayView == null) return false;
        // References are cleared only when the player agrees to deactivate; otherwise nothing
        // changes and false is returned. After success every delegating method returns its
        // default.
        if (this.mediaPlayView.uiDeactivateMedia(force)) {
            this.mediaPlayView.removeListener(this);
            this.mediaPlayView = null;
            if (this.toolbar != null) {
                this.toolbar = null;
            }
            return true;
        }
        return false;
    }
}
