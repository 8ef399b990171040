/*
 * Keeps the bookmarks of the open PDF document, stores them as a serialized list in a per-document
 * file, and shows the dialogs for listing and toggling them. The list is loaded on first use and
 * cached together with a page-to-bookmark map. Each add, remove or reorder that changes something
 * rewrites the file and then notifies the registered listeners and the single update listener. The
 * storage file is named from the document ID provider if one is set, else from the file path, else
 * from the trailer document ID when that option is on. Opening a new document clears the cache, so
 * the next access reloads from that document's file.
 */
package udk.android.reader.pdf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import udk.android.reader.env.LibConfiguration;
import udk.android.util.AssignChecker;
import udk.android.util.CloseUtil;
import udk.android.util.LogUtil;
import udk.android.util.Providable;
import udk.android.util.SystemUtil;

public class BookmarkService implements PDFListener {

    /**
     * Bookmark entry dialog that is currently showing, if any; it is cleared when the dialog
     * closes through one of its actions.
     */
    private AlertDialog dialog;

    public interface OnBookmarkUpdateListener {
        void onUpdate();
    }

    /**
     * Flag set by activate and deactivate and reset when a document opens; no other method here
     * reads it.
     */
    private boolean activated;
    private PDF pdf;
    private List<BookmarkListener> listeners;

    /**
     * Cached list in page order; null means it has not been loaded yet, and most accessors load it
     * on demand.
     */
    private List<Bookmark> bookmarks;
    /**
     * Index from page number to bookmark. It is rebuilt on each load and is updated together with
     * the list whenever bookmarks are added, removed or moved.
     */
    private Map<Integer, Bookmark> bookmarkByPage;

    private OnBookmarkUpdateListener updateListener;

    /**
     * When set, supplies the document ID that names the storage file, taking precedence over the
     * file path.
     */
    private Providable<String> docIdProvider;

    /**
     * Picks the storage file with the same precedence as saveBookmarks and reads the serialized
     * list. It falls back to an empty list when there is no file or the file cannot be read.
     */
    private void loadBookmarks(Context context) {
        File bookmarkFile;

        if (docIdProvider != null) {
            bookmarkFile = new File(LibConfiguration.bookmarkPath(context, docIdProvider.provide()));
        } else {
            if (AssignChecker.isAssigned(pdf.getFilePath())) {
                bookmarkFile = new File(LibConfiguration.bookmarkPath(context, new File(pdf.getFilePath())));
            } else if (LibConfiguration.TRAILER_DOCID_DETECTION) {
                bookmarkFile = new File(LibConfiguration.bookmarkPath(context, pdf.lookupOriginalDocumentIDInTrailer()));
            } else {
                bookmarkFile = null;
            }
        }

        if (bookmarkFile == null || !bookmarkFile.exists()) {
            bookmarks = new ArrayList<>();
        } else {
            FileInputStream fis = null;
            ObjectInputStream ois = null;

            try {
                fis = new FileInputStream(bookmarkFile);
                ois = new ObjectInputStream(fis);
                bookmarks = (List<Bookmark>) ois.readObject();
            } catch (Exception e) {
                LogUtil.e(e);

                bookmarks = new ArrayList<>();
            } finally {
                CloseUtil.close(ois);
                CloseUtil.close(fis);
            }
        }

        // Rebuilds the page index; if two stored bookmarks share a page, the later one in the list
        // wins.
        bookmarkByPage = new HashMap<>();
        for (Bookmark bookmark : bookmarks) {
            bookmarkByPage.put(bookmark.getPage(), bookmark);
        }
    }

    /**
     * Writes the whole cached list, creating the parent folders first.
     */
    private void saveBookmarks(Context context) {
        File bookmarkFile;

        if (docIdProvider != null) {
            bookmarkFile = new File(LibConfiguration.bookmarkPath(context, docIdProvider.provide()));
        } else {
            if (AssignChecker.isAssigned(pdf.getFilePath())) {
                bookmarkFile = new File(LibConfiguration.bookmarkPath(context, new File(pdf.getFilePath())));
            } else if (LibConfiguration.TRAILER_DOCID_DETECTION) {
                bookmarkFile = new File(LibConfiguration.bookmarkPath(context, pdf.lookupOriginalDocumentIDInTrailer()));
            } else {
                bookmarkFile = null;
            }
        }

        if (!bookmarkFile.getParentFile().exists()) {
            bookmarkFile.getParentFile().mkdirs();
        }

        ObjectOutputStream oos = null;

        try {
            oos = new ObjectOutputStream(new FileOutputStream(bookmarkFile));
            oos.writeObject(bookmarks);
            oos.flush();
        } catch (Exception e) {
            LogUtil.e(e);
        } finally {
            CloseUtil.close(oos);
        }
    }

