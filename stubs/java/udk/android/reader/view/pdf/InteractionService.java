/*
 * Stand-in for the PDF viewer engine's view layer (udk.android.reader.view.pdf), whose native
 * renderer is not available: only the members the app and the engine's Java classes call.
 */
package udk.android.reader.view.pdf;

import java.util.HashSet;
import java.util.Set;

/**
 * Gesture gate of the PDF view: while any holder prohibits, gestures are ignored; scroll locks keep
 * scrolling to one direction.
 */
public class InteractionService {
	private final Set<Object> prohibitors = new HashSet<Object>();
	private boolean hScrollLock, vScrollLock;

	public synchronized void prohibit(Object holder) {
		prohibitors.add(holder);
	}

	public synchronized void permit(Object holder) {
		prohibitors.remove(holder);
	}

	public synchronized boolean isProhibited() {
		return !prohibitors.isEmpty();
	}

	public void activateHScrollLock() {
		hScrollLock = true;
		vScrollLock = false;
	}

	public void activateVScrollLock() {
		vScrollLock = true;
		hScrollLock = false;
	}

	public void deactivateScrollLock() {
		hScrollLock = false;
		vScrollLock = false;
	}

	public boolean getHScrollLock() {
		return hScrollLock;
	}

	public boolean getVScrollLock() {
		return vScrollLock;
	}
}
