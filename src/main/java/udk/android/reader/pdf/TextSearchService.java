package udk.android.reader.pdf;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Searches the text of every page from a start page on a background thread and keeps the pages
 * with hits in search order. Listeners hear the start, each searched page, the end and disposal.
 */
public class TextSearchService {

	private PDF pdf;
	private CopyOnWriteArrayList<TextSearchListener> listeners = new CopyOnWriteArrayList<TextSearchListener>();
	private List<Integer> searchedPages = new ArrayList<Integer>();
	// What getSearchedPageCount last answered: positions below that count stay readable while a new search runs.
	private List<Integer> countedPages = new ArrayList<Integer>();
	private volatile Thread searchThread;

	public TextSearchService(PDF pdf) {
		this.pdf = pdf;
	}

	public void addListener(TextSearchListener listener) {
		listeners.addIfAbsent(listener);
	}

	public void removeListener(TextSearchListener listener) {
		listeners.remove(listener);
	}

	public boolean isSearchingNow() {
		return searchThread != null;
	}

	/**
	 * Starts a new search, dropping any running one. Pages are searched from startPage (1 when
	 * 0 or less) to the end and then from the first page up to startPage.
	 */
	public synchronized void startSearch(final String query, final boolean caseSensitive, final boolean wholeWord, final int startPage) {
		disposeSearch();
		synchronized (searchedPages) {
			searchedPages.clear();
		}
		final Thread thread = new Thread() {
			@Override
			public void run() {
				TextSearchEvent event = new TextSearchEvent();
				for (TextSearchListener l : listeners) l.onTextSearchStarted(event);
				int count = pdf.getPageCount();
				int first = startPage > 0 ? startPage : 1;
				for (int i = 0; i < count && searchThread == this; i++) {
					int page = (first - 1 + i) % count + 1;
					int hits = countHits(pdf.getPageTextSL(page), query, caseSensitive, wholeWord);
					if (hits > 0) {
						synchronized (searchedPages) {
							if (searchThread == this) searchedPages.add(page);
						}
					}
					if (searchThread != this) break;
					event.page = page;
					event.searchedCountTotal += hits;
					for (TextSearchListener l : listeners) l.onTextSearchedInPage(event);
				}
				if (searchThread == this) {
					searchThread = null;
					for (TextSearchListener l : listeners) l.onTextSearchFinished(event);
				}
			}
		};
		searchThread = thread;
		thread.start();
	}

	/**
	 * Occurrences of query in text; whole words only when wholeWord.
	 */
	static int countHits(String text, String query, boolean caseSensitive, boolean wholeWord) {
		if (text == null || query == null || query.length() == 0) {
			return 0;
		}
		if (!caseSensitive) {
			text = text.toLowerCase(Locale.ROOT);
			query = query.toLowerCase(Locale.ROOT);
		}
		int hits = 0;
		for (int i = text.indexOf(query); i >= 0; i = text.indexOf(query, i + query.length())) {
			int end = i + query.length();
			if (!wholeWord || ((i == 0 || !Character.isLetterOrDigit(text.charAt(i - 1)))
					&& (end >= text.length() || !Character.isLetterOrDigit(text.charAt(end))))) {
				hits++;
			}
		}
		return hits;
	}

	/**
	 * Stops a running search and tells the listeners.
	 */
	public void disposeSearch() {
		Thread running = searchThread;
		searchThread = null;
		if (running != null) {
			TextSearchEvent event = new TextSearchEvent();
			for (TextSearchListener l : listeners) l.onTextSearchDisposed(event);
		}
	}

	/**
	 * Number of pages with hits so far.
	 */
	public int getSearchedPageCount() {
		synchronized (searchedPages) {
			countedPages = new ArrayList<Integer>(searchedPages);
			return countedPages.size();
		}
	}

	/**
	 * The page of the position-th page with hits, as counted by the last getSearchedPageCount.
	 */
	public int getSearchedPageForPosition(int position) {
		synchronized (searchedPages) {
			return countedPages.get(position);
		}
	}
}
