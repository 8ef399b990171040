/*
 * Callbacks the bookmark service fires when bookmarks are switched on or off, changed, or opened
 * from the list.
 */
package udk.android.reader.pdf;

public interface BookmarkListener {

	public void onBookmarkActivated(BookmarkEvent event);
	public void onBookmarkDeactivated(BookmarkEvent event);
	public void onBookmarkUpdated(BookmarkEvent event);
	public void onBookmarkLinkRequested(BookmarkEvent event);
}
