package udk.android.reader.pdf;

/**
 * Progress of a text search: the page just searched and the number of hits found so far.
 */
public class TextSearchEvent {

	public int page;
	public int searchedCountTotal;
}
