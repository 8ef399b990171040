/*
 * Builds a vertical media control bar for a MediaPlayView: a page label, a seek bar and a row of
 * transport buttons, all created by initFor, which also registers the bar as a listener of the
 * player. The player then drives the bar through the Listener callbacks: onActivated sizes the
 * seek bar and starts a thread that polls the playback position, and onPlayStateChanged swaps the
 * play/pause and repeat on/off buttons on the UI thread. Button clicks and user drags call back
 * into the same MediaPlayView. initFor must run before any callback, since the callbacks use the
 * views it creates.
 */
package udk.android.reader.view.pdf.menu.bottomtoolbar;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import udk.android.reader.res.DrawingResourceService;
import udk.android.reader.view.pdf.PDFView;
import udk.android.util.LogUtil;
import udk.android.util.ThreadUtil;
import udk.android.widget.media.MediaPlayView;

/**
 * 멀티미디어 제어를 위한 컨트롤 툴바
 * @see {@link MediaPlayView}
 */
public class MediaControlToolbar extends BottomToolbar implements MediaPlayView.Listener {
	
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
	/**
	 * Set by the overridden setOnLongClickListener and read only by the page label's long-click
	 * handler.
	 */
	private OnLongClickListener longClickListener;
	
	public MediaControlToolbar(Context context) {
		super(context);
	}
	
	/**
	 * initFor
	 * @param page
	 *            페이지 번호.
	 */
	public void initFor(final PDFView pdfView, final MediaPlayView mediaPlayView, String contents, final int page,
			boolean fullscreenEnabled, int thumbnailWidth) {
		final Context context = getContext();
		
		mediaPlayView.addListener(this);
		
		// Drops the views from any earlier initFor call, so a repeated call rebuilds the bar
		// instead of adding a second set of controls.
		this.removeAllViews();
		
		this.setGravity(Gravity.CENTER_HORIZONTAL);
		
		DrawingResourceService drs = DrawingResourceService.getInstance();
		int paddingSize = drs.getSizePxDefaultPadding(context);
		int iconSize = drs.getSizePxIcon(context);

		this.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
		this.setOrientation(LinearLayout.VERTICAL);
		
		/* 페이지 제목 (탭하면 이동) */
		pageLabel = new TextView(context);
		pageLabel.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Returning false when no listener is stored leaves the long press unconsumed.
				if (longClickListener != null) {
					return longClickListener.onLongClick(v);
				}
				return false;
			}
		});
		// For page 3 and contents "Intro" the label reads "3page - Intro"; longer text is kept to
		// one line that ends in an ellipsis.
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
		this.addView(pageLabel, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT));
		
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
				// Only user drags seek the player; progress set by the polling thread in
				// onActivated also triggers this callback, with fromUser false, and must not feed
				// back into a seek.
				if (fromUser) {
					mediaPlayView.seekTo(progress);
				}
			}
		});
		seekBar.setThumb(drs.createGetDrawableForForSeekBarThumb(context));
		
		// Tints the played part and the secondary part of the bar. If the progress drawable is not
		// a LayerDrawable with those layer ids, the cast or the null layer throws, the error is
		// only logged and the default colours stay.
		try {
			((LayerDrawable) seekBar.getProgressDrawable()).findDrawableByLayerId(android.R.id.progress).setColorFilter(0xffea3e02, PorterDuff.Mode.SRC_IN);
			((LayerDrawable) seekBar.getProgressDrawable()).findDrawableByLayerId(android.R.id.secondaryProgress).setColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN);
		} catch (Throwable ignore) {
			LogUtil.e(ignore);
		}
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_VERTICAL;
		this.addView(seekBar, lp);
		
		/* 컨트롤 버튼 */
		LinearLayout controlLayout = new LinearLayout(context);
		controlLayout.setPadding(paddingSize*2, 0, paddingSize*2, 0);
		controlLayout.setOrientation(LinearLayout.HORIZONTAL);
		this.addView(controlLayout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		
		fastBackwardButton = drs.getIconForMediaFastBackward(context);
		fastBackwardButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Steps back a tenth of the seek bar's range, which onActivated sets to the media
				// duration; for a duration of 60000 this is seekBy(-6000).
				mediaPlayView.seekBy(0 - seekBar.getMax() / 10);
			}
		});
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(iconSize, iconSize);
		controlLayout.addView(fastBackwardButton, lp2);
		
		playButton = drs.getIconForMediaPlay(context);
		playButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mediaPlayView.resumeMedia();
			}
		});
		// Play starts hidden and pause shown; onPlayStateChanged later shows exactly one of the
		// two according to isPlaying.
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
		
		stopButton = drs.getIconForMediaStop(context);
		stopButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mediaPlayView.uiDeactivateMedia();
			}
		});
		LinearLayout.LayoutParams lp6 = new LinearLayout.LayoutParams(iconSize, iconSize);
		controlLayout.addView(stopButton, lp6);
		
		fastForwardButton = drs.getIconForMediaFastForward(context);
		fastForwardButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mediaPlayView.seekBy(seekBar.getMax() / 10);
			}
		});
		LinearLayout.LayoutParams lp7 = new LinearLayout.LayoutParams(iconSize, iconSize);
		controlLayout.addView(fastForwardButton, lp7);

		repeatOnButton = drs.getIconForMediaRepeatOn(context);
		// Exactly one of the repeat pair is visible: repeat-on while repeat is off, repeat-off
		// while it is on. onPlayStateChanged applies the same rule again.
		repeatOnButton.setVisibility(mediaPlayView.isRepeat() ? View.GONE : View.VISIBLE);
		repeatOnButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mediaPlayView.setRepeat(true);
			}
		});
		LinearLayout.LayoutParams lp9 = new LinearLayout.LayoutParams(iconSize, iconSize);
		controlLayout.addView(repeatOnButton, lp9);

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
		
		// When disabled, no button is created and fullscreenButton keeps whatever an earlier call
		// stored.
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

					// The inline player is deactivated in both branches, even when the hand-off
					// failed.
					mediaPlayView.uiDeactivateMedia();
				}
			});
			LinearLayout.LayoutParams lp5 = new LinearLayout.LayoutParams(iconSize, iconSize);
			controlLayout.addView(fullscreenButton, lp5);
		}
	}
	
	@Override
	public void onActivated(final MediaPlayView mediaPlayView) {
		// The range becomes the media duration, in the same units getCurrentPosition reports, and
		// the secondary progress fills the whole bar.
		seekBar.setMax(mediaPlayView.getDuration());
		seekBar.setSecondaryProgress(seekBar.getMax());
		
		// Each activation starts a new thread that updates progress every 300 ms, first after one
		// sleep, and ends once isMediaActivated turns false.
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
		// Posted so the visibility changes run on the UI thread, whichever thread reports the
		// state change.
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
		// Does not call super, so the toolbar itself gets no long-click handling and only presses
		// on the page label reach this listener.
		this.longClickListener = onLongClickListener;
	};
}
