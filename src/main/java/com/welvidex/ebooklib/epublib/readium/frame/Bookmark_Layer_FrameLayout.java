/*
 * Shows an overlay that lists the bookmarks stored for the open EPUB container, and lets the user
 * jump to one or delete several. init must run first: it inflates the layout, finds the views,
 * resolves the container from the activity intent's container_id, builds the adapter over the
 * shared bookmarks list and wires the buttons. setData can later point the layer at another
 * container. Each row is a HashMap whose checkbox_mode_for_ui value (NONE, UNCHECK or CHECK) picks
 * the row's checkbox image, and the edit, select, delete and cancel buttons switch it. Deletions
 * are saved through BookmarkDatabase and the list is then reloaded from it.
 */
package com.welvidex.ebooklib.epublib.readium.frame;

import adapter.BaseItemView;
import adapter.BaseListAdapter;
import bookmark.BookmarkDatabase;
import bookmark.Bookmark;
import container.ContainerHolder;
import reader.OpenPageRequest;

import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvidex.ebooklib.epublib.readium.EpubWebViewActivity;
import com.welvidex.ebooklib.epublib.util.IprEpubViewerParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.readium.sdk.android.Container;

/**
 *  북마크 레이어 클래스.
 */
public class Bookmark_Layer_FrameLayout extends FrameLayout {

    private EpubWebViewActivity activity = null;
    private Container container;

    private TextView titleView;
    private RelativeLayout closeButton;
    private boolean editMode = false; // 수정모드( 삭제버튼, 선택버튼) 를 표시
    private RelativeLayout editButton;
    private RelativeLayout selectButton;
    private RelativeLayout deleteSelectedButton;
    private RelativeLayout clearSelectionButton;
    private org.readium.sdk.android.Package defaultPackage;
    private RelativeLayout tocButton;

    ListView listView;
    /**
     * Rows as HashMaps with keys id, title, text, idref, cfi and checkbox_mode_for_ui; the adapter
     * is built over this same instance, so it is only ever changed in place and followed by
     * notifyDataSetChanged.
     */
    private List bookmarks = new ArrayList();
    private BookmarkAdapter adapter = null;

    private LinearLayout editLayout = null;

    private ImageView selectIconOff = null;
    private ImageView selectIconOn = null;


    /**
     * True while the select button has marked every row CHECK; the next press unchecks them all
     * and flips the icons back.
     */
    private boolean selectMode = false;

    /**
     * Read from the container_id extra, 0 when the extra is absent, and copied into the intent
     * built on a row click.
     */
    private long containerId;

    public Bookmark_Layer_FrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // uncheck all app-managed list `checkbox_mode_for_ui`
    private void uncheckAll() {
        // Shows an empty checkbox on every row; used when entering edit mode and when select-all
        // is turned off.
        int N = bookmarks.size();
        for( int i=0;i< N;i++){
            HashMap item = (HashMap) bookmarks.get(i);
            item.put("checkbox_mode_for_ui", "UNCHECK");
        }
        adapter.notifyDataSetChanged();

    }
    // delete checked bookmark from files
    private void deleteChecked() {
        int N, checkedBMid;
        N = bookmarks.size();
        for (int i=N-1; i>-1;i--){ // iterate backwards so removals don't shift the remaining indices
            HashMap item = (HashMap) bookmarks.get(i);
            // get its app-parm
            String checkMode = (String) item.get("checkbox_mode_for_ui");
            String t = (String) item.get("title");
            // The id is the row's position in the stored list at load time, so it doubles as the
            // index removeBookmark deletes. Example: ids 0 to 3 with 1 and 3 checked removes
            // stored index 3, then 1; going forward, removing 1 would shift old 3 down to 2, and
            // index 3 would then be out of range.
            checkedBMid = Integer.parseInt(item.get("id").toString());
            // Rows in NONE or UNCHECK are left alone, so this only deletes anything while edit
            // mode has given rows checkboxes.
            if (checkMode.equals("CHECK")) {
                // remove 1 from the file-based list
                removeBookmark( checkedBMid);
                // remove 1 from app-managed list
                bookmarks.remove( i);
            }
        }
        uncheckAll();
        adapter.notifyDataSetChanged();
        // Reloading renumbers the ids from 0, so they match the shortened stored list again before
        // any later delete.
        loadBookmarks();
    }

