/*
 * Shows a full-screen overlay listing the book's table of contents, with each row opening its
 * target page. setup inflates the layout, wires the background, close and bookmark touch handlers,
 * binds an adapter to the shared items list, then calls loadToc. loadToc walks the navigation tree
 * twice in the same depth-first order, so indented titles and flattened elements pair up by index,
 * and fills items once. Later calls, including the one on every visibility change, return early.
 * Tapping a row passes an OpenPageRequest to the activity and hides the layer.
 */
package com.welvidex.ebooklib.epublib.readium.frame;

import reader.OpenPageRequest;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvidex.ebooklib.R;
import com.welvidex.ebooklib.epublib.readium.EpubWebViewActivity;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.readium.sdk.android.components.navigation.NavigationElement;
import org.readium.sdk.android.components.navigation.NavigationPoint;
import org.readium.sdk.android.components.navigation.NavigationTable;

import adapter.BaseItemView;
import adapter.BaseListAdapter;

/**
 * Layer view to display clickable book TOC. Items are loaded from Epub "NavigationTable" item.
 */
public class Toc_Layer_FrameLayout extends FrameLayout {

    private EpubWebViewActivity activity = null;
    private org.readium.sdk.android.Package epubPackage = null;
    private TextView titleView = null;
    private ListView listView = null;
    /**
     * Shared with the adapter, so rows appear once loadToc fills it and notifies. Each map holds
     * id (list position), title (indented text), href and content.
     */
    private List<HashMap> items = new ArrayList<>();

    public Toc_Layer_FrameLayout(Context context, AttributeSet set) {
        super(context, set);
    }


    /**
     * Flatten NavigationElements tree into a flat list (needed to use all sub levels of TOC)
     */
    private List flattenElements(NavigationElement element, List list) {
        // Pre-order: each child is added before its descendants, matching collectTitles so loadToc
        // can pair entries by index. A root with children A (child A1) and B yields [A, A1, B].
        for(NavigationElement child : element.getChildren()) {
            list.add(child);
            list = flattenElements(child, list);
        }

        return list;
    }


    /**
     * Needed to show indented evels of TOC
     */
    private List collectTitles(NavigationElement element, List list, String indent) {
        // Each nesting level adds three spaces, so the tree above gives titles "A", "   A1", "B".
        String childIndent = indent + "   ";

        for(NavigationElement child : element.getChildren()) {
            list.add(indent + child.getTitle());

            list = collectTitles(child, list, childIndent);
        }

        return list;
    }

