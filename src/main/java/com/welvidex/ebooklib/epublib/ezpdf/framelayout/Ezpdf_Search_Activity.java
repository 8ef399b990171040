/*
 * Search screen run over the PDFView that EzPdfActivity exposes statically: it registers itself as
 * a listener on that view's TextSearchService, starts searches from the text field, and lists
 * matching pages. Search callbacks only post a refresh to the PDFView's thread, while the adapter
 * reads the page count and page numbers straight from the service on each redraw. Tapping a result
 * returns its page in the "PageNum" extra with RESULT_OK; back or closeSearch returns
 * RESULT_CANCELED. Each exit path removes the listener before or as the activity ends.
 */
package com.welvidex.ebooklib.epublib.ezpdf.framelayout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvidex.ebooklib.epublib.ezpdf.EzPdfActivity;

import udk.android.reader.pdf.TextSearchEvent;
import udk.android.reader.pdf.TextSearchListener;
import udk.android.reader.pdf.TextSearchService;
import udk.android.reader.view.pdf.PDFView;

public class Ezpdf_Search_Activity extends Activity implements View.OnClickListener, TextSearchListener {

    
    private PDFView pdfView;
    private TextSearchService searchService;
	private static SearchResultAdapter searchResultAdapter;
    
    private Context context;
    private RelativeLayout backButton;
    private RelativeLayout searchLayout;
    private EditText queryInput;
    private ListView resultList;

    /**
     * Unregisters from the shared search service before finishing so later search events no longer
     * reach this activity.
     */
    private void closeSearch() {
    	
    	searchService.removeListener(this);
    	setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The default back handling already finishes the activity. The branch decides only whether
        // a running search is disposed first; the listener is removed either way.
        super.onBackPressed();
        
        if(searchService.isSearchingNow()){
        	searchService.disposeSearch();
        	searchService.removeListener(this);
        } else {
        	closeSearch();
        }
    }

    @Override
    public void onClick(View view) {
        // Both the back button and the search row route through this one handler, told apart by
        // view id.
        if (view.getId() == R.id.rl_back) {
            onBackPressed();

        } else if (view.getId() == R.id.rl_search) {
            String query = queryInput.getText().toString();
            // An empty query is ignored, so no search starts and the list keeps its current
            // content.
            if (query.length() > 0) {
            	searchService.startSearch(query, false, false, 0);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        
        setContentView(R.layout.a_activity_pdfview_search_layer);
        
        pdfView = EzPdfActivity.getActivePdfView();
        
        // Without an active PDFView there is nothing to search, so the activity closes before any
        // listener or view is set up.
        if(pdfView == null){
        	Log.e("SearchPop", "pdfview null");
        	finish();
        	return;
        }

        context = this;
    	searchService = pdfView.getTextSearchService();
        searchService.addListener(this);

        backButton = (RelativeLayout)findViewById(R.id.rl_back);
        searchLayout = (RelativeLayout)findViewById(R.id.rl_search);
        queryInput = (EditText)findViewById(R.id.et_search);
        queryInput.setOnKeyListener(new View.OnKeyListener(){
            public boolean onKey(View view, int keyCode, KeyEvent event){
              // Enter on key-up runs the same path as tapping the search row, then hides the soft
              // keyboard; returning false for other keys leaves normal typing to the EditText.
              if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)){
                 searchLayout.callOnClick();
                 InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                 imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                 return true;
              } else {
                 return false;
              }
            }
         });
        resultList = (ListView)findViewById(R.id.lv_result_list);
   
        backButton.setOnClickListener(this);
        searchLayout.setOnClickListener(this);
        
        // Held in a static field, so the adapter last created by onCreate is the one the search
        // callbacks refresh.
        searchResultAdapter = new SearchResultAdapter(context, R.layout.a_item_pdfview_search);
    	resultList.setAdapter(searchResultAdapter);
    }

    /** Listen Event of Search
     */
    public void onTextSearchDisposed(TextSearchEvent event) {
    	
    	try {
    		
			// Search callbacks are posted through pdfView so the adapter refresh runs on that
			// view's thread.
			pdfView.post(new Runnable() {
				
				@Override
				public void run() {
					searchResultAdapter.notifyDataSetChanged();					
				}
			});
		} catch (Exception e) {
			
			e.printStackTrace();
		}
    }

    public void onTextSearchFinished(final TextSearchEvent event) {
    	
    	try {
			
			pdfView.post(new Runnable() {
				
				@Override
				public void run() {
					
					// Shows the total match count from the event, then refreshes the list with the
					// final result pages.
					Toast.makeText(context, event.searchedCountTotal + "개의 단어가 검색되었습니다.", Toast.LENGTH_SHORT).show();					
					searchResultAdapter.notifyDataSetChanged();					
				}
			});
		} catch (Exception e) {
			
			e.printStackTrace();
		}
    }

    public void onTextSearchStarted(final TextSearchEvent event) {
    	
    	try {
			
			pdfView.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, "검색 시작", Toast.LENGTH_SHORT).show();				
					searchResultAdapter.notifyDataSetChanged();					
				}
			});
		} catch (Exception e) {
			
			e.printStackTrace();
		}
    }

    /**
     * Fires per page with hits, so the list grows while the search is still running.
     */
    public void onTextSearchedInPage(TextSearchEvent event) {
    	
    	try {
			
			pdfView.post(new Runnable() {
				
				@Override
				public void run() {					
					searchResultAdapter.notifyDataSetChanged();					
				}
			});
		} catch (Exception e) {
			
			e.printStackTrace();
		}
    }
    
    /**
     * Holds no list of its own; count and items come from the search service each time the list
     * asks, so a refresh is all that is needed when results change.
     */
    class SearchResultAdapter extends BaseAdapter{

    	private PageViewHolder viewHolder = null;
        private LayoutInflater inflater = null;
        private int itemLayoutId = -1;

        public SearchResultAdapter(Context context, int layoutId) {
            inflater = LayoutInflater.from(context);
            this.itemLayoutId = layoutId;
        }

        @Override
        public int getCount() {
            return searchService.getSearchedPageCount();
        }

        @Override
        public Object getItem(int position) {
            return searchService.getSearchedPageForPosition(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row only when none is recycled, storing its holder in the tag so reused
            // rows skip findViewById.
            if (convertView == null) {
                viewHolder = new PageViewHolder();
                convertView = inflater.inflate(this.itemLayoutId, parent, false);
                viewHolder.pageLabel = (TextView) convertView.findViewById(R.id.tv_page_search_item);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (PageViewHolder) convertView.getTag();
            }

            // The service's item is cast to an int page number, shown with a "페이지" suffix.
            final int pageNumber = (int)getItem(position);
            viewHolder.pageLabel.setText(pageNumber + "페이지");
            viewHolder.pageLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Returns the tapped page to the caller and unregisters before finishing,
                    // matching closeSearch but with RESULT_OK.
                    Intent intent = new Intent();
                    intent.putExtra("PageNum", pageNumber);
                    setResult(RESULT_OK, intent);
                    searchService.removeListener(Ezpdf_Search_Activity.this);
                    finish();
                }
            });

            return convertView;
        }

        class PageViewHolder {
            TextView pageLabel = null;
        }
    }
}
