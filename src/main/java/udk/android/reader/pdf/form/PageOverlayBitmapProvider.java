package udk.android.reader.pdf.form;

import android.graphics.Bitmap;

/**
 * Supplies the drawing a user made over a page (pen fields export the part under their widgets).
 */
public interface PageOverlayBitmapProvider {

	Bitmap getOverlayBitmap(int page);
}
