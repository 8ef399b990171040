package udk.android.reader.pdf;

/**
 * Receives the progress of a TextSearchService search; calls come from the search thread.
 */
public interface TextSearchListener {

	void onTextSearchStarted(TextSearchEvent event);

	void onTextSearchedInPage(TextSearchEvent event);

	void onTextSearchFinished(TextSearchEvent event);

	void onTextSearchDisposed(TextSearchEvent event);
}