    public void setOpenedDocumentUUIDProvider(Providable<String> provider) {
        docIdProvider = provider;
    }

    /**
     * Removes that bookmark object from the list, saves, then drops its page entry from the map
     * and notifies listeners.
     */
    public void removeBookmarks(Context context, Bookmark bookmark) {
        if (bookmarks == null) {
            loadBookmarks(context);
        }

        bookmarks.remove(bookmark);
        saveBookmarks(context);
        bookmarkByPage.remove(bookmark.getPage());
        fireBookmarkUpdated(null);
    }

    /**
     * Adds a bookmark with an empty description.
     */
    public void addBookmarks(Context context, int page) {
        addBookmarks(context, page, "");
    }

    public void addBookmarks(Context context, int page, String desc) {
        Bookmark b = new Bookmark();
        b.setPage(page);
        b.setDesc(desc);

        addBookmarks(context, b);
    }

    /**
     * Keeps at most one bookmark per page. An existing bookmark on the same page is removed first,
     * with its own save and notification, before the new one is added.
     */
    public void addBookmarks(Context context, Bookmark newBookmark) {
        if (bookmarks == null) {
            loadBookmarks(context);
        }

        if (isBookmarked(newBookmark.getPage())) {
            removeBookmarks(context, bookmarkByPage.get(newBookmark.getPage()));
        }

        bookmarks.add(newBookmark);
        // Sorting by page keeps the list in page order, which is the order getBookmark and the
        // list dialog use for their indexes.
        Collections.sort(bookmarks);
        saveBookmarks(context);
        bookmarkByPage.put(newBookmark.getPage(), newBookmark);
        fireBookmarkUpdated(null);
    }

    /**
     * Registers itself with the document so onOpen can reset the cache when another document
     * opens.
     */
    BookmarkService(PDF pdf) {
        this.pdf = pdf;
        this.pdf.addListener(this);
        this.listeners = new ArrayList<>();
    }

    public void activate() {
        activated = true;

        fireBookmarkActivated(null);
    }

