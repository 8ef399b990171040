/*
 * Builds the same media control bar as a vertical stack of page label, seek bar and button row
 * wired to a MediaPlayView and PDFView, and also estimates the bar's minimum size in pixels.
 * initFor resets width and height, then adds padding, the label height, the thumb bitmap height
 * and one icon height to height, and padding plus one icon per visible button slot to width.
 * getMinimumViewRect reports that estimate, so it is only meaningful after initFor. The Listener
 * callbacks then keep the seek bar position and the play/pause and repeat buttons in step with the
 * player.
 */
package udk.android.reader.view.pdf.menu.bottomtoolbar;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import udk.android.reader.res.DrawingResourceService;
import udk.android.reader.view.pdf.PDFView;
import udk.android.util.LayoutUtil;
import udk.android.util.LogUtil;
import udk.android.util.ThreadUtil;
import udk.android.widget.media.MediaPlayView;

/**
 * 멀티미디어 제어를 위한 컨트롤 툴바
 * @see {@link MediaPlayView}
 */
public class MediaControlToolbarForSample extends BottomToolbar implements MediaPlayView.Listener {

    private TextView pageLabel;

    private View fastBackwardButton;
    private View playButton;
    private View pauseButton;
    private View stopButton;
    private View fastForwardButton;
    private View repeatOnButton;
    private View repeatOffButton;
    private View fullscreenButton;

    private SeekBar seekBar;
    private OnLongClickListener longClickListener;

    /**
     * Estimated minimum size, built up by initFor and reported by getMinimumViewRect. initFor
     * starts these values afresh on each call.
     */
    private float width;
    private float height;

    public MediaControlToolbarForSample(Context context) {
        super(context);
    }


