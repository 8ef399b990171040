package udk.android.widget.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays one media item (sound or video) of a PDF page inside the page view. playMedia activates
 * it, uiDeactivateMedia ends it; listeners hear activation, deactivation and play/pause changes.
 * Playback starts at startOffset ms and stops at limit ms (0 = no limit); with fade-in or fade-out
 * set, the volume ramps over the fade duration. The picture is shown by a VideoView filling it.
 */
public class MediaPlayView extends FrameLayout {

	/** Activation, deactivation and play-state callbacks of a MediaPlayView. */
	public interface Listener {
		void onActivated(MediaPlayView mediaPlayView);

		void onDeactivated(MediaPlayView mediaPlayView);

		void onPlayStateChanged(MediaPlayView mediaPlayView, boolean play);
	}

	private final VideoView video;
	private final List<Listener> listeners = new ArrayList<Listener>();
	private MediaPlayer player;
	private Uri currentMedia;
	private boolean activated, repeat, completion, preventTouch;
	private boolean useFadeIn, useFadeOut, inFadeOut;
	private int fadeDuration = 1000;
	private int limit;

	public MediaPlayView(Context context) {
		super(context);
		this.video = new VideoView(context);
		this.addView(video, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				player = mp;
				mp.setLooping(repeat);
				if (useFadeIn) fade(0f, 1f, null);
			}
		});
		video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				completion = true;
				firePlayStateChanged(false);
			}
		});
	}

	public void addListener(Listener l) {
		if (!listeners.contains(l)) listeners.add(l);
	}

	public void removeListener(Listener l) {
		listeners.remove(l);
	}

	private void firePlayStateChanged(boolean play) {
		for (Listener l : new ArrayList<Listener>(listeners)) l.onPlayStateChanged(this, play);
	}

	public void playMedia(Uri uri, boolean looping, int startOffset, int limit) {
		this.currentMedia = uri;
		this.repeat = looping;
		this.limit = limit;
		this.completion = false;
		video.setVideoURI(uri);
		if (startOffset > 0) video.seekTo(startOffset);
		video.start();
		if (!activated) {
			activated = true;
			for (Listener l : new ArrayList<Listener>(listeners)) l.onActivated(this);
		}
		firePlayStateChanged(true);
		if (limit > 0) {
			postDelayed(new Runnable() {
				@Override
				public void run() {
					if (activated && isPlaying() && getCurrentPosition() >= MediaPlayView.this.limit) pauseMedia();
					else if (activated && !completion) postDelayed(this, 200L);
				}
			}, 200L);
		}
	}

	public void pauseMedia() {
		if (!activated) return;
		video.pause();
		firePlayStateChanged(false);
	}

	public void resumeMedia() {
		if (!activated) return;
		this.completion = false;
		video.start();
		firePlayStateChanged(true);
	}

	public void seekBy(int milliseconds) {
		int to = Math.max(0, getCurrentPosition() + milliseconds);
		int duration = getDuration();
		if (duration > 0) to = Math.min(to, duration);
		video.seekTo(to);
	}

	/** Returns false when no media is active, so nothing was moved. */
	public boolean seekTo(int milliseconds) {
		if (!activated) return false;
		video.seekTo(milliseconds);
		return true;
	}

	public boolean isPlaying() {
		return video.isPlaying();
	}

	public int getCurrentPosition() {
		return video.getCurrentPosition();
	}

	public int getDuration() {
		return video.getDuration();
	}

	/**
	 * Ends the media. With fade-out in use and not forced, the volume fades first and the view
	 * deactivates afterwards; the return value says whether it was deactivated now.
	 */
	public boolean uiDeactivateMedia(boolean force) {
		if (!activated) return true;
		if (!force && useFadeOut && player != null && isPlaying()) {
			if (!inFadeOut) {
				inFadeOut = true;
				fade(1f, 0f, new Runnable() {
					@Override
					public void run() {
						inFadeOut = false;
						deactivate();
					}
				});
			}
			return false;
		}
		deactivate();
		return true;
	}

	public boolean uiDeactivateMedia() {
		return uiDeactivateMedia(false);
	}

	private void deactivate() {
		video.stopPlayback();
		this.player = null;
		this.activated = false;
		for (Listener l : new ArrayList<Listener>(listeners)) l.onDeactivated(this);
	}

	private void fade(final float from, final float to, final Runnable end) {
		final int steps = 10;
		final long stepTime = Math.max(1, fadeDuration / steps);
		for (int i = 0; i <= steps; i++) {
			final int step = i;
			postDelayed(new Runnable() {
				@Override
				public void run() {
					float v = from + (to - from) * step / steps;
					try {
						if (player != null) player.setVolume(v, v);
					} catch (IllegalStateException ignore) {
						// the player was released during the fade
					}
					if (step == steps && end != null) end.run();
				}
			}, stepTime * i);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// with touches prevented the video gets none (no media controller taps)
		return preventTouch || super.onInterceptTouchEvent(ev);
	}

	public Uri getCurrentMedia() {
		return currentMedia;
	}

	public boolean isMediaActivated() {
		return activated;
	}

	public boolean isMediaInFadeOut() {
		return inFadeOut;
	}

	public boolean isMediaUseFadeOut() {
		return useFadeOut;
	}

	public boolean isPlayCompletion() {
		return completion;
	}

	public boolean isRepeat() {
		return repeat;
	}

	public void setRepeat(boolean repeat) {
		this.repeat = repeat;
		if (player != null) {
			try {
				player.setLooping(repeat);
			} catch (IllegalStateException ignore) {
				// not prepared any more
			}
		}
	}

	public void setEffectFadeDuration(int milliseconds) {
		this.fadeDuration = milliseconds;
	}

	public void setEffectUseFadeIn(boolean fadeIn) {
		this.useFadeIn = fadeIn;
	}

	public void setEffectUseFadeOut(boolean fadeOut) {
		this.useFadeOut = fadeOut;
	}

	public void setPreventTouch(boolean preventTouch) {
		this.preventTouch = preventTouch;
	}
}
