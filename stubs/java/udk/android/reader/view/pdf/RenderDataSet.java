/*
 * Stand-in for the PDF viewer engine's view layer (udk.android.reader.view.pdf), whose native
 * renderer is not available: only the members the app and the engine's Java classes call.
 */
package udk.android.reader.view.pdf;

import android.graphics.Bitmap;

/** The rendered image of one page at one zoom; part 0 is the whole page. */
public class RenderDataSet {
	private final Bitmap[] parts;

	public RenderDataSet(Bitmap... parts) {
		this.parts = parts;
	}

	public Bitmap getPartBitmap(int index) {
		return index < parts.length ? parts[index] : null;
	}
}
