package udk.android.reader.pdf.annotation;

import udk.android.reader.pdf.PDF;

/**
 * A quiz sticker: an image the reader drags onto drop boxes. reset puts it back where it was.
 */
public class StickerAnnotation extends ImageAnnotation {

	private int quizDragndropAnimationAutoReset;

	public StickerAnnotation(PDF pdf, int page, double[] pgPts) {
		super(pdf, page, pgPts);
	}

	/**
	 * The auto-reset group of the sticker (0: none).
	 */
	public int getQuizDragndropAnimationAutoReset() {
		return quizDragndropAnimationAutoReset;
	}

	/**
	 * Drops the pending drag so the sticker shows at its own place again.
	 */
	public void reset() {
		resetAdj();
	}
}
