package udk.android.reader.view.pdf.pagecurl;

/**
 * Receives the start and end of a page fold and the loading phases of the page being turned to.
 */
public interface PageCurlingListener {

	void onPageFoldingStarted(PageCurlingEvent e);

	void onPageFoldingEnded(PageCurlingEvent e);

	void onNeedLoadingStart();

	void onNeedLoadingEnd();
}
