/*
 * Event object for bookmark listeners; link requests fill in the chosen bookmark.
 */
package udk.android.reader.pdf;

public class BookmarkEvent {

	public Bookmark bookmark;
}
