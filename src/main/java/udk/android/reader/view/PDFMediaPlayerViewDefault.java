/*
 * Hosts a media player view for a PDF page and, optionally, a control toolbar. Playback queries
 * and commands are delegated to the player, and they return null, 0, false or do nothing once the
 * player is gone. The player comes from the MediaControlService factory when one is supplied,
 * otherwise it is a plain MediaPlayView; the toolbar is created only by setControllerSetting when
 * the controller is enabled. Activation callbacks from the player attach and detach the toolbar's
 * listeners, and layout passes reposition and scale the toolbar over the media rectangle. For
 * sound media with controller type 1, the toolbar can be long-pressed and dragged across the PDF
 * view.
 */
package udk.android.reader.view;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.graphics.RectF;
import android.net.Uri;
import android.view.DragEvent;
import android.view.View;
import android.widget.RelativeLayout;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.view.pdf.MediaControlService;
import udk.android.reader.view.pdf.menu.bottomtoolbar.PDFMediaControlToolbar;
import udk.android.widget.media.MediaPlayView;

/**
 * 정의된 Default 구현체다.
 * Toolbar 를 표시할 수 있으며, Drag&Drop 도 지원한다.
 */
public class PDFMediaPlayerViewDefault extends PDFMediaPlayerView implements View.OnClickListener, View.OnLongClickListener, View.OnDragListener, PDFMediaControlToolbar.PDFMediaControlToolbarListener, MediaPlayView.Listener {
    private MediaControlService mediaControlService;
    private MediaPlayView mediaPlayView;
    private PDFMediaControlToolbar toolbar;
    /**
     * Reference rectangle recorded by setControllerSetting; it is returned as the minimum view
     * rect and is the denominator of the sound toolbar's default scale, and layoutToolbar skips
     * sound positioning while it is null.
     */
    private RectF viewRect;
    /**
     * The caller's click listener; this class registers itself as the real listener and forwards a
     * click only when the toolbar toggle does not take it.
     */
    private OnClickListener clickListener;

    /**
     * Playback arguments saved by initResource and passed unchanged to playMedia on each play()
     * call.
     */
    private Uri mediaUri;
    private boolean mediaLooping, toolbarEnabled;
    private int mediaStartOffset, mediaLimit, controllerType, controllerPosition;
    /**
     * dragging turns true once a drag location event reaches the PDF view, and only then is a drop
     * applied; positioned records that controller type 1 has already placed the toolbar since the
     * last setControllerSetting, so later layouts keep a dragged position.
     */
    private boolean dragging = false, positioned;

