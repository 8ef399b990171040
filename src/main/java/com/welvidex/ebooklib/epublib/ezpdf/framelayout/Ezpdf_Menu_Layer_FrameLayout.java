/*
 * Builds the PDF reader's overlay menu: initialize inflates the layer at screen size, looks up its
 * controls and wires every listener, each of which forwards to EzPdfActivity calls such as
 * playback, bookmark, table-of-contents, search and page navigation. initialize must run before
 * any other method, because all the view fields and the activity reference are assigned there;
 * setPdfView then sizes the page seek bar from the PDFView. The seek bar is 0-based while pages
 * are 1-based, so each conversion adds or subtracts one. Public setters post their view changes
 * through runOnUiThread, so they can be called from outside the UI thread.
 */
package com.welvidex.ebooklib.epublib.ezpdf.framelayout;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welvidex.ebooklib.epublib.ezpdf.EzPdfActivity;

import udk.android.reader.view.pdf.PDFView;

public class Ezpdf_Menu_Layer_FrameLayout extends FrameLayout {

	private EzPdfActivity activity = null;
	
	private TextView titleView = null;
	private FrameLayout pageInfoLayer = null;
	private RelativeLayout pageIndicatorLayout = null;
	private LinearLayout progressInfoLayout = null;
	private FrameLayout seekBarContainer = null;
	private RelativeLayout pageThumbLayout = null;
	private TextView pageNumberText = null;
	private PDFView pdfView = null;
	private ImageButton noteButton;
	private ImageButton outlineButton;
	private ImageButton searchButton;
	private SeekBar pageSeekBar;
	/**
	 * 0 means the night-mode icon is off and continuous audio play is on; 1 means the reverse.
	 * Only the night-mode click handler reads or changes it.
	 */
	private int nightModeFlag = 0;
	private LinearLayout bookmarkPanel = null;

	private ImageView nightModeButton;

	private RelativeLayout bottomPanel;

	private ImageView bookmarkIcon;

	private RelativeLayout topPanel;
	
