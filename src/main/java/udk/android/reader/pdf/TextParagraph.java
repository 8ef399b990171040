package udk.android.reader.pdf;

/**
 * One paragraph of text in a text column, with the page it is on.
 */
public class TextParagraph {

	private int page;
	private String text;

	public TextParagraph(int page, String text) {
		this.page = page;
		this.text = text;
	}

	public int getPage() {
		return page;
	}

	public String getText() {
		return text;
	}
}
