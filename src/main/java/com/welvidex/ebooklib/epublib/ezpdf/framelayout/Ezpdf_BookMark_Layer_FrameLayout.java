/*
 * A full-screen bookmark layer for the PDF viewer. init inflates the layout, wires the back,
 * table-of-contents and bookmark buttons, and attaches an adapter to a list of HashMaps built from
 * the static EzPdfActivity.viewerParam bookmark info, sorted newest first. Each row map holds "id"
 * (page index), "createDate" and "checkbox_mode_for_ui" (NONE, UNCHECK or CHECK), and that mode
 * picks the row icon and what a tap does. The panelOpen flag switches rows between navigating to a
 * page and toggling a check, and the modify button deletes checked rows through the activity.
 * Reloading on visibility works only after init has run.
 */
package com.welvidex.ebooklib.epublib.ezpdf.framelayout;

import adapter.BaseListAdapter;
import adapter.BaseItemView;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvidex.ebooklib.R;
import com.welvidex.ebooklib.epublib.ezpdf.EzPdfActivity;
import com.welvidex.ebooklib.epublib.ezpdf.util.ezPdfViewerParam.BookmarkInfo;

import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class Ezpdf_BookMark_Layer_FrameLayout extends FrameLayout {
	private static String logTag = "Ezpdf_Bookmark_Layer_FrameLayout";
	private static boolean debug = false;
	private EzPdfActivity activity = null;
	private TextView title = null;

	private ListView listView = null;
	private BookmarkAdapter adapter = null;
	/**
	 * Backing list handed to the adapter in init, so every change is made in place and followed by
	 * notifyDataSetChanged; assigning a new list would leave the adapter showing the old one.
	 */
	private List bookmarks = new ArrayList();
	
	private ImageView img_downArrow_list = null;
	private ImageView img_upArrow_list = null;
	private LinearLayout panel = null;
	
	/**
	 * True while the edit panel is shown; row taps then toggle checks instead of opening the page.
	 */
	private boolean panelOpen = false;
	/**
	 * State of the check-all button: decides whether the next press checks every row or unchecks
	 * every row.
	 */
	private boolean listOpen = false;
	
	public Ezpdf_BookMark_Layer_FrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// newest bookmark first
	private static final Comparator dateComparator = new Comparator() {
	    @SuppressWarnings("unchecked")
		private final Collator collator = Collator.getInstance();
	    
	    @SuppressWarnings("unchecked")
		public int compareByDate(HashMap o1, HashMap o2) {
	    	// Defaults to 1 so that a failed comparison, such as a missing createDate, ranks o1
	    	// after o2.
	    	int result = 1;
	    	try {
	    		// Fixed-width "yyyy-MM-dd HH:mm:ss" strings order the same as time, so a greater
	    		// string is later and gets -1, putting it first. An empty string from a failed
	    		// parse is lower than any formatted value, so such rows sort last.
	    		int cmp = o1.get("createDate").toString().compareTo(o2.get("createDate").toString());
	    		if(cmp == 0) {
	    			result = 0;
	    		}else if(cmp > 0) {
    				result = -1;
    			}else {
    				result = 1;
    			}
	    	}catch(Exception e) {	    		
	    	}
			return result;
	    }
	    @SuppressWarnings("unchecked")
		public int compare(Object o1, Object o2) {
	        return compareByDate((HashMap)o1, (HashMap)o2);
	    }
	};
	
	/**
	 * Clears both flags even before init; the view updates run only once init has found the panel
	 * and arrow images.
	 */
	private void resetPanels() {
		panelOpen = false;
		listOpen = false;
		if(panel != null && img_downArrow_list != null && img_upArrow_list != null) {			
			panel.setVisibility(View.GONE);
			img_downArrow_list.setVisibility(View.VISIBLE);
			img_upArrow_list.setVisibility(View.GONE);
		}
	}
	@SuppressWarnings("unchecked")
	private void loadBookmarks() {
		try {
			if(EzPdfActivity.viewerParam != null && EzPdfActivity.viewerParam.contentInfo != null && EzPdfActivity.viewerParam.contentInfo.arrBookmarkInfo != null) {
				// Empties the list in place so the adapter keeps the same list reference.
				bookmarks.removeAll(bookmarks);
				for(int i=0; i<EzPdfActivity.viewerParam.contentInfo.arrBookmarkInfo.size(); i++) {
					BookmarkInfo info = (BookmarkInfo)EzPdfActivity.viewerParam.contentInfo.arrBookmarkInfo.get(i);
					HashMap item = new HashMap();
					item.put("id", info.pageIndex);
					item.put("checkbox_mode_for_ui", "NONE");
					try {
						// Parsing and reformatting normalises the stored text to the pattern; a
						// value that fails to parse stores "", giving a blank time that sorts
						// last.
						item.put("createDate", (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(info.createDate))));	
					}catch(Exception e) {
						item.put("createDate", "");	
					}
					
					bookmarks.add(item);
				}
				Collections.sort(bookmarks, dateComparator);
				adapter.notifyDataSetChanged();
			}
		}catch(Exception e) {
			e.printStackTrace();
			bookmarks.removeAll(bookmarks);
		}
	}
	@SuppressWarnings("unchecked")
	private void setItemsOne_Checked(int pageID) {
		HashMap item = (HashMap)bookmarks.get(pageID);
		item.put("checkbox_mode_for_ui", "CHECK");
		((BookmarkAdapter)adapter).notifyDataSetChanged();
	}
	@SuppressWarnings("unchecked")
	private void setItemsOne_UnChecked(int pageID) {
		HashMap item = (HashMap)bookmarks.get(pageID);
		item.put("checkbox_mode_for_ui", "UNCHECK");
		((BookmarkAdapter)adapter).notifyDataSetChanged();
	}
	private void removeBookmark2(int pageID) {
		activity.removeBookmark(pageID);
	}
	@SuppressWarnings("unchecked")
	private void checkAllItems() {
		for(int i=0; i<bookmarks.size(); i++) {
			HashMap item = (HashMap)bookmarks.get(i);
			item.put("checkbox_mode_for_ui", "CHECK");
		}		
		((BookmarkAdapter)adapter).notifyDataSetChanged();
	}
	@SuppressWarnings("unchecked")
	private void clearAllChecks() {	
		for(int i=0; i<bookmarks.size(); i++) {
			HashMap item = (HashMap)bookmarks.get(i);
			item.put("checkbox_mode_for_ui", "NONE");
		}		
		((BookmarkAdapter)adapter).notifyDataSetChanged();
	}
	@SuppressWarnings("unchecked")
	private void uncheckAllItems() {
		for(int i=0; i<bookmarks.size(); i++) {
			HashMap item = (HashMap)bookmarks.get(i);
			item.put("checkbox_mode_for_ui", "UNCHECK");
		}
		((BookmarkAdapter)adapter).notifyDataSetChanged();
	}
	@SuppressWarnings("unchecked")
	private void removeCheckedBookmarks() {
		// Walks backwards so that removing index i never shifts rows not yet visited. For example,
		// with three rows and rows 0 and 2 checked, row 2 goes, then row 0, and the former row 1
		// ends at index 0.
		for(int i=bookmarks.size()-1; i>-1; i--) {
			HashMap item = (HashMap)bookmarks.get(i);
			String state = (String)item.get("checkbox_mode_for_ui");
			// The page index is parsed before the state check so that both debug branches can log
			// it.
			int pageID = Integer.parseInt(((HashMap)item).get("id").toString());			
			if(state.equals("CHECK")) {
				// The activity deletes the bookmark by page index, and the local row is dropped
				// straight after, so the list matches without a reload.
				removeBookmark2(pageID);
				if(debug)Log.v("ipr", logTag+", removeBookmark("+pageID+"), "+i);
				bookmarks.remove(i);						
			}else {
				if(debug)Log.v("ipr", logTag+", removeBookmark("+pageID+"), "+i+", "+state);
			}
		}
		// Surviving rows return to UNCHECK; the modify handler then calls clearAllChecks to set
		// them to NONE.
		uncheckAllItems();
		((BookmarkAdapter)adapter).notifyDataSetChanged();
	}
	
	@SuppressWarnings("unchecked")
	private class BookmarkAdapter extends BaseListAdapter {		
		public BookmarkAdapter(Context context, List list, int viewForm) {
			super(context, list, viewForm);			
		}		
		@Override
		public BaseItemView createItemView(Context context, BaseListAdapter adapter, int viewForm, int locationRow) {
			return new BookmarkViewHolder(context, adapter, viewForm, locationRow);
		}
	}
	private class BookmarkViewHolder extends BaseItemView {
		public BookmarkViewHolder(Context context, BaseListAdapter adapter, int viewForm, int locationRow) {
			super(context, adapter, viewForm, locationRow);
		}
		@Override
		@SuppressWarnings({ "unchecked", "static-access" })
		public void bindView(Context context, final int position) {		
			try {
				
				final HashMap item = Ezpdf_BookMark_Layer_FrameLayout.this.adapter.getItem(position);
				final int pageID = Integer.parseInt(item.get("id").toString());
				final String createTime = (String)item.get("createDate");
				final String mode = (String)item.get("checkbox_mode_for_ui");	
				
				LinearLayout layout = (LinearLayout)this.findViewById(R.id.rootLayout);
				TextView lbl_pageID = (TextView)layout.findViewById(R.id.lbl_id_bookmark);
				TextView lbl_createTime = (TextView)layout.findViewById(R.id.lbl_createTime_bookmark);
				ImageView img_none = (ImageView)layout.findViewById(R.id.img_none_bookmark);
				ImageView img_uncheck = (ImageView)layout.findViewById(R.id.img_uncheck_bookmark);
				ImageView img_check = (ImageView)layout.findViewById(R.id.img_check_bookmark);
					
				lbl_pageID.setText("Page : "+ pageID);
				lbl_createTime.setText(createTime);		
				
				img_none.setVisibility(View.GONE);
				img_uncheck.setVisibility(View.GONE);
				img_check.setVisibility(View.GONE);		
				if(mode.equals("CHECK")) {
					img_check.setVisibility(View.VISIBLE);
				}else if(mode.equals("UNCHECK")) {
					img_uncheck.setVisibility(View.VISIBLE);
				}else if(mode.equals("NONE")) {
					img_none.setVisibility(View.VISIBLE);
				}							
				
				// The listener captures the mode at bind time; after a toggle,
				// notifyDataSetChanged rebinds the row, so the next tap sees the new mode.
				layout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// With the panel open, a NONE row ignores taps; with it closed, a tap
						// jumps to the bookmarked page and hides the layer.
						if(panelOpen) {
							if(mode.equals("CHECK")) {
								setItemsOne_UnChecked(position);
							}else if(mode.equals("UNCHECK")) {
								setItemsOne_Checked(position);
							}														
						}else {			
							activity.goToPage(pageID);
							Ezpdf_BookMark_Layer_FrameLayout.this.hide();
						}
					}
				});				
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		try {
			if(panel != null) {
				if(img_downArrow_list != null && img_upArrow_list != null) {
					if(visibility == View.VISIBLE) {
						resetPanels();
						loadBookmarks();
					}
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}	
	public void init(EzPdfActivity activity) {
		this.activity = activity;
		LayoutInflater inflater = LayoutInflater.from(this.activity);
		View view = inflater.inflate(R.layout.epub_bookmark_layoout, null);
		// Sizes the inflated content to the activity's screen width and height fields.
		addView(view, new LayoutParams(this.activity.screenWidth, this.activity.screenHeight));
		
		//back
		RelativeLayout layout = (RelativeLayout)this.findViewById(R.id.btn_back);		
		layout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				// Acts on the press rather than the release, and returns false so the event stays
				// unconsumed.
				if(e.getAction() == MotionEvent.ACTION_DOWN) {
					activity.onBackPressed();
				}
				return false;
			}
		});
		
		//title
		title = (TextView)this.findViewById(R.id.lbl_book_title);	
		
		//toc
		RelativeLayout btnToc = (RelativeLayout)this.findViewById(R.id.btn_epub_title);
		btnToc.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				if(e.getAction() == MotionEvent.ACTION_DOWN) {	
					
					// Hides this layer before asking the activity to show the table of contents,
					// so that only the contents view remains.
					Ezpdf_BookMark_Layer_FrameLayout.this.setVisibility(View.INVISIBLE);
					activity.showToc();
				}
				return false;
			}
		});	
		// With no outline there is nothing to show, so the table-of-contents button is removed.
		if(activity.getOutlineItems() == null) {
			btnToc.setVisibility(View.GONE);
		}
		//bookmark
		RelativeLayout btnBookmark = (RelativeLayout)this.findViewById(R.id.btn_bookmark);
		btnBookmark.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				if(e.getAction() == MotionEvent.ACTION_DOWN) {	
					Ezpdf_BookMark_Layer_FrameLayout.this.setVisibility(View.INVISIBLE);
					activity.showBookmarkLayer();
				}
				return false;
			}
		});	
		
		//listView
		listView = (ListView)findViewById(R.id.list);
		listView.setVisibility(View.VISIBLE);
		
		adapter = new BookmarkAdapter(getContext(), bookmarks, R.layout.epub_bookmark_listitem);
		listView.setAdapter(adapter);		
		// The adapter must be set before this call, because loadBookmarks notifies it.
		loadBookmarks();
		
		//menu		
		panel = (LinearLayout)findViewById(R.id.layout_panelDetail);
		panel.setVisibility(View.GONE);		
		RelativeLayout layout_btnPanel = (RelativeLayout)findViewById(R.id.btn_panel);
		
			layout_btnPanel.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// Closing returns every row to NONE and hides the panel. Opening sets every
					// row to UNCHECK so each row shows an empty box ready to be ticked.
					if(panelOpen) {
						panelOpen = false;
						clearAllChecks();										
						resetPanels();
					}else {
						panelOpen =true;
						uncheckAllItems();							
						panel.setVisibility(View.VISIBLE);		
					}
				}
			});	
		
			RelativeLayout layout_btnList = (RelativeLayout)findViewById(R.id.btn_panel_checkAll);
			img_downArrow_list = (ImageView)findViewById(R.id.img_uncheck_bookmark);
			img_upArrow_list = (ImageView)findViewById(R.id.img_check_bookmark);	
			
			img_downArrow_list.setVisibility(View.VISIBLE);
			img_upArrow_list.setVisibility(View.GONE);
			layout_btnList.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// Toggles between checking every row and unchecking every row, and swaps which
					// arrow image is visible.
					if(listOpen) {
						listOpen = false;	
						uncheckAllItems();				
						img_downArrow_list.setVisibility(View.VISIBLE);
						img_upArrow_list.setVisibility(View.GONE);	
					}else {
						listOpen = true;
						checkAllItems();							
						img_downArrow_list.setVisibility(View.GONE);
						img_upArrow_list.setVisibility(View.VISIBLE);	
					}
				}
			});
			
			RelativeLayout layout_btnModify = (RelativeLayout)findViewById(R.id.btn_panel_modify);
			layout_btnModify.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// Deletes the checked rows first, then closes the panel: clearAllChecks sets
					// the rows to NONE and resetPanels hides the panel and resets listOpen.
					removeCheckedBookmarks();
					panelOpen = false;
					clearAllChecks();										
					resetPanels();
				}
			});	
			
			RelativeLayout layout_btnleft = (RelativeLayout)findViewById(R.id.btn_panel_checkleft);
			layout_btnleft.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {			
					// Cancel path: closes the panel without deleting anything.
					uncheckAllItems();
					panelOpen = false;
					clearAllChecks();										
					resetPanels();
				}
			});	
			
		resetPanels();
	}
	public void setTitle(String title) {
		if(this.title != null) {
			this.title.setText(title);	
		}		
	}
	public void hide() {
		// INVISIBLE rather than GONE keeps the layer's layout space, and onVisibilityChanged
		// reloads the list when it is shown again.
		this.setVisibility(View.INVISIBLE);
	}
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		return true;
	}
}