    /**
     * Ignores a listener that is already registered, so each listener gets one callback per event.
     */
    public void addListener(BookmarkListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void deactivate() {
        activated = false;

        fireBookmarkDeactivated(null);
    }

    /**
     * The callers here pass null, so listeners get no bookmark with this notification.
     */
    public void fireBookmarkActivated(BookmarkEvent event) {
        for (BookmarkListener l : listeners) {
            l.onBookmarkActivated(event);
        }
    }

    public void fireBookmarkDeactivated(BookmarkEvent event) {
        for (BookmarkListener l : listeners) {
            l.onBookmarkDeactivated(event);
        }
    }

    /**
     * Notifies the listener list first, then the single update listener if one is set.
     */
    public void fireBookmarkUpdated(BookmarkEvent event) {
        for (BookmarkListener l : listeners) {
            l.onBookmarkUpdated(event);
        }

        if (updateListener != null) {
            updateListener.onUpdate();
        }
    }

    /**
     * The index refers to the sorted list, so 0 is the bookmark with the lowest page.
     */
    public Bookmark getBookmark(Context context, int idx) {
        if (bookmarks == null) {
            loadBookmarks(context);
        }

        return bookmarks.get(idx);
    }

    /**
     * Reports 0 while no document is open or the document has no file path, and loads nothing in
     * that case.
     */
    public int getBookmarkCount(Context context) {
        if (!pdf.isOpened() || pdf.getFilePath() == null) {
            return 0;
        }

        if (bookmarks == null) {
            loadBookmarks(context);
        }

        return bookmarks.size();
    }

    public Bookmark getBookmarkOfPage(Context context, int page) {
        if (bookmarks == null) {
            loadBookmarks(context);
        }

        return bookmarkByPage.get(page);
    }

    public List<Bookmark> getBookmarks(Context context) {
        if (bookmarks == null) {
            loadBookmarks(context);
        }

        return bookmarks;
    }

    public boolean isActivated() {
        return activated;
    }

    /**
     * Answers false until the list has been loaded, because this method never triggers a load
     * itself.
     */
    public boolean isBookmarked(int page) {
        if (bookmarks == null) {
            return false;
        }

        return bookmarkByPage.get(page) != null;
    }

    @Override
    public void onClose(PDFEvent event) {

    }

    @Override
    public void onPDFReady(PDFEvent event) {

    }

    @Override
    public void onStatusChanged(PDFEvent event) {

    }

    @Override
    public void onMemoryLack(PDFEvent event) {

    }

    /**
     * A new document invalidates the cache, so the next accessor call loads that document's
     * bookmarks.
     */
    @Override
    public void onOpen(PDFEvent event) {
        activated = false;
        bookmarks = null;

        fireBookmarkUpdated(null);
    }

    @Override
    public void onStatusChanging(PDFEvent event) {

    }

    public void removeListener(BookmarkListener listener) {
        listeners.remove(listener);
    }

    /**
     * Shifts bookmarks up by one page after a page is inserted at the given number. For example,
     * bookmarks on pages 2, 5 and 8 with page 5 become 2, 6 and 9, and bookmarks below the page
     * stay where they are.
     */
    public void reorderBookmarkForAdd(Context context, int page) {
        List<Bookmark> bookmarks = getBookmarks(context);
        if (AssignChecker.isEmpty(bookmarks)) {
            return;
        }

        boolean modified = false;
        for (Bookmark bookmark : bookmarks) {
            if (bookmark.getPage() >= page) {
                // The map entry is cleared only while it still points at this bookmark, because an
                // earlier step may have stored a shifted bookmark under this page number. With
                // bookmarks on 5 and 6, moving 5 to 6 replaces key 6, so the entry for 6 must not
                // then be removed.
                if (bookmarkByPage.get(bookmark.getPage()) == bookmark) {
                    bookmarkByPage.remove(bookmark.getPage());
                }
                bookmark.setPage(bookmark.getPage() + 1);
                bookmarkByPage.put(bookmark.getPage(), bookmark);

                modified = true;
            }
        }

        // Saves and notifies only if at least one bookmark moved.
        if (modified) {
            saveBookmarks(context);
            fireBookmarkUpdated(null);
        }
    }

    public void reorderBookmarkForRemove(Context context, int page) {
        List<Bookmark> bookmarks = getBookmarks(context);
        if (AssignChecker.isEmpty(bookmarks)) {
            return;
        }

        boolean modified = false;
        // Bookmarks after the removed page move down by one, e.g. 5 and 8 with page 3 become 4 and
        // 7. One on the page itself is taken out of the list and the map.
        Bookmark removed = null;
        for (Bookmark bookmark : bookmarks) {
            if (bookmark.getPage() == page) {
                bookmarkByPage.remove(bookmark.getPage());
                removed = bookmark;
                modified = true;
            } else if (bookmark.getPage() > page) {
                bookmarkByPage.remove(bookmark.getPage());
                bookmark.setPage(bookmark.getPage() - 1);
                bookmarkByPage.put(bookmark.getPage(), bookmark);
                modified = true;
            }
        }
        // The removal happens after the loop so the list is not changed while it is being
        // iterated. Removing null when no bookmark matched leaves the list unchanged.
        bookmarks.remove(removed);

        if (modified) {
            saveBookmarks(context);
            fireBookmarkUpdated(null);
        }
    }

    public void setOnBookmarkUpdateListener(OnBookmarkUpdateListener listener) {
        updateListener = listener;
    }

    /**
     * Shows the current bookmarks in a dialog list; tapping a row closes the dialog and passes
     * that bookmark to the given listener as a link request. The adapter reads the cached list
     * directly, so rows follow its page order.
     */
    public void uiBookmarkList(final BookmarkListener listener, final Context context, final int txtLayout,
                               final Drawable divider, final int titleId, final int descId, String title,
                               String linkText) {
        final List<Bookmark> bookmarks = this.getBookmarks(context);

        ListView bookmarkListView = new ListView(context);

        bookmarkListView.setCacheColorHint(0);
        bookmarkListView.setDivider(divider);
        final BaseAdapter adapter = new BaseAdapter() {

            private Bookmark get(int idx) {
                return bookmarks.get(idx);
            }

            @Override
            public final int getCount() {
                return bookmarks.size();
            }

            @Override
            public final Object getItem(int position) {
                return get(position);
            }

            @Override
            public final long getItemId(int position) {
                return position;
            }

            @Override
            public final View getView(int position, View convertView, ViewGroup parent) {
                Bookmark b = get(position);

                // Inflates a fresh row on every call and does not reuse convertView; the layout
                // must hold views with the given title and description IDs.
                View v = View.inflate(context, txtLayout, null);

                ((TextView) v.findViewById(titleId)).setText(b.getPage() + " page");
                ((TextView) v.findViewById(descId)).setText(b.getDesc());

                return v;
            }
        };

        bookmarkListView.setAdapter(adapter);

        if (SystemUtil.needWhiteBackgroundForTheme(context)) {
            bookmarkListView.setBackgroundColor(Color.WHITE);
        }

        final AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title)
                .setView(bookmarkListView).setPositiveButton(linkText, null).show();

        // The click handler is attached after show so that it can dismiss the dialog instance that
        // was just created.
        bookmarkListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();

                BookmarkEvent event = new BookmarkEvent();
                event.bookmark = (Bookmark) adapter.getItem(position);

                listener.onBookmarkLinkRequested(event);
            }
        });
    }

    /**
     * Toggles the bookmark on the current page. An existing bookmark is removed at once and a
     * toast is shown; otherwise a dialog asks for a description and saves a new bookmark from
     * either the Done key or the positive button.
     */
    public void uiThreatBookmark(final Context context, String title, final String successMessage, final String removeMessage, String positiveText,
                                 String negativeText) {
        Bookmark bookmark = this.getBookmarkOfPage(context, pdf.getPage());
        if (bookmark != null) {
            this.removeBookmarks(context, bookmark);

            Toast.makeText(context, removeMessage, Toast.LENGTH_SHORT).show();

        } else {
            final EditText input = new EditText(context);
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            input.setImeOptions(EditorInfo.IME_ACTION_DONE);
            final BookmarkService service = this;
            input.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    // Ignores the key-down half of an Enter key press so the bookmark is added
                    // once, on key up; IME actions arrive with a null event and pass straight
                    // through.
                    if (event != null && event.getAction() != KeyEvent.ACTION_UP) {
                        return true;
                    }

                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    // The page is read when the entry is confirmed, not when the dialog opened.
                    Bookmark bookmark = new Bookmark();
                    bookmark.setPage(pdf.getPage());
                    bookmark.setDesc(input.getText().toString());
                    service.addBookmarks(context, bookmark);

                    Toast.makeText(context, successMessage, Toast.LENGTH_SHORT).show();

                    dialog = null;

                    return true;
                }
            });

            input.setSingleLine();

            if (SystemUtil.needWhiteBackgroundForTheme(context)) {
                input.setBackgroundColor(Color.WHITE);
            }

            // Kept in the field so the Done-key handler can dismiss the dialog; the buttons close
            // it themselves and only clear the field.
            dialog = new AlertDialog.Builder(context).setTitle(title).setView(input)
                    .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Bookmark bookmark = new Bookmark();
                            bookmark.setPage(pdf.getPage());
                            bookmark.setDesc(input.getText().toString());
                            service.addBookmarks(context, bookmark);

                            Toast.makeText(context, successMessage, Toast.LENGTH_SHORT).show();

                            service.dialog = null;
                        }
                    }).setNegativeButton(negativeText, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            service.dialog = null;
                        }
                    }).show();

            // Shows the keyboard after a short delay so the dialog has time to attach the field
            // before the request.
            input.postDelayed(new Runnable() {

                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) context
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 100);
        }
    }

}
