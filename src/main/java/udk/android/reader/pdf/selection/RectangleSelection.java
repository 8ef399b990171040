package udk.android.reader.pdf.selection;

import udk.android.reader.pdf.PDF;

/**
 * A rectangle of one page: page points {x1,y1,x2,y2}.
 */
public class RectangleSelection extends PDFPageSelection {

	public RectangleSelection(PDF pdf, int page, double[] pgPts) {
		super(pdf, page, pgPts);
	}
}
