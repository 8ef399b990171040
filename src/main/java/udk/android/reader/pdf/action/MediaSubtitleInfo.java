package udk.android.reader.pdf.action;

import java.util.List;

import udk.android.reader.pdf.selection.QuadrangleSelection;

/**
 * One subtitle of a media: the page it stands on and the text quads it highlights.
 */
public class MediaSubtitleInfo {

	private int page;
	private List<QuadrangleSelection> quards;

	public MediaSubtitleInfo(int page, List<QuadrangleSelection> quards) {
		this.page = page;
		this.quards = quards;
	}

	public int getPage() {
		return page;
	}

	public List<QuadrangleSelection> getQuards() {
		return quards;
	}
}
