package udk.android.reader.pdf.action;

/**
 * A media the document can play, and the page it is on.
 */
public class PlayableMediaInfo {

	private int page;
	private String path;

	public PlayableMediaInfo(int page, String path) {
		this.page = page;
		this.path = path;
	}

	public int getPage() {
		return page;
	}

	public String getPath() {
		return path;
	}
}
