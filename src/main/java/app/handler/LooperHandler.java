package app.handler;

import android.os.Handler;
import android.os.Looper;

// Handler bound to an explicitly given looper.

public class LooperHandler extends Handler {

	/**
	 * Messages and callbacks run on the given looper's thread, not the constructing thread's.
	 */
	public LooperHandler(Looper looper) {
		super(looper);
	}

	public LooperHandler(final Looper looper, final Handler.Callback callback) {
		super(looper, callback);
	}
}
