package udk.android.reader.pdf.selection;

import udk.android.reader.pdf.PDF;

/**
 * A text quadrilateral of one page: page points of its four corners (8 values), as in quad points.
 */
public class QuadrangleSelection extends PDFPageSelection {

	public QuadrangleSelection(PDF pdf, int page, double[] pgPts) {
		super(pdf, page, pgPts);
	}
}
