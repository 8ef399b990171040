package udk.android.reader.pdf.selection;

import android.graphics.RectF;

import udk.android.reader.pdf.PDF;

/**
 * A region of one page, kept as page points (x,y pairs, y up). area(zoom) gives its bounds in
 * view pixels at that zoom.
 */
public abstract class PDFPageSelection {

	private PDF pdf;
	private int page;
	private double[] pgPts;

	public PDFPageSelection(PDF pdf, int page, double[] pgPts) {
		this.pdf = pdf;
		this.page = page;
		this.pgPts = pgPts;
	}

	public PDF getPdf() {
		return pdf;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public double[] getPgPts() {
		return pgPts;
	}

	public void setPgPts(double[] pgPts) {
		this.pgPts = pgPts;
	}

	/**
	 * Bounds of all points in view pixels at the given zoom, or null without points.
	 */
	public RectF area(float zoom) {
		if (pgPts == null || pgPts.length < 2) {
			return null;
		}
		int[] dev = pdf.devPts(page, zoom, pgPts);
		RectF r = new RectF(dev[0], dev[1], dev[0], dev[1]);
		for (int i = 2; i + 1 < dev.length; i += 2) {
			r.union(dev[i], dev[i + 1]);
		}
		return r;
	}
}