    /**
     * Load TOC items
     */
    private void loadToc() {
        try {
            if(epubPackage != null) {
                NavigationTable table = epubPackage.getTableOfContents();

                List<String> titles = collectTitles(table, new ArrayList<String>(), "");
                List<NavigationElement> elements = flattenElements(table, new ArrayList<NavigationElement>());

                // The tree is walked before this check, so repeated calls still traverse it but
                // never add rows twice.
                if(items.size() > 0) {
                    return;
                }

                for(int index = 0; index < titles.size(); index++) {
                    // Assumes every flattened element is a NavigationPoint; a ClassCastException
                    // goes to the catch block, which empties the list.
                    NavigationPoint element = (NavigationPoint) elements.get(index);

                    HashMap map = new HashMap();
                    map.put("id", index);
                    map.put("title", titles.get(index));
                    // The same table-level href is stored on every row, while content differs per
                    // row.
                    map.put("href", table.getSourceHref());
                    map.put("content", element.getContent());

                    items.add(map);
                }

                if(items.size() > 0) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Log.e("Toc_Layer_Frame", "pckg null");
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();

            // Clearing the list after a failure lets a later call try a full reload instead of
            // returning early on partial rows.
            items.removeAll(items);
        }
    }

    public void setup(final EpubWebViewActivity parentActivity) {

        activity = parentActivity;

        // Read from a static field on the activity; if it is still null, loadToc only logs and the
        // list stays empty.
        epubPackage = EpubWebViewActivity.publicPackage;

        LayoutInflater inflater = LayoutInflater.from(activity);

        View view = inflater.inflate(R.layout.toc_layer, null);

        // Sizes the inflated layout to the screen helper's dimensions rather than to this view's
        // own bounds.
        FrameLayout.LayoutParams layoutParams = new LayoutParams(activity.screenHelper.getWidth(), activity.screenHelper.getHeight());
        addView(view, layoutParams);

        RelativeLayout body = (RelativeLayout) findViewById(R.id.fullscreen_bg);
        body.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Touching the backdrop acts like the back button; returning false leaves the
                // event unconsumed by this listener.
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    activity.onBackPressed();
                }

                return false;
            }
        });

        RelativeLayout learn_more_bg = (RelativeLayout) findViewById(R.id.learn_more_bg);
        learn_more_bg.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    try {
                        hide();
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                return false;
            }
        });

        RelativeLayout book_mark_bg = (RelativeLayout) findViewById(R.id.book_mark_bg);
        book_mark_bg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.showBookmarks();
            }
        });

        titleView = findViewById(R.id.title);

        listView = findViewById(R.id.learn_more_list);
        // Must exist before loadToc runs, since loadToc calls notifyDataSetChanged on it.
        adapter = new TocAdapter(getContext(), items, R.layout.bookmark_item);
        listView.setAdapter(adapter);

        loadToc();
    }

    // Orders TOC items by "PlayOrder" metadata
    private static final Comparator playOrderComparator = new Comparator() {
        // Unused by the comparison below, which only parses integers.
        private final Collator collator = Collator.getInstance();

        public int comparePlayOrder(HashMap item0, HashMap item1) {
            // Stays 1 when either PlayOrder value is missing or not an integer. For "5" against
            // "3" the result is 1, and for "3" against "5" it is -1.
            int result = 1;

            try {
                int playOrder0 = Integer.parseInt(item0.get("PlayOrder").toString());
                int playOrder1 = Integer.parseInt(item1.get("PlayOrder").toString());

                result = playOrder0 > playOrder1 ? 1 : -1;
            }
            catch (Exception ex) {

            }

            return result;
        }

        @Override
        public int compare(Object a, Object b) {
            return comparePlayOrder((HashMap) a, (HashMap) b);
        }
    };

    /**
     * Hides layer
     */
    public void hide() {
        setVisibility(INVISIBLE);
    }

    /**
     * Load TOC whenever the visibility of the view changes
     */
    @Override
    protected void onVisibilityChanged(View view, int visibility) {
        // Also fires when hide() makes the layer invisible, so loadToc runs on both showing and
        // hiding.
        super.onVisibilityChanged(view, visibility);

        loadToc();
    }


    /**
     * Set page title
     */
    public void setTitle(String title) {
        if(titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Consume touch events
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true keeps touches from reaching the views behind the layer.
        return true;
    }


    private TocAdapter adapter = null;

    private class TocAdapter extends BaseListAdapter {

        public TocAdapter(Context context, List<HashMap> items, int template) {
            super(context, items, template);
        }

        @Override
        public BaseItemView createItemView(Context context, BaseListAdapter adapter, int pos, int template) {
            TocRowHolder row = new TocRowHolder(context, adapter, pos, template);

            return row;
        }
    }

    private class TocRowHolder extends BaseItemView {

        public TocRowHolder(Context context, BaseListAdapter adapter, int pos, int template) {
            super(context, adapter, pos, template);
        }

        @Override
        public void bindView(Context context, int pos) {
            try {
                // Reads the map that loadToc stored at this position.
                final HashMap item = adapter.getItem(pos);

                int pageIndex = (int) item.get("id");

                LinearLayout page = (LinearLayout) findViewById(R.id.bg);

                TextView titleView = (TextView) findViewById(R.id.vocabularywords);
                titleView.setText(item.get("title").toString());

                page.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Builds the request from the row's content and the shared table href;
                            // a missing key throws and is only logged, leaving the layer open.
                            OpenPageRequest bookmark = OpenPageRequest.fromContent(item.get("content").toString(), item.get("href").toString());

                            activity.openPageRequest(bookmark);
                            hide();
                        }
                        catch(Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