    public PDFMediaPlayerViewDefault(Context context, MediaControlService mediaControlService) {
        super(context);

        this.mediaControlService = mediaControlService;

        // A factory from the service takes precedence; if it is absent or yields null, the plain
        // MediaPlayView below is used.
        if (this.mediaControlService != null && this.mediaControlService.getInstanceFactoryForMediaView() != null) {
            this.mediaPlayView = (MediaPlayView)this.mediaControlService.getInstanceFactoryForMediaView().newInstance();
        }

        if (this.mediaPlayView == null) {
            this.mediaPlayView = new MediaPlayView(context);
        }

        // As listener this view receives onActivated, onDeactivated and onPlayStateChanged, which
        // drive the toolbar wiring and the fire* notifications.
        this.mediaPlayView.addListener(this);
        this.addView(this.mediaPlayView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public int getControllerType() {
        return this.controllerType;
    }

    public View getControllerView() {
        return this.toolbar;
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

    public View getMediaPlayerView() {
        return this.mediaPlayView;
    }

    @Override
    public RectF getMinimumViewRect() {
        // Falls back to the base rect while setControllerSetting has not stored one.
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
    public boolean isOneView() {
        return false;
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
            // The toolbar is bound to the current player, title, page, media kind and controller
            // position only on activation, after its listeners are attached.
            this.toolbar.initFor(this.getPDFView(), this.mediaPlayView, super.getTitle(), super.getPage(), super.isVideo(), this.controllerPosition);
            this.toolbar.onActivated(mediaPlayView);
        }
        this.fireActivated();
    }

    @Override
    public void onClick(View v) {
        // With the advanced toolbar in use, a click only toggles the toolbar between VISIBLE and
        // GONE (an INVISIBLE toolbar is left as is) and is not forwarded; otherwise the caller's
        // listener receives it.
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
            // Detaches the toolbar's listeners when the player deactivates; the toolbar reference
            // itself is kept.
            this.updateToolbarListeners(true);
        }
        this.fireDeactivated();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                // Each new drag starts as not yet over the PDF view, and the real toolbar is
                // hidden while its shadow moves.
                this.dragging = false;
                if (this.toolbar != null) this.toolbar.setVisibility(View.GONE);
                break;
            case DragEvent.ACTION_DRAG_LOCATION:
                // Only location events delivered to the PDF view mark the drag as valid, so a drop
                // with no movement over it is ignored.
                if (v != null && v.equals(this.getPDFView())) {
                    this.dragging = true;
                }
                break;
            case DragEvent.ACTION_DROP:
                if (v != null && this.dragging) {
                    // The local state is the toolbar that onLongClick passed to startDrag.
                    View toolbar = (View) event.getLocalState();
                    if (toolbar != null) {
                        // Centres the toolbar on the drop point, then clamps it inside the PDF
                        // view; sizes are halved with integer division. Example: toolbar 200x60,
                        // PDF view 800x600, drop at (30, 590): left = 30 - 100 = -70, clamped to
                        // 0; top = 590 - 30 = 560, and 560 + 60 > 600, so top = 600 - 60 = 540.
                        float left = event.getX() - toolbar.getWidth() / 2;
                        float top = event.getY() - toolbar.getHeight() / 2;
                        if (left < 0) left = 0;
                        if (top < 0) top = 0;
                        View parent = this.getPDFView();
                        if (parent != null) {
                            if (left + toolbar.getWidth() > parent.getWidth()) left = parent.getWidth() - toolbar.getWidth();
                            if (top + toolbar.getHeight() > parent.getHeight()) top = parent.getHeight() - toolbar.getHeight();
                        }
                        toolbar.setX(left);
                        toolbar.setY(top);
                    }
                }
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                // Shows the toolbar hidden at drag start again, whether or not the drop was
                // applied.
                if (this.toolbar != null) this.toolbar.setVisibility(View.VISIBLE);
                break;
        }
        // Returning true keeps this listener receiving the rest of the drag's events.
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The toolbar follows this view's new bounds after every layout pass.
        this.layoutToolbar(new RectF(left, top, right, bottom));
    }

    @Override
    public boolean onLongClick(View v) {
        if (v != null) {
            // The clip holds only the class name as plain text; the drop handler ignores it and
            // uses the toolbar passed as local state.
            ClipData.Item item = new ClipData.Item(PDFMediaPlayerViewDefault.class.getSimpleName());
            String[] clipDescription = {ClipDescription.MIMETYPE_TEXT_PLAIN};
            ClipData dragData = new ClipData(PDFMediaPlayerViewDefault.class.getSimpleName(), clipDescription, item);
            View.DragShadowBuilder myShadow = new View.DragShadowBuilder(this.toolbar);
            this.toolbar.startDrag(dragData, myShadow, this.toolbar, 0);
            return true;
        }
        return false;
    }

    @Override
    public void onPlayStateChanged(MediaPlayView mediaPlayView, boolean play) {
        // A true flag is reported as a play status change, false as a play setting change.
        if (play) this.firePlayStatusChanged(); else this.firePlaySettingChanged();
    }

    @Override
    public void onToolbarRemoved() {
        // With the reference cleared, every later toolbar step in this class is skipped.
        this.toolbar = null;
    }

    @Override
    public void onUpdateToolbar() {
        if (this.mediaPlayView == null) return;
        // Uses this view's current position and size in its parent, the same frame that onLayout
        // passes.
        this.layoutToolbar(new RectF(this.getX(), this.getY(), this.getX() + this.getWidth(), this.getY() + this.getHeight()));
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

    /**
     * PDFMediaControlToolbar 를 포지셔닝 한다.
     * @param videoRect
     */
    private void layoutToolbar(RectF videoRect) {
        // Nothing is positioned while the toolbar feature is off or no toolbar exists.
        if (!LibConfiguration.USE_MEDIA_ADVANCED_CONTROL_TOOLBAR) return;
        if (this.toolbar == null) return;

        final float TOOLBAR_WIDTH = this.toolbar.getMeasuredWidth(), TOOLBAR_HEIGHT = this.toolbar.getMeasuredHeight();
        // A toolbar not yet measured has zero size, so positioning waits for a later layout.
        if (TOOLBAR_WIDTH <= 0 || TOOLBAR_HEIGHT <= 0) return;

        if (LibConfiguration.USE_MEDIA_ADVANCED_CONTROL_TOOLBAR_FOR_VIDEO && super.isVideo()) {
            // Video: the toolbar is scaled uniformly to fit the rect, and with the default centre
            // pivot its scaled left edge sits on the rect's left and its scaled bottom on the
            // rect's bottom. Example: toolbar 400x100, rect 200x300 with left 50 and bottom 350:
            // scale = min(0.5, 3) = 0.5, posX = 50 - 400*0.5/2 = -50, posY = 350 - 100*1.5/2 =
            // 275, so the visible toolbar spans x 50..250 and y 300..350.
            float baseScale = Math.min(videoRect.width() / TOOLBAR_WIDTH, videoRect.height() / TOOLBAR_HEIGHT);

            float posX = videoRect.left - TOOLBAR_WIDTH * (1f - baseScale) / 2, posY = videoRect.bottom - TOOLBAR_HEIGHT * (1f + baseScale) / 2;

            this.toolbar.setScaleX(baseScale);
            this.toolbar.setScaleY(baseScale);

            this.toolbar.setX(posX);
            this.toolbar.setY(posY);
        } else if (LibConfiguration.USE_MEDIA_ADVANCED_CONTROL_TOOLBAR_FOR_SOUND && !super.isVideo()) {
            if (this.viewRect == null) return;
            // Sound: controllerType chooses the placement.
            switch (this.controllerType) {
                // Pinned to the rect's top-left on every layout.
                case 0:
                    this.toolbar.setX(videoRect.left);
                    this.toolbar.setY(videoRect.top);
                    break;
                case 1:
                    // Placed only once after setControllerSetting; later layouts keep where the
                    // user dragged it.
                    if (!this.positioned) {
                        this.toolbar.setX(videoRect.left);
                        this.toolbar.setY(videoRect.top);
                    }
                    this.positioned = true;
                    break;
                case 2:
                    // Laid out directly to fill the whole rect, without scaling.
                    this.toolbar.layout((int)videoRect.left, (int)videoRect.top, (int)videoRect.right, (int)videoRect.bottom);
                    break;
                default:
                    // The scale is the rect width over the viewRect width; the scaled left edge
                    // meets the rect's left and the scaled bottom meets the rect's top, so the
                    // toolbar sits just above the rect. Example: rect width 150, viewRect width
                    // 300, toolbar height 80, rect top 400: scale 0.5, posY = 400 - 80*1.5/2 =
                    // 340, and the visible bottom is 340 + 60 = 400.
                    float baseScale = videoRect.width() / this.viewRect.width();
                    float posX = videoRect.left - TOOLBAR_WIDTH * (1f - baseScale) / 2, posY = videoRect.top - TOOLBAR_HEIGHT * (1f + baseScale) / 2;

                    this.toolbar.setScaleX(baseScale);
                    this.toolbar.setScaleY(baseScale);

                    this.toolbar.setX(posX);
                    this.toolbar.setY(posY);
                    break;
            }
        }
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
        // A null minRect falls back to the view's own rect; positioned is cleared so a type-1
        // toolbar is placed again on the next layout.
        this.viewRect = minRect != null ? minRect : getRectF();
        this.positioned = false;

        // With the controller disabled no toolbar is created here.
        if (!controllerEnabled) return;

        if (this.mediaControlService != null && this.mediaControlService.getInstanceFactoryForMediaControlToolbar() != null) {
            // A toolbar factory from the service wins; the default toolbar is built only when the
            // factory is absent or yields null.
            this.toolbar = (PDFMediaControlToolbar)this.mediaControlService.getInstanceFactoryForMediaControlToolbar().newInstance();
        }

        if (this.toolbar == null) {
            this.toolbar = new PDFMediaControlToolbar(this.getContext());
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
        // This view always registers itself, so onClick can choose between toggling the toolbar
        // and forwarding.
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
        // Stopping is a forced dispose, so the player is released even where a plain dispose could
        // refuse.
        this.dispose(true);
    }

    /**
     * mediaPlayView 와 Toolbar 를 연결/분리 한다.
     * @param disconnect
     */
    private void updateToolbarListeners(boolean disconnect) {
        if (!LibConfiguration.USE_MEDIA_ADVANCED_CONTROL_TOOLBAR) return;
        this.toolbar.setMediaControlToolbarListener(disconnect ? null : this);
        // Drag support is wired only for sound media with controller type 1, the one layout case
        // that keeps a dragged position; the PDF view gets the drag listener too, because it
        // receives the location and drop events.
        if (!super.isVideo() && this.controllerType == 1) {
            this.toolbar.setOnLongClickListener(disconnect ? null : this);
            this.toolbar.setOnDragListener(disconnect ? null : this);
            this.getPDFView().setOnDragListener(disconnect ? null : this);
        }
    }

    @Override
    public boolean dispose() {
        return this.dispose(false);
    }

    @Override
    public boolean dispose(boolean force) {
        if (this.mediaPlayView == null) return false;
        // References are released only when the player agrees to deactivate; on false everything
        // stays attached and the call can be repeated. Afterwards every delegating method sees a
        // null player and returns its default.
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

    @Override
    public RectF updateViewPosition(View pdfView, RectF videoRect) {
        // Returns the given rect unchanged; this view never adjusts its own position here.
        return videoRect;
    }
}
