/*
 * Shows the bookmarks saved for one EPUB container and lets the user either jump to one or delete
 * a selection. onCreate finds the container through the "container_id" extra and ContainerHolder,
 * then builds one HashMap row per stored Bookmark for the list adapter. Each row's
 * "checkbox_mode_for_ui" value drives the check icons: "NONE" outside edit mode, and "UNCHECK" or
 * "CHECK" inside it. Deleting removes entries from BookmarkDatabase by their stored index. Tapping
 * a row outside edit mode returns an intent to EpubWebViewActivity with an open-page request built
 * from the bookmark's idref and CFI.
 */
package com.welvidex.ebooklib.epublib.readium.frame;

import bookmark.Bookmark;
import bookmark.BookmarkDatabase;
import reader.OpenPageRequest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvidex.ebooklib.epublib.readium.EpubWebViewActivity;
import com.welvidex.ebooklib.epublib.util.IprEpubViewerParam;

import container.ContainerHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import adapter.BaseItemView;
import adapter.BaseListAdapter;

import org.json.JSONException;
import org.readium.sdk.android.Container;

public class BookmarksActivity extends Activity {
    private RelativeLayout closeButton;
    private RelativeLayout editButton;
    private TextView titleView;
    private boolean editMode = false;
    /**
     * Rows shown by the adapter, each a HashMap with keys id, title, checkbox_mode_for_ui, text,
     * idref and cfi. The "id" is the bookmark's index in the stored list at load time.
     */
    private List bookmarkItems = new ArrayList();
    private BookmarkListAdapter adapter = null;
    private LinearLayout editPanel = null;
    private ImageView checkAllOffIcon = null;
    private ImageView checkAllOnIcon = null;
    /**
     * Tracks the check-all toggle so the same button alternates between checking and unchecking
     * every row; resetEditMode clears it on leaving edit mode.
     */
    private boolean allChecked = false;
    private IprEpubViewerParam viewerParam;
    private Context context;
    private long containerId;
    private org.readium.sdk.android.Package pkg;
    private Container container;
    private RelativeLayout checkAllButton;

