/*
 * Shows a PDF's outline as a table-of-contents overlay, with a title bar and two tabs, and jumps
 * to a page when an entry is tapped. initialize must run first: it inflates the layout, wires the
 * touch handlers and builds the adapter over the shared items list, then fills that list from the
 * PDF view's outline. loadOutline flattens the outline into maps holding destination page, title
 * and depth. It runs again on every visibility change but only fills the list while it is empty.
 * TocItem binds each row, indenting child entries, and on click asks the activity to go to the
 * stored page before hiding the layer.
 */
package com.welvidex.ebooklib.epublib.ezpdf.framelayout;

import adapter.BaseListAdapter;
import adapter.BaseItemView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvidex.ebooklib.epublib.R;
import com.welvidex.ebooklib.epublib.ezpdf.EzPdfActivity;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import udk.android.reader.view.pdf.PDFView;

public class Ezpdf_Toc_Layer_FrameLayout
        extends FrameLayout {
    private EzPdfActivity activity = null;
    private TextView titleView = null;
    private ListView tocList = null;
    /**
     * Flattened outline rows, each a HashMap with "id" (destination page), "title" and "depth" (0
     * or 1). The adapter is built over this same list instance, so rows added here appear after a
     * notify.
     */
    private List items = new ArrayList();
    private TocAdapter adapter = null;
    /**
     * Orders maps by their integer "PlayOrder" value. It returns -1 when the first is less than or
     * equal to the second and 1 otherwise, so it never returns 0: 3 vs 5 gives -1, 5 vs 3 gives 1,
     * and 4 vs 4 gives -1. A missing key or unparsable number is caught and yields 1.
     */
    private static final Comparator playOrderComparator = new Comparator() {
        private final Collator collator = Collator.getInstance();

        public int comparePlayOrder(HashMap paramAnonymousHashMap1, HashMap paramAnonymousHashMap2) {
            int result = 1;
            try {
                if (Integer.parseInt(paramAnonymousHashMap1.get("PlayOrder").toString()) <= Integer.parseInt(paramAnonymousHashMap2.get("PlayOrder").toString())) {
                    result = -1;
                }
            } catch (Exception ex) {
            }
            return result;
        }

        public int compare(Object paramAnonymousObject1, Object paramAnonymousObject2) {
            return comparePlayOrder((HashMap)paramAnonymousObject1, (HashMap)paramAnonymousObject2);
        }
    };
    private PDFView pdfView;

    public Ezpdf_Toc_Layer_FrameLayout(Context paramContext, AttributeSet paramAttributeSet) {
        super(paramContext, paramAttributeSet);
    }


    /**
     * Reads the top-level outline entries as depth 0 rows and, for each entry with children, its
     * direct children as depth 1 rows; grandchildren are not read. Does nothing while pdfView is
     * null, so calls before initialize change nothing.
     */
    private void loadOutline() {
        try {
            List localList1;
            if (this.pdfView != null) {
                List<PDFView.Outline> localList=this.pdfView.outlineGetKidObjects(null);
                // The list is filled only once. Later calls from onVisibilityChanged return here,
                // so rows are never duplicated.
                if (this.items.size() > 0) {
                    return;
                }
                for (int i = 0; i < localList.size(); i++)

                {
                    PDFView.Outline localOutline=(PDFView.Outline) localList.get(i);
                    HashMap<String, Object> localHashMap = new HashMap();
                    localHashMap.put("id", this.pdfView.outlineGetDestPage( localOutline.getId()));
                    localHashMap.put("title", localOutline.getTitle());
                    localHashMap.put("depth", Integer.valueOf(0));
                    this.items.add(localHashMap);
                    if (localOutline.isHasKids()) {
                        localList1 = this.pdfView.outlineGetKidObjects(localOutline);
                        for (int k = 0; k < localList1.size(); k++) {
                            localHashMap = new HashMap();
                            localHashMap.put("id", this.pdfView.outlineGetDestPage(((PDFView.Outline) localList1.get(k)).getId()));
                            localHashMap.put("title", ((PDFView.Outline) localList1.get(k)).getTitle());
                            localHashMap.put("depth", Integer.valueOf(1));
                            this.items.add(localHashMap);
                        }
                    }
                }
                // Notifies when at least one row was collected. initialize creates the
                // adapter before calling this method, so the adapter is set by the time this runs
                // from there.
                if (this.items.size() > 0) {
                    this.adapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure the partly filled list is emptied, so the size check lets the next
            // call rebuild it from scratch.
            this.items.removeAll(this.items);
        }
    }

    /**
     * Static accessors that the inner TocItem uses to reach the layer's activity, adapter and PDF
     * view.
     */
    static EzPdfActivity getActivity(Ezpdf_Toc_Layer_FrameLayout ezpdf_toc_layer_FrameLayout) {
        return ezpdf_toc_layer_FrameLayout.activity;
    }

    static TocAdapter getAdapter(Ezpdf_Toc_Layer_FrameLayout ezpdf_toc_layer_FrameLayout) {
        return ezpdf_toc_layer_FrameLayout.adapter;
    }

    static PDFView getPdfView(Ezpdf_Toc_Layer_FrameLayout ezpdf_toc_layer_FrameLayout) {
        return ezpdf_toc_layer_FrameLayout.pdfView;
    }

    /**
     * Uses INVISIBLE rather than GONE, so the layer keeps its layout space; the tab handlers hide
     * it the same way.
     */
    public void hide() {
        setVisibility(View.INVISIBLE);
    }

    /**
     * Order matters. The layout must be added before any findViewById, and pdfView must be set
     * before loadOutline. The adapter must be created before loadOutline, which notifies it.
     */
    public void initialize(EzPdfActivity paramEzPdfActivity, PDFView paramPdfView) {
        this.activity = paramEzPdfActivity;
        addView(LayoutInflater.from(paramEzPdfActivity).inflate(R.layout.epub_fragment_ezpdf_chapter, null), new FrameLayout.LayoutParams(paramEzPdfActivity.screenWidth, paramEzPdfActivity.screenHeight));
        this.pdfView = paramPdfView;
        ((RelativeLayout) findViewById(R.id.title_layer)).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View paramAnonymousView, MotionEvent paramAnonymousMotionEvent) {
                // Acts on ACTION_DOWN. Returning false means the later events of the same gesture
                // are not delivered to this listener.
                if (paramAnonymousMotionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    paramEzPdfActivity.onBackPressed();
                }
                return false;
            }
        });
        this.titleView = ((TextView) findViewById(R.id.title_txt));
        ((RelativeLayout) findViewById(R.id.toc_tab)).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View paramAnonymousView, MotionEvent paramAnonymousMotionEvent) {
                if (paramAnonymousMotionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    // Hides this layer before asking the activity to show its table of contents.
                    Ezpdf_Toc_Layer_FrameLayout.this.setVisibility(View.INVISIBLE);
                    paramEzPdfActivity.showToc();
                }
                return false;
            }
        });
        ((RelativeLayout) findViewById(R.id.bm_tab)).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View paramAnonymousView, MotionEvent paramAnonymousMotionEvent) {
                if (paramAnonymousMotionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    Ezpdf_Toc_Layer_FrameLayout.this.setVisibility(View.INVISIBLE);
                    paramEzPdfActivity.showBookmarkLayer();
                }
                return false;
            }
        });
        this.tocList = ((ListView) findViewById(R.id.toc_list));
        // Passes the items list itself, so the rows that loadOutline adds feed the list view.
        this.adapter = new TocAdapter(getContext(), this.items, R.layout.ezpdf_single_item_toc);
        this.tocList.setAdapter(this.adapter);
        loadOutline();
    }

    protected void onVisibilityChanged(View paramView, int paramInt) {
        super.onVisibilityChanged(paramView, paramInt);
        // Fires on every show or hide, including hide(). The size check in loadOutline keeps a
        // filled list from being reloaded.
        loadOutline();
    }

    public void setTitle(String paramString) {
        if (this.titleView != null) {
            this.titleView.setText(paramString);
        }
    }

    /**
     * Consumes every touch that reaches the layer itself, so taps on empty areas stop here instead
     * of reaching views beneath the overlay.
     */
    public boolean onTouchEvent(MotionEvent paramMotionEvent) {
        return true;
    }

    private class TocAdapter
            extends BaseListAdapter {
        public TocAdapter(Context paramContext, List paramList, int paramInt) {
            super(paramContext, paramList, paramInt);
        }

        @Override
        public BaseItemView createItemView(Context paramContext, BaseListAdapter paramAdapter, int paramInt1, int paramInt2) {
            return new TocItem(paramContext, paramAdapter, paramInt1, paramInt2);
        }
    }

    private class TocItem
            extends BaseItemView {
        public TocItem(Context paramContext, BaseListAdapter paramAdapter, int paramInt1, int paramInt2) {
            super(paramContext, paramAdapter, paramInt1, paramInt2);
        }

        @Override
        public void bindView(Context paramContext, final int position) {
            final LinearLayout item;
            final TextView text;
            try {
                HashMap localHashMap = (HashMap) ((TocAdapter) Ezpdf_Toc_Layer_FrameLayout.getAdapter(Ezpdf_Toc_Layer_FrameLayout.this)).getItem(position);
                int depth = ((Integer) localHashMap.get("depth")).intValue();
                final int    id    = ((Integer) localHashMap.get("id")).intValue();

                item = (LinearLayout) findViewById(R.id.item);
                text = (TextView) findViewById(R.id.text);
                String str = ((TocAdapter) Ezpdf_Toc_Layer_FrameLayout.getAdapter(Ezpdf_Toc_Layer_FrameLayout.this)).getItem(position).get("title").toString();
                // Depth 0 shows the title as is and depth 1 prefixes three spaces. Other depths
                // set no text, but loadOutline only produces 0 and 1.
                if (depth <= 0) {
                    text.setText(str);
                } else if (depth == 1) {
                    text.setText("   " + str);
                }
                item.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View paramAnonymousView) {
                        try {
                            Ezpdf_Toc_Layer_FrameLayout.getPdfView(Ezpdf_Toc_Layer_FrameLayout.this).outlineGetDestPage(String.valueOf(position));
                            // Jumps to the stored destination page and then hides the layer. For
                            // example, a row built from an outline entry that points at page 12
                            // calls goToPage(12).
                            Ezpdf_Toc_Layer_FrameLayout.getActivity(Ezpdf_Toc_Layer_FrameLayout.this).goToPage(id);
                            Ezpdf_Toc_Layer_FrameLayout.this.hide();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