    /**
     * Called from a row click in edit mode to toggle one row; the row is redrawn through
     * notifyDataSetChanged.
     */
    private void setItemsOne_Checked( int position) {
        HashMap item = (HashMap) bookmarks.get( position);
        item.put("checkbox_mode_for_ui", "CHECK");
        adapter.notifyDataSetChanged();
    }

    private void setItemsOne_UnChecked( int position) {
        HashMap item = (HashMap) bookmarks.get( position);
        item.put("checkbox_mode_for_ui", "UNCHECK");
        adapter.notifyDataSetChanged();
    }


    private void setupListeners(){

        /**
         * close button
         */
        closeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                hide();
            }
        });

        /**
         * edit button
         */
        editButton.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {
                // Leaving edit mode sets every row to NONE so the checkboxes disappear, and
                // resetState hides the edit bar. Entering it gives every row an empty checkbox.
                if (editMode) {
                    editMode = false;
                    clearChecks();
                    resetState();
                } else {
                    editMode = true;
                    uncheckAll();
                    editLayout.setVisibility( View.VISIBLE);
                }
            }
        });

        /**
         * select button
         */
        selectButton.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {
                // The icons mirror selectMode: the on icon is shown only while every row is CHECK.
                if (selectMode) {
                    selectMode = false;
                    uncheckAll();
                    selectIconOff.setVisibility( View.VISIBLE);
                    selectIconOn.setVisibility( View.GONE);
                } else {
                    selectMode = true;
                    checkAll();
                    selectIconOff.setVisibility( View.GONE);
                    selectIconOn.setVisibility( View.VISIBLE);
                }
            }
        });

        deleteSelectedButton.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {
                // The order matters: deleteChecked must read the CHECK marks before clearChecks
                // overwrites them with NONE.
                deleteChecked();
                editMode = false;
                clearChecks();
                resetState();
            }
        });

        clearSelectionButton.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {
                // Cancel drops the marks without touching storage, then leaves edit mode the same
                // way the edit toggle does.
                uncheckAll();
                editMode = false;
                clearChecks();
                resetState();
            }
        });

        tocButton.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {
                activity.showToc();
            }
        });

    }

    /**
     * The null check lets this run before init has looked up the views; the flags are reset either
     * way.
     */
    private void resetState() {
        editMode = false;
        selectMode = false;
        if (editLayout != null && selectIconOff != null
                && selectIconOn != null) {
            editLayout.setVisibility( View.GONE);
            selectIconOff.setVisibility( View.VISIBLE);
            selectIconOn.setVisibility( View.GONE);
        }
    }



    private void loadBookmarks(){
        try{
            // With no container, the list and adapter are left exactly as they were.
            if(container != null){

                List<Bookmark> b = BookmarkDatabase.getInstance().getBookmarks(container.getName());
                // Empties the list in place rather than replacing it, because the adapter holds
                // this instance.
                bookmarks.removeAll(bookmarks);

                for(int i=0; i<b.size(); i++){

                    HashMap item = new HashMap();

                    // The position stored here is what deleteChecked later passes to
                    // removeBookmark as the stored-list index.
                    item.put("id", i);
                    item.put("title", b.get(i).getTitle());

                    // app-based parm for select/unselect !
                    item.put("checkbox_mode_for_ui", "NONE");

                    // Subtitle shown under the title, the idref and CFI joined by " : ", for
                    // example "chap01 : /4/2/6".
                    item.put("text", b.get(i).getIdref() + " : "+b.get(i).getCfi());
                    item.put("idref", b.get(i).getIdref());
                    item.put("cfi", b.get(i).getCfi());

                    bookmarks.add(item);
                }
                adapter.notifyDataSetChanged();
            }
        }catch(Exception e){
            // Any failure while reading leaves an empty list on screen instead of stale or
            // half-built rows.
            e.printStackTrace();
            bookmarks.removeAll(bookmarks);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * remove a bookmark from file
     */
    private void removeBookmark(int index){
        // Reads the whole stored list for this container, drops the entry at the given position,
        // and writes the list back. The caller must pass indices from highest to lowest so earlier
        // positions stay valid.
        List<Bookmark> bList = BookmarkDatabase.getInstance().getBookmarks(container.getName());
        bList.remove( index);
        BookmarkDatabase.getInstance().saveBookmarks(container.getName(), bList);
        adapter.notifyDataSetChanged();
    }


    /**
     * Marks every row for deletion at once; backs the select button.
     */
    private void checkAll() {
        for (int i = 0; i < bookmarks.size(); i++) {
            HashMap item = (HashMap) bookmarks.get(i);
            item.put("checkbox_mode_for_ui", "CHECK");
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * NONE hides all three checkbox images in bindView, which is how rows look outside edit mode.
     */
    private void clearChecks() {
        for (int i = 0; i < bookmarks.size(); i++) {
            HashMap item = (HashMap) bookmarks.get(i);
            item.put("checkbox_mode_for_ui", "NONE");
        }
        adapter.notifyDataSetChanged();
    }

    public void init(EpubWebViewActivity a){
        activity = a;
        View view = LayoutInflater.from(activity).inflate(R.layout.bookmark_layer, null);

        // The inflated layer is sized to the activity's screen dimensions taken from screenHelper.
        addView(view, new FrameLayout.LayoutParams(activity.screenHelper.getWidth(), activity.screenHelper.getHeight()));

        closeButton = (RelativeLayout)findViewById(R.id.bookmarkCloseButton);
        editButton = (RelativeLayout)findViewById(R.id.bookmarkEditButton);
        titleView = (TextView)findViewById(R.id.bookmarkTitle);

        editLayout = (LinearLayout)findViewById(R.id.editBookmarkMode);
        // The layer starts outside edit mode with select-all off, matching the false values of
        // editMode and selectMode.
        editLayout.setVisibility( View.GONE);

        selectButton = (RelativeLayout)findViewById(R.id.bookmarkSelectButton);

        selectIconOff = (ImageView)findViewById(R.id.select_off);
        selectIconOn = (ImageView)findViewById(R.id.select_on);
        selectIconOff.setVisibility( View.VISIBLE);
        selectIconOn.setVisibility( View.GONE);

        deleteSelectedButton = (RelativeLayout)findViewById(R.id.bookmarkDeleteButton);

        clearSelectionButton = (RelativeLayout)findViewById(R.id.bookmarkCancelButton);

        tocButton = (RelativeLayout)findViewById(R.id.tocBookmarkButton);

        Intent intent = activity.getIntent();
        BaseBundle extras = intent.getExtras();
        if (extras != null) {
            // If no container is registered under this id, the title stays unset and loadBookmarks
            // shows nothing.
            containerId = extras.getLong("container_id", 0);
            container = ContainerHolder.getInstance().get(containerId);
            if(container != null){
                defaultPackage = container.getDefaultPackage();

                titleView.setText(defaultPackage.getFullTitle());
            }

        }

        listView = (ListView)this.findViewById(R.id.bookmarkList);

        // Each row is drawn by BookmarkItemView through this adapter, which reads rows from the
        // shared bookmarks list.
        adapter = new BookmarkAdapter(a, bookmarks, R.layout.drawer_item_text_with_badge);
        listView.setAdapter(adapter);

        // loadBookmarks needs the adapter created above, since it calls notifyDataSetChanged on
        // it.
        loadBookmarks();
        setupListeners();
    }


    public void setData(Intent data){
        // Needs init to have run first, because the title view and adapter it uses are set there.
        BaseBundle extras = data.getExtras();
        if (extras != null) {
            containerId = extras.getLong("container_id", 0);
            container = ContainerHolder.getInstance().get(containerId);
            if(container != null){
                defaultPackage = container.getDefaultPackage();

                titleView.setText(defaultPackage.getFullTitle());
            }

        }

        // If the new id resolves to no container, the previous container and its rows stay in
        // place.
        loadBookmarks();
    }

    public void hide(){
        // INVISIBLE hides the layer but keeps its place in the layout; nothing here makes it
        // visible again.
        this.setVisibility(View.INVISIBLE);
    }

    /**
     * Bookmark list item view.
     */
    private class BookmarkItemView extends BaseItemView{

        public BookmarkItemView(Context context, BaseListAdapter adapter, int position, int imageResourceId) {
            super(context, adapter, position, imageResourceId);
        }

        @Override
        public void bindView(final Context context, final int position) {
            try{
                // Reads the row's fields from the shared list, sets the two texts, shows the
                // checkbox image for the row's mode, and attaches the click handler.
                final HashMap item = (HashMap) Bookmark_Layer_FrameLayout.this.adapter.getItem(position);
                final String title = (String)item.get("title");
                final String text = (String)item.get("text");
                final String checkboxMode = (String)item.get("checkbox_mode_for_ui");

                LinearLayout view = (LinearLayout)findViewById(R.id.bookmarkItem);

                TextView t = (TextView)view.findViewById(R.id.bookmarkItemTitle);
                TextView v = (TextView)view.findViewById(R.id.bookmarkItemText);
                ImageView v0 = (ImageView)view.findViewById(R.id.bookmarkCheckboxNone);
                ImageView v1 = (ImageView)view.findViewById(R.id.bookmarkCheckboxUnCheckedOn);
                ImageView v2 = (ImageView)view.findViewById(R.id.bookmarkCheckboxCheckedOn);

                t.setText("제목 : " + title);
                v.setText(text);

                // determine BookMark_checkbox state, from checkboxMode var.

                // hide all three checkbox images first
                v0.setVisibility( View.GONE);
                v1.setVisibility( View.GONE);
                v2.setVisibility( View.GONE);

                // CHECK shows the ticked box, UNCHECK the empty box, and NONE the no-checkbox
                // image.
                if ( checkboxMode.equals( "CHECK") ) {
                    v2.setVisibility( View.VISIBLE);
                } else
                if ( checkboxMode.equals( "UNCHECK") ) {
                    v1.setVisibility( View.VISIBLE);
                } else
                if ( checkboxMode.equals( "NONE") ) {
                    v0.setVisibility( View.VISIBLE);
                }

                //item click
                view.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Tests the mode captured when this row was bound. A NONE row does nothing
                        // in edit mode, so only rows that show a checkbox can toggle.
                        if (editMode) {
                            // process checkbox click here
                            if (checkboxMode.equals( "CHECK") )
                                setItemsOne_UnChecked( position);
                            else if (checkboxMode.equals( "UNCHECK") ) {
                                setItemsOne_Checked( position);
                            }
                        } else {
                            Intent intent = new Intent(getContext(), EpubWebViewActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("container_id", containerId);
                            intent.putExtra("CONTENT_INFO", viewerParam);

                            // The stored idref and CFI become a page request, which is handed to
                            // the activity as a JSON string.
                            OpenPageRequest b = OpenPageRequest.fromIdrefAndCfi((String) item.get("idref").toString(), (String) item.get("cfi").toString());

                            try {
                                // The layer is hidden only after the request is serialized; on a
                                // JSONException it stays open.
                                activity.openPageFromRequestData(b.toJSON().toString());
                                hide();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    private class BookmarkAdapter extends BaseListAdapter{

        public BookmarkAdapter(Context context, List adapterItemList,
                               int layoutResourceId) {
            super(context, adapterItemList, layoutResourceId);
        }

        @Override
        public BaseItemView createItemView(Context context, BaseListAdapter adapter, int count,
                                        int imageResourceId) {
            // Gives each row a BookmarkItemView, whose bindView fills it from the row at that
            // position.
            return new BookmarkItemView(context, adapter, count, imageResourceId);
        }

    }

    private IprEpubViewerParam viewerParam;

}
