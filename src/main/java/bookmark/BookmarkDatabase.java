package bookmark;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The EPUB bookmarks, one ordered list per book (keyed by the container's name), kept as JSON in
 * the app's preferences. initInstance must run (the reader does it in onCreate) before getInstance.
 */
public class BookmarkDatabase {

    private static BookmarkDatabase instance;

    private final SharedPreferences preferences;

    private BookmarkDatabase(Context context) {
        preferences = context.getSharedPreferences("bookmarks", Context.MODE_PRIVATE);
    }

    public static synchronized void initInstance(Context context) {
        if (instance == null) {
            instance = new BookmarkDatabase(context.getApplicationContext());
        }
    }

    public static synchronized BookmarkDatabase getInstance() {
        return instance;
    }

    /** @return a new list of the book's bookmarks in saved order (empty when there are none) */
    public List<Bookmark> getBookmarks(String bookName) {
        List<Bookmark> bookmarks = new ArrayList<Bookmark>();
        try {
            JSONArray array = new JSONArray(preferences.getString(bookName, "[]"));
            for (int i = 0; i < array.length(); i++) {
                bookmarks.add(Bookmark.fromJSON(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            Log.e("BookmarkDatabase", "bad bookmarks of " + bookName, e);
        }
        return bookmarks;
    }

    /** Replaces the book's whole list. */
    public void saveBookmarks(String bookName, List<Bookmark> bookmarks) {
        JSONArray array = new JSONArray();
        try {
            for (Bookmark bookmark : bookmarks) {
                array.put(bookmark.toJSON());
            }
        } catch (JSONException e) {
            Log.e("BookmarkDatabase", "cannot save bookmarks of " + bookName, e);
            return;
        }
        preferences.edit().putString(bookName, array.toString()).commit();
    }

    /** Appends a bookmark to the end of the book's list. */
    public void addBookmark(String bookName, String title, String idref, String cfi) {
        List<Bookmark> bookmarks = getBookmarks(bookName);
        bookmarks.add(new Bookmark(title, idref, cfi));
        saveBookmarks(bookName, bookmarks);
    }
}