    private void checkItemAt(int position) {
        ((HashMap) this.bookmarkItems.get(position)).put("checkbox_mode_for_ui", "CHECK");
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Fetches the stored list again on each call, removes one entry by index and saves the whole
     * list back under the container's name. The position must therefore match the current stored
     * order.
     */
    private void removeBookmark(int position) {
        List bookmarkList = BookmarkDatabase.getInstance().getBookmarks(this.container.getName());
        bookmarkList.remove(position);
        BookmarkDatabase.getInstance().saveBookmarks(this.container.getName(), bookmarkList);
        this.adapter.notifyDataSetChanged();
    }

    private void resetEditMode() {
        this.editMode = false;
        this.allChecked = false;
        if (this.editPanel != null && this.checkAllOffIcon != null && this.checkAllOnIcon != null) {
            // 8 is View.GONE and 0 is View.VISIBLE: the edit panel is hidden and the check-all
            // button goes back to its unchecked icon.
            this.editPanel.setVisibility(8);
            this.checkAllOffIcon.setVisibility(0);
            this.checkAllOnIcon.setVisibility(8);
        }
    }

    private void uncheckItemAt(int position) {
        ((HashMap) this.bookmarkItems.get(position)).put("checkbox_mode_for_ui", "UNCHECK");
        this.adapter.notifyDataSetChanged();
    }

    private void checkAllItems() {
        for (int i = 0; i < this.bookmarkItems.size(); i++) {
            ((HashMap) this.bookmarkItems.get(i)).put("checkbox_mode_for_ui", "CHECK");
        }
        this.adapter.notifyDataSetChanged();
    }

    private void resetCheckStates() {
        for (int i = 0; i < this.bookmarkItems.size(); i++) {
            ((HashMap) this.bookmarkItems.get(i)).put("checkbox_mode_for_ui", "NONE");
        }
        this.adapter.notifyDataSetChanged();
    }

    private void uncheckAllItems() {
        for (int i = 0; i < this.bookmarkItems.size(); i++) {
            ((HashMap) this.bookmarkItems.get(i)).put("checkbox_mode_for_ui", "UNCHECK");
        }
        this.adapter.notifyDataSetChanged();
    }

    // Walks backwards so stored indices stay valid while removing.
    private void deleteCheckedItems() {
        // With stored bookmarks 0 to 4 and rows 1 and 3 checked, index 3 is removed first and then
        // index 1. Going forward instead, removing 1 would shift the old 3 down to 2, and the
        // wrong bookmark would be deleted.
        for (int i = this.bookmarkItems.size() - 1; i > -1; i--) {
            HashMap map = (HashMap) this.bookmarkItems.get(i);
            String str = (String) map.get("checkbox_mode_for_ui");
            String str2 = (String) map.get("title");
            // "id" is stored as an Integer, so it is read back through toString and parsed rather
            // than cast.
            int parseInt = Integer.parseInt(map.get("id").toString());
            if (str.equals("CHECK")) {
                removeBookmark(parseInt);
                this.bookmarkItems.remove(i);
            }
        }
        // Checked rows are gone by now, so this only resets the survivors to "UNCHECK". Callers
        // may then overwrite that state with "NONE".
        uncheckAllItems();
        this.adapter.notifyDataSetChanged();
    }

    private void bindClickListeners() {
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BookmarksActivity.this.finish();
            }
        });
        // Entering edit mode marks every row "UNCHECK" so empty boxes appear. Leaving it sets them
        // back to "NONE" and hides the panel.
        this.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (editMode) {
                    editMode = false;
                    resetCheckStates();
                    resetEditMode();
                } else {
                    editMode = true;
                    uncheckAllItems();
                    editPanel.setVisibility(0);
                }
            }
        });
    }

    private void loadBookmarks() {
        try {
            List bookmarkList = BookmarkDatabase.getInstance().getBookmarks(this.container.getName());
            // Clears the list in place instead of assigning a new one, so the same list object
            // given to the adapter in onCreate is the one refilled.
            this.bookmarkItems.removeAll(this.bookmarkItems);
            for (int i = 0; i < bookmarkList.size(); i++) {
                HashMap hashMap = new HashMap();
                hashMap.put("id", Integer.valueOf(i));
                hashMap.put("title", ((Bookmark) bookmarkList.get(i)).getTitle());
                hashMap.put("checkbox_mode_for_ui", "NONE");
                // Display line joining idref and CFI, e.g. idref "ch01" and CFI "/4/2" give "ch01
                // : /4/2".
                hashMap.put("text", ((Bookmark) bookmarkList.get(i)).getIdref() + " : " + ((Bookmark) bookmarkList.get(i)).getCfi());
                hashMap.put("idref", ((Bookmark) bookmarkList.get(i)).getIdref());
                hashMap.put("cfi", ((Bookmark) bookmarkList.get(i)).getCfi());
                this.bookmarkItems.add(hashMap);
            }
            this.adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
            this.bookmarkItems.removeAll(this.bookmarkItems);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmarks);
        Intent intent = getIntent();
        this.viewerParam = (IprEpubViewerParam) intent.getSerializableExtra("CONTENT_INFO");
        this.context = this;
        this.closeButton = (RelativeLayout) findViewById(R.id.bm_close_button);
        this.editButton = (RelativeLayout) findViewById(R.id.bm_edit_button);
        this.titleView = (TextView) findViewById(R.id.bm_title);
        this.editPanel = (LinearLayout) findViewById(R.id.bm_edit_panel);
        // Edit controls start hidden and the check-all icon starts in its off state, matching
        // editMode and allChecked being false.
        this.editPanel.setVisibility(8);
        this.checkAllButton = (RelativeLayout) findViewById(R.id.bm_check_all_button);
        this.checkAllOffIcon = (ImageView) findViewById(R.id.bm_check_all_off);
        this.checkAllOnIcon = (ImageView) findViewById(R.id.bm_check_all_on);
        this.checkAllOffIcon.setVisibility(0);
        this.checkAllOnIcon.setVisibility(8);
        this.checkAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (allChecked) {
                    allChecked = false;
                    uncheckAllItems();
                    checkAllOffIcon.setVisibility(0);
                    checkAllOnIcon.setVisibility(8);
                } else {
                    allChecked = true;
                    checkAllItems();
                    checkAllOffIcon.setVisibility(8);
                    checkAllOnIcon.setVisibility(0);
                }
            }
        });
        ((RelativeLayout) findViewById(R.id.bm_delete_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletes first while rows still hold "CHECK", then leaves edit mode with every
                // remaining row back at "NONE".
                deleteCheckedItems();
                editMode = false;
                resetCheckStates();
                resetEditMode();
            }
        });
        ((RelativeLayout) findViewById(R.id.bm_cancel_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The rows end at "NONE" because resetCheckStates runs after this call.
                uncheckAllItems();
                editMode = false;
                resetCheckStates();
                resetEditMode();
            }
        });
        Bundle extras = intent.getExtras();
        // Without extras, container and pkg stay null and the title is left unset. loadBookmarks
        // then fails inside its try block and shows an empty list.
        if (extras != null) {
            this.containerId = extras.getLong("container_id");
            this.container = ContainerHolder.getInstance().get(this.containerId);
            this.pkg = this.container.getDefaultPackage();
            this.titleView.setText(this.pkg.getFullTitle());
        }
        ListView listView = (ListView) findViewById(R.id.bm_list);
        // The adapter must exist before loadBookmarks runs, because loadBookmarks calls
        // notifyDataSetChanged on it.
        this.adapter = new BookmarkListAdapter(this, this.bookmarkItems, R.layout.bookmarks_row);
        listView.setAdapter(this.adapter);
        loadBookmarks();
        bindClickListeners();
    }

    /**
     * Inner class so each row can read the activity's adapter, editMode, containerId and
     * viewerParam when binding and when clicked.
     */
    private class BookmarkItemView extends BaseItemView {
        public BookmarkItemView(Context context, BaseListAdapter itemAdapter, int itemViewResource, int parent_position) {
            super(context, itemAdapter, itemViewResource, parent_position);
        }

        @Override
        public void bindView(Context context, final int position) {
            try {
                final HashMap bookmark = adapter.getItem(position);
                String str = (String) bookmark.get("title");
                String str2 = (String) bookmark.get("text");
                // Read once at bind time; the click listener below decides its toggle from this
                // captured value.
                final String str3 = (String) bookmark.get("checkbox_mode_for_ui");
                LinearLayout linearLayout = (LinearLayout) findViewById(R.id.bm_item);
                TextView textView = (TextView) linearLayout.findViewById(R.id.bm_item_title);
                TextView textView2 = (TextView) linearLayout.findViewById(R.id.bm_item_text);
                ImageView imageView = (ImageView) linearLayout.findViewById(R.id.bm_item_check_none);
                ImageView imageView2 = (ImageView) linearLayout.findViewById(R.id.bm_item_unchecked);
                ImageView imageView3 = (ImageView) linearLayout.findViewById(R.id.bm_item_checked);
                textView.setText("제목 : " + str);
                textView2.setText(str2);
                // All three icons are hidden first so exactly one is made visible for a known
                // state. An unknown state leaves none of them visible.
                imageView.setVisibility(8);
                imageView2.setVisibility(8);
                imageView3.setVisibility(8);
                if (str3.equals("CHECK")) {
                    imageView3.setVisibility(0);
                } else if (str3.equals("UNCHECK")) {
                    imageView2.setVisibility(0);
                } else if (str3.equals("NONE")) {
                    imageView.setVisibility(0);
                }
                linearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // In edit mode a tap flips between "CHECK" and "UNCHECK". A row still at
                        // "NONE" is left as it is.
                        if (editMode) {
                            // Toggle the item's check state.
                            if (str3.equals("CHECK")) {
                                uncheckItemAt(position);
                            } else if (str3.equals("UNCHECK")) {
                                checkItemAt(position);
                            }
                        } else {
                            // Return the selected location to the viewer.
                            Intent intent = new Intent(BookmarksActivity.this.context, EpubWebViewActivity.class);
                            // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK.
                            intent.setFlags(268435456);
                            intent.putExtra("container_id", containerId);
                            intent.putExtra("CONTENT_INFO", viewerParam);
                            // The idref and CFI saved in the row become an OpenPageRequest. Its
                            // JSON travels as the "openPageRequestData" string extra.
                            OpenPageRequest request = OpenPageRequest.fromIdrefAndCfi(bookmark.get("idref").toString(), bookmark.get("cfi").toString());
                            try {
                                intent.putExtra("openPageRequestData", request.toJSON().toString());
                            } catch (JSONException e) {
                                // If JSON conversion fails, the result is still returned, only
                                // without the page request extra.
                                Log.e("BookmarksActivity", "" + e.getMessage(), e);
                            }
                            Log.e("bookmark", "setresult");
                            // -1 is Activity.RESULT_OK. The intent goes back to whichever activity
                            // started this one for a result, and the bookmarks screen closes.
                            BookmarksActivity.this.setResult(-1, intent);
                            BookmarksActivity.this.finish();
                        }
                    }
                });
            } catch (Exception e) {
                // Any failure while binding a row is printed and the row keeps whatever its views
                // already showed.
                e.printStackTrace();
            }
        }
    }

    private class BookmarkListAdapter extends BaseListAdapter {
        public BookmarkListAdapter(Context context, List list, int item_layer_id) {
            super(context, list, item_layer_id);
        }

        @Override
        public BaseItemView createItemView(Context context, BaseListAdapter itemAdapter, int itemViewResource, int parent_position) {
            // Every row of this list is rendered by BookmarkItemView.
            return new BookmarkItemView(context, itemAdapter, itemViewResource, parent_position);
        }
    }
}