	public Ezpdf_Menu_Layer_FrameLayout(Context context, AttributeSet attr ){
		super(context, attr);
		
	}
	
	
	/**
	 * Fills this frame with the inflated menu layer and binds all handlers; calling it twice would
	 * add a second copy of the layer.
	 */
	public void initialize(final EzPdfActivity activity){
		
		this.activity = activity;
		
		LayoutInflater inflater = LayoutInflater.from(activity);
		// Sized to the activity's screen dimensions rather than to this frame; setVisible later
		// replaces these params the same way.
		addView(inflater.inflate(R.layout.a_activity_pdfview_menu_layer,null), new FrameLayout.LayoutParams(activity.screenWidth,activity.screenHeight));
		
		
		noteButton = (ImageButton) findViewById(R.id.ib_audiomedia);
		outlineButton = (ImageButton) findViewById(R.id.ib_pdfpause);
		searchButton = (ImageButton) findViewById(R.id.ib_audioresume);
		
		
		nightModeButton = (ImageView) findViewById(R.id.iv_nightmode);
		bottomPanel = (RelativeLayout) findViewById(R.id.btm_bar_layer);
		
		bookmarkIcon = (ImageView) findViewById(R.id.iv_bookmark);
		bookmarkIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
					// The icon follows the boolean returned by toggleBookmark, so the activity
					// decides the new state and this only mirrors it.
					if(activity.toggleBookmark())
						bookmarkIcon.setImageResource(R.drawable.a_icon_viewbookmark_on);
					else
						bookmarkIcon.setImageResource(R.drawable.a_icon_viewbookmark);
			}
		});
		
		
		topPanel = (RelativeLayout) findViewById(R.id.upper_bar_panel);
		
		bookmarkPanel = (LinearLayout) findViewById(R.id.ll_page_bookmark);
		
		
		
		// These three buttons swap visibility so one of play, pause or resume is shown at a time:
		// play and resume reveal the pause button, and pause reveals the resume button.
		noteButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				view.setVisibility(View.GONE);
				outlineButton.setVisibility(View.VISIBLE);
				activity.toggleMediaPlayback();
			}
		});
		
		searchButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				view.setVisibility(View.GONE);
				outlineButton.setVisibility(View.VISIBLE);
				activity.toggleMediaResume();
			}
		});

		outlineButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				view.setVisibility(View.GONE);
				searchButton.setVisibility(View.VISIBLE);
				activity.pauseMedia();
			}
		});
		
		nightModeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Resources res = getResources();
				
				// Each tap flips the flag, swaps the icon and passes the opposite audio setting to
				// the activity, e.g. 0 becomes 1 with continuous play disabled.
				if(nightModeFlag == 0){
					((ImageView)view).setImageDrawable(res.getDrawable(R.drawable.a_icon_pdfnightmode_on));
					activity.setContinuousAudioPlay(false);
					nightModeFlag = 1;
					
				} else {
					((ImageView)view).setImageDrawable(res.getDrawable(R.drawable.a_icon_pdfnightmode));
					activity.setContinuousAudioPlay(true);
					nightModeFlag = 0;
				}
				
			}
		});
		
		bottomPanel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.toggleBottomBar();				
			}
		});
		
		RelativeLayout backButton = (RelativeLayout) findViewById(R.id.rl_back);
		
		// The touch listeners below return true for every action, so they consume the whole
		// gesture; back, bookmarks and list act on ACTION_DOWN, search on ACTION_UP.
		backButton.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent){
				if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
					activity.onBackPressed();
				}
				return true;
			}
		});
		
		RelativeLayout bookmarkButton = (RelativeLayout) findViewById(R.id.rl_bookmarks);
		
		
		bookmarkButton.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent){
				if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
					// An exception from the activity is only printed, so a failed call leaves the
					// menu unchanged.
					try {
						activity.showBookmarkLayer();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return true;
			}
		});
		
		RelativeLayout listButton = (RelativeLayout) findViewById(R.id.rl_list);
		listButton.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent){
				if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
					try {
						activity.showToc();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return true;
			}
		});
		
		// This local RelativeLayout is a separate view from the searchButton ImageButton field,
		// which showDefaultButtons and showOutlineButton still use.
		RelativeLayout searchButton = (RelativeLayout) findViewById(R.id.rl_search);
		searchButton.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent){
				if(motionEvent.getAction() == MotionEvent.ACTION_UP){				
					activity.toggleSearchPanel();
				}
				return true;
			}
		});
		
		titleView = (TextView) findViewById(R.id.page_title);

		pageInfoLayer = (FrameLayout) findViewById(R.id.fl_page_layer);
		pageIndicatorLayout = (RelativeLayout) findViewById(R.id.page_indicator_layout);
		pageNumberText = (TextView) findViewById(R.id.page_progress_text);

		progressInfoLayout = (LinearLayout) findViewById(R.id.ll_page);
		seekBarContainer = (FrameLayout) findViewById(R.id.ll_seekbar_container);
		pageThumbLayout = (RelativeLayout) findViewById(R.id.page_progress_title_layout);
		pageSeekBar = (SeekBar) findViewById(R.id.sb_page);

		// Shows "page/total" above the thumb, clamped to the seek bar's width
		pageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Progress is 0-based, so progress 0 opens page 1; the "page/total" popup is
				// hidden once the drag ends.
				int currentPage = seekBar.getProgress() + 1;
				progressInfoLayout.setVisibility(View.INVISIBLE);				
				activity.goToPage(currentPage);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				int pos = seekBar.getProgress() + 1;
				int max = seekBar.getMax() + 1;
				progressInfoLayout.setVisibility(View.VISIBLE);
				pageNumberText.setText(pos + "/" + max);
				
				int seekBarWidth = seekBarContainer.getWidth();
				int pageThumbTitleLayoutWidth = pageThumbLayout.getWidth();
				// Scales the page to the container width, e.g. width 1000, max progress 99 gives
				// max 100, and page 50 lands at x = 1000*50/100 = 500.
				int pageThumbNailPos = seekBarWidth * pos / max;
				LayoutParams paramPageTtileLayout = (LayoutParams) pageThumbLayout.getLayoutParams();
				
				// The label is centred on that x and clamped: with a label 120 wide, x 500 gives
				// margin 440, x 50 (≤60) gives 0, and x 900 (≥878) is pinned at 1000-120-2 = 878.
				if(pageThumbNailPos <= (pageThumbTitleLayoutWidth / 2)) {
					paramPageTtileLayout.setMargins(0, 0, 0, 0);
				} else if (pageThumbNailPos >= (seekBarWidth - pageThumbTitleLayoutWidth - 2)) {
					paramPageTtileLayout.setMargins((seekBarWidth - pageThumbTitleLayoutWidth - 2), 0, 0, 0);
				} else {
					paramPageTtileLayout.setMargins((pageThumbNailPos - (pageThumbTitleLayoutWidth / 2)), 0, 0, 0);
				}
				
				paramPageTtileLayout.gravity = Gravity.TOP | Gravity.LEFT;
				pageThumbLayout.setLayoutParams(paramPageTtileLayout);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Same placement as onStartTrackingTouch; it also runs when setProgress is called
				// from code, so programmatic page changes show the popup until something hides it.
				int pos = seekBar.getProgress() + 1;
				int max = seekBar.getMax() + 1;
				progressInfoLayout.setVisibility(View.VISIBLE);
				pageNumberText.setText(pos + "/" + max);
				
				int seekBarWidth = seekBarContainer.getWidth();
				int pageThumbTitleLayoutWidth = pageThumbLayout.getWidth();
				int pageThumbNailPos = seekBarWidth * pos / max;
				LayoutParams paramPageTtileLayout = (LayoutParams) pageThumbLayout.getLayoutParams();

				if(pageThumbNailPos <= (pageThumbTitleLayoutWidth / 2)) {
					paramPageTtileLayout.setMargins(0, 0, 0, 0);
				} else if (pageThumbNailPos >= (seekBarWidth - pageThumbTitleLayoutWidth - 2)) {
					paramPageTtileLayout.setMargins((seekBarWidth - pageThumbTitleLayoutWidth - 2), 0, 0, 0);
				} else {					
					paramPageTtileLayout.setMargins((pageThumbNailPos - (pageThumbTitleLayoutWidth / 2)), 0, 0, 0);
				}
				paramPageTtileLayout.gravity = Gravity.TOP | Gravity.LEFT;
				pageThumbLayout.setLayoutParams(paramPageTtileLayout);
			}
		});
	}

	/**
	 * Resets the playback controls to the initial state, with only the play button showing.
	 */
	public void showDefaultButtons() {
		
		activity.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				noteButton.setVisibility(View.VISIBLE);
				outlineButton.setVisibility(View.GONE);
				searchButton.setVisibility(View.GONE);
			}
		});
		
	}

	/**
	 * Shows only the pause button, as when playback is running.
	 */
	public void showOutlineButton() {
		activity.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				noteButton.setVisibility(View.GONE);
				outlineButton.setVisibility(View.VISIBLE);
				searchButton.setVisibility(View.GONE);
					
			}
		});
		
	}


	public void setCurrentPage(final int page){
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// Converts the 1-based page to 0-based progress; the popup is hidden after the
				// change because onProgressChanged makes it visible.
				pageSeekBar.setProgress(page - 1);
				progressInfoLayout.setVisibility(View.INVISIBLE);		
			}	
		});
	}
	
	public void hidePanels(){
		
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				topPanel.setVisibility(View.GONE);
				bookmarkPanel.setVisibility(View.GONE);
			}
			
		});
	}

	public void setPdfView(PDFView pdfView) {
		this.pdfView = pdfView;
		// max is pageCount-1 so progress 0..count-1 maps to pages 1..count, e.g. 10 pages gives
		// max 9 and the label reads "x/10".
		pageSeekBar.setMax(pdfView.getPageCount() - 1);
		pageSeekBar.incrementProgressBy(0);
		pageSeekBar.setProgress(this.pdfView.getPage() - 1);
		pageInfoLayer.setVisibility(View.VISIBLE);
		progressInfoLayout.setVisibility(View.INVISIBLE);
		pageIndicatorLayout.setVisibility(View.INVISIBLE);
	}

	public void setTitle(String title) {
		// Null only before initialize has run, when the call is skipped instead of failing.
		if(titleView != null)	 
			titleView.setText(title);
	}
	
	
	/**
	 * Replaces the stored activity, resizes the inflated layer to its current screen size and
	 * raises it above any other children so the menu redraws on top.
	 */
	public void setVisible(EzPdfActivity activity){
		
		this.activity = activity;
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(activity.screenWidth,activity.screenHeight);
		
		this.getChildAt(0).setLayoutParams(params);
	
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				bringChildToFront(getChildAt(0));		
				getChildAt(0).invalidate();
			}
		});
	}


	/**
	 * Sets the bookmark icon from the caller's state without calling toggleBookmark, unlike the
	 * icon's own click handler.
	 */
	public void setVisibleBookMarker(final boolean visible) {
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(visible)
					bookmarkIcon.setImageResource(R.drawable.a_icon_viewbookmark_on);
				else
					bookmarkIcon.setImageResource(R.drawable.a_icon_viewbookmark);	
			}
		});
	}

	public void showPanels() {
		
		activity.runOnUiThread(new Runnable(){
			
			@Override
			public void run() {
				topPanel.setVisibility(View.VISIBLE);
				bookmarkPanel.setVisibility(View.VISIBLE);			
			}
		});
	}
}