    /**
     * The rectangle always starts at the origin; before the first initFor both sizes are zero,
     * which gives an empty rectangle.
     */
    public RectF getMinimumViewRect() {
        return new RectF(0, 0, width, height);
    }
    /**
     * initFor
     * @param page
     *            페이지 번호.
     */
    public void initFor(final PDFView pdfView, final MediaPlayView mediaPlayView, String contents, final int page,
                        boolean fullscreenEnabled, int thumbnailWidth) {
        final Context context = getContext();
        // The bar becomes a listener of the player before any views exist; the callbacks that
        // follow rely on the views built below.
        mediaPlayView.addListener(this);

        // Clears controls from any earlier call, matching the fresh start of the size estimate
        // just below.
        this.removeAllViews();

        this.setGravity(Gravity.CENTER_HORIZONTAL);

        DrawingResourceService drs = DrawingResourceService.getInstance();
        int paddingSize = drs.getSizePxDefaultPadding(context);
        int iconSize = drs.getSizePxIcon(context);

        this.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
        this.setOrientation(LinearLayout.VERTICAL);

        // Outer padding on both sides. With paddingSize 8, iconSize 48, a label height of 40, a
        // thumb bitmap 30 high, repeat off and fullscreen on, width ends at 16 + 32 + 6 × 48 = 336
        // and height at 16 + 40 + 30 + 48 = 134.
        width = paddingSize * 2;
        height = paddingSize * 2;


        /* 페이지 제목 (탭하면 이동) */
        pageLabel = new TextView(context);
        pageLabel.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Hands the long press to the stored listener; returning false when none is set
                // leaves it unconsumed.
                if (longClickListener != null) {
                    return longClickListener.onLongClick(v);
                }
                return false;
            }
        });
        // Page 3 with contents "Intro" reads "3page - Intro", cut to one line with a trailing
        // ellipsis.
        pageLabel.setText(page + "page" + " - " + contents);
        pageLabel.setPadding(paddingSize*2, 0, paddingSize*2, 0);
        pageLabel.setEllipsize(TextUtils.TruncateAt.END);
        pageLabel.setSingleLine();
        pageLabel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                pdfView.page(page);
            }
        });
        // The size is in scaled pixels. The label then gets a fixed 20 dp height rather than
        // wrapping its text, so the estimate can add a known figure.
        pageLabel.setTextSize(15);
        int labelHeight = (int) LayoutUtil.convertDpToPixel(context, 20f);
        this.addView(pageLabel, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                labelHeight));
        height += labelHeight;

        /* 프로그래스 */
        seekBar = new SeekBar(context);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Ignores progress changes from the polling thread, which report fromUser false,
                // so only real drags seek.
                if (fromUser) {
                    mediaPlayView.seekTo(progress);
                }
            }
        });
        BitmapDrawable bitmapDrawable = drs.createGetDrawableForForSeekBarThumb(context);
        seekBar.setThumb(bitmapDrawable);

        // Tints the played and secondary layers. A progress drawable that is not a LayerDrawable
        // with these ids makes the cast or layer lookup fail; the error is logged and the default
        // colours remain.
        try {
            ((LayerDrawable) seekBar.getProgressDrawable()).findDrawableByLayerId(android.R.id.progress).setColorFilter(0xffea3e02, PorterDuff.Mode.SRC_IN);
            ((LayerDrawable) seekBar.getProgressDrawable()).findDrawableByLayerId(android.R.id.secondaryProgress).setColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN);
        } catch (Throwable ignore) {
            LogUtil.e(ignore);
        }

        // The seek bar row is given exactly the thumb bitmap's height, and the same figure goes
        // into the estimate.
        height += bitmapDrawable.getBitmap().getHeight();

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                bitmapDrawable.getBitmap().getHeight());
        lp.gravity = Gravity.CENTER_VERTICAL;
        this.addView(seekBar, lp);

        /* 컨트롤 버튼 */
        LinearLayout controlLayout = new LinearLayout(context);
        controlLayout.setPadding(paddingSize*2, 0, paddingSize*2, 0);
        // Counts the button row's left and right padding of paddingSize*2 each. The label is
        // MATCH_PARENT and ellipsized, so it adds nothing to the width.
        width += paddingSize * 4;
        controlLayout.setOrientation(LinearLayout.HORIZONTAL);
        this.addView(controlLayout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        fastBackwardButton = drs.getIconForMediaFastBackward(context);
        fastBackwardButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps back a tenth of the duration set in onActivated; for a duration of 60000
                // this is seekBy(-6000).
                mediaPlayView.seekBy(0 - seekBar.getMax() / 10);
            }
        });
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(iconSize, iconSize);
        controlLayout.addView(fastBackwardButton, lp2);
        width += iconSize;

        playButton = drs.getIconForMediaPlay(context);
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mediaPlayView.resumeMedia();
            }
        });
        // Hidden at first while pause shows; onPlayStateChanged later picks one of the two from
        // isPlaying.
        playButton.setVisibility(View.GONE);
        LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(iconSize, iconSize);
        controlLayout.addView(playButton, lp3);

        pauseButton = drs.getIconForMediaPause(context);
        pauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mediaPlayView.pauseMedia();
            }
        });
        LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(iconSize, iconSize);
        controlLayout.addView(pauseButton, lp4);

        // Play and pause share one slot in the estimate, since only one of them is visible at a
        // time.
        width += iconSize;

        stopButton = drs.getIconForMediaStop(context);
        stopButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mediaPlayView.uiDeactivateMedia();
            }
        });
        LinearLayout.LayoutParams lp6 = new LinearLayout.LayoutParams(iconSize, iconSize);
        controlLayout.addView(stopButton, lp6);

        width += iconSize;

        fastForwardButton = drs.getIconForMediaFastForward(context);
        fastForwardButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mediaPlayView.seekBy(seekBar.getMax() / 10);
            }
        });
        LinearLayout.LayoutParams lp7 = new LinearLayout.LayoutParams(iconSize, iconSize);
        controlLayout.addView(fastForwardButton, lp7);

        width += iconSize;

        repeatOnButton = drs.getIconForMediaRepeatOn(context);
        // Repeat-on is visible only while repeat is off, and repeat-off only while it is on.
        repeatOnButton.setVisibility(mediaPlayView.isRepeat() ? View.GONE : View.VISIBLE);
        repeatOnButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mediaPlayView.setRepeat(true);
            }
        });
        LinearLayout.LayoutParams lp9 = new LinearLayout.LayoutParams(iconSize, iconSize);
        controlLayout.addView(repeatOnButton, lp9);

        // Only the visible button of the repeat pair is counted, so the estimate reflects the
        // repeat state at the time of this call and does not change when the user toggles repeat
        // later.
        if(!mediaPlayView.isRepeat()) {
            width += iconSize;
        }

        repeatOffButton = drs.getIconForMediaRepeatOff(context);
        repeatOffButton.setVisibility(mediaPlayView.isRepeat() ? View.VISIBLE : View.GONE);
        repeatOffButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mediaPlayView.setRepeat(false);
            }
        });
        LinearLayout.LayoutParams lp9_2 = new LinearLayout.LayoutParams(iconSize, iconSize);
        controlLayout.addView(repeatOffButton, lp9_2);

        if(mediaPlayView.isRepeat()){
            width += iconSize;
        }

        if (fullscreenEnabled) {
            fullscreenButton = drs.getIconForMediaFullscreen(context);
            fullscreenButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(pdfView.getOnFullScreenVideoListener() != null) {
                        pdfView.getOnFullScreenVideoListener().onFullScreenVideoStart(mediaPlayView.getCurrentMedia());
                    } else {
                        // 동영상 할당 된 지 확인 필요
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(mediaPlayView.getCurrentMedia(), "video/*");
                            context.startActivity(intent);
                        } catch (Exception e) {
                            LogUtil.e(e);
                        }
                    }

                    // Runs after either branch, so the inline player stops even if the hand-off
                    // failed.
                    mediaPlayView.uiDeactivateMedia();
                }
            });
            LinearLayout.LayoutParams lp5 = new LinearLayout.LayoutParams(iconSize, iconSize);
            controlLayout.addView(fullscreenButton, lp5);

            // Counted only when the fullscreen button is created.
            width += iconSize;
        }

        // The button row adds one icon height, the tallest child it holds.
        height += iconSize;
    }

    @Override
    public void onActivated(final MediaPlayView mediaPlayView) {
        // The seek bar range becomes the media duration, and the secondary progress fills the
        // whole bar.
        seekBar.setMax(mediaPlayView.getDuration());
        seekBar.setSecondaryProgress(seekBar.getMax());

        // A new polling thread per activation refreshes progress every 300 ms and exits once the
        // media is no longer activated.
        new Thread() {
            @Override
            public void run() {
                while (mediaPlayView.isMediaActivated()) {
                    ThreadUtil.sleepQuietly(300);
                    seekBar.setProgress(mediaPlayView.getCurrentPosition());
                }
            };
        }.start();
    }

    @Override
    public void onDeactivated(MediaPlayView mediaPlayView) {
    }

    @Override
    public void onPlayStateChanged(final MediaPlayView mediaPlayView, boolean preparation) {
        // Queued on the view so the buttons change on the UI thread, whatever thread the player
        // calls from.
        post(new Runnable() {
            @Override
            public void run() {
                pauseButton.setVisibility(mediaPlayView.isPlaying() ? View.VISIBLE : View.GONE);
                playButton.setVisibility(mediaPlayView.isPlaying() ? View.GONE : View.VISIBLE);

                repeatOnButton.setVisibility(!mediaPlayView.isRepeat() ? View.VISIBLE : View.GONE);
                repeatOffButton.setVisibility(mediaPlayView.isRepeat() ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener onLongClickListener) {
        // Stores the listener for the page label only; super is not called, so the toolbar itself
        // gets no long-click handling.
        this.longClickListener = onLongClickListener;
    };
}
