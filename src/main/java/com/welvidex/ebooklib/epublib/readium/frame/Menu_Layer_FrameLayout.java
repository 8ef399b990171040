/*
 * Inflates the reader's overlay menu and relays its taps to the EpubWebViewActivity passed to
 * initLayout, which must run before any other method because every view field is looked up there.
 * The activity then drives the overlay: setShowMenu and setHideMenu swap between the full menu and
 * a minimal title and page-info bar, setTTSLayout swaps the content area between the normal panel
 * and the TTS control panel, and the show*Button methods flip paired TTS buttons. ttsState is the
 * shared state that tells the show and hide methods which content panel is active. Several methods
 * post their visibility changes through the activity's runOnUiThread.
 */
package com.welvidex.ebooklib.epublib.readium.frame;

import app.settings.AppSettings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welvidex.ebooklib.R;
import com.welvidex.ebooklib.epublib.readium.EpubWebViewActivity;

public class Menu_Layer_FrameLayout extends FrameLayout
{
	/**
	 * Set by initLayout, setHideMenu and setShowMenu. setTTSLayout, showNextButton and
	 * showPrevButton post through it, so they throw NullPointerException if none of those ran
	 * first.
	 */
	private EpubWebViewActivity activity			= null;
	private TextView		titleView				= null;
	private TextView		pageInfoView			= null;

	private RelativeLayout	toolbarLayout			= null;
	private RelativeLayout	backButtonLayout		= null;
	private RelativeLayout	settingsLayout			= null;
	private RelativeLayout	searchLayout			= null;
	private ImageView		bookmarkIcon			= null;
	private RelativeLayout	fontLayout				= null;
	
	private LinearLayout	mainLayout;
	private RelativeLayout  bottomBar;
	
	private SeekBar			progressSeekBar 		= null;
	private TextView		progressText			= null;
	private CheckBox		contentModeCheckBox		= null;
	
	/**
	 * Becomes true only when the notice's close button is pressed, and only for this view's
	 * lifetime. Until then, or until the persistent setting is stored, every change of the
	 * content-mode checkbox shows the notice again.
	 */
	private boolean			dialogShown				= false;
	
	public Menu_Layer_FrameLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Shown only while the menu is hidden, and hidden again by setShowMenu.
	 */
	private RelativeLayout indicatorLayout = null;

	/**
	 * Inflates the menu layout as a child sized to the screen, finds every view and wires its
	 * listener. Most taps call straight into viewerActivity, and the action each view triggers is
	 * fixed by its listener here, not by the layout.
	 */
	public void initLayout(final EpubWebViewActivity viewerActivity)
	{
		activity=viewerActivity;
		// Child 0 is this inflated layer. setHideMenu and setShowMenu resize and raise it by that
		// index, so nothing may be added before it.
		addView(LayoutInflater.from(viewerActivity).inflate(R.layout.viewer_menu_layer, null),
				new FrameLayout.LayoutParams(viewerActivity.screenHelper.getScreenWidth(), viewerActivity.screenHelper.getScreenHeight()));

		mainLayout=(LinearLayout)findViewById(R.id.menu_layer_toolbar);
		backButtonLayout = (RelativeLayout) findViewById(R.id.menu_layer_back_button);
		backButtonLayout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				viewerActivity.onBackPressed();
			}
		});
		settingsLayout = (RelativeLayout) findViewById(R.id.menu_layer_settings_button);
		settingsLayout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				viewerActivity.showToc();
			}
		});
		searchLayout = (RelativeLayout) findViewById(R.id.menu_layer_search_button);
		searchLayout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				viewerActivity.showSettingsDialog();
			}
		});
		
		bookmarkIcon = (ImageView) findViewById(R.id.menu_layer_bookmark_icon);
		fontLayout = (RelativeLayout) findViewById(R.id.menu_layer_font_button);
		fontLayout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				viewerActivity.addBookmark();
			}
		});
		
		progressText = (TextView) findViewById(R.id.epub_read_percent_text);
		progressSeekBar = (SeekBar) findViewById(R.id.epub_read_percent);
		progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser)
			{
				// Only user drags update the label. Programmatic changes from setSeekbarPpsition
				// leave it alone.
				if(fromUser==true)
				{
					if(progressText.getVisibility() == View.GONE){
						progressText.setVisibility(View.VISIBLE);
					}
					
					// In right-to-left books the bar is mirrored, so the label counts down from
					// the max: with max 10 and progress 3 it shows 7/10, while left-to-right it
					// shows 3/10.
					if(viewerActivity.rightToLeft){
						progressText.setText((seekBar.getMax() - seekBar.getProgress()) + "/"
								+seekBar.getMax());
					}else{
						progressText.setText((seekBar.getProgress())+"/"+seekBar.getMax());	
					}
					
				}
				
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				// Clears stale text so the label starts empty until the first user move.
				if(progressText.getVisibility() == View.GONE){
					progressText.setVisibility(View.VISIBLE);
					progressText.setText("");
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				if(progressText.getVisibility() == View.VISIBLE){
					progressText.setVisibility(View.GONE);
				}
				
				// The spine index opened on release uses the same mirroring as the label: with max
				// 10 and progress 3 it opens index 7 in right-to-left books and index 3 otherwise.
				if(viewerActivity.rightToLeft){
					viewerActivity.openSpineIndex((seekBar.getMax() - seekBar.getProgress()));	
				}else{
					viewerActivity.openSpineIndex((seekBar.getProgress()));	
				}
			}
		});
		
		titleView = (TextView)findViewById(R.id.menu_layer_title);
		bottomBar=(RelativeLayout)findViewById(R.id.menu_layer_bottom_bar);
		pageInfoView = (TextView)findViewById(R.id.menu_layer_page_text);
		toolbarLayout = (RelativeLayout)findViewById(R.id.menu_layer_toolbar_layout);
		
		ttsStartButton=(ImageButton)findViewById(R.id.menu_layer_tts_start_button);
		ttsStopButton=(ImageButton)findViewById(R.id.menu_layer_tts_stop_button);
		
		// Both buttons pass the clicked view on, since one shared activity handler receives both.
		ttsStartButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v)
			{
				viewerActivity.menuLayerOnclick(v);
			}
			
		});
		ttsStopButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v)
			{
				viewerActivity.menuLayerOnclick(v);
			}
			
		});
		
		indicatorLayout=(RelativeLayout)findViewById(R.id.indicatorlayout);
		contentModeCheckBox = (CheckBox) findViewById(R.id.menu_layer_content_mode_checkbox);
		contentModeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// The notice appears only when the stored setting is false and close has not been
				// pressed yet. The dialog does not block, so the mode switch below runs
				// immediately either way.
				if(AppSettings.isWebviewViewmodeChecked(getContext()) == false && dialogShown == false){
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
					 
					alertDialog.setTitle("알림");
					alertDialog.setMessage("뷰어(V)모드에서 컨텐츠를 확인하기 힘든곳에서는 컨텐츠(C)모드로 변환하여 사용한다. \n 자세한 내용은 이용안내에서 확인가능합니다");

					alertDialog.setNegativeButton("닫기", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							dialogShown = true; 
							dialog.dismiss();
						}
					});
					
					// Stores the setting so the notice stops appearing. It does not set
					// dialogShown, because the stored flag alone suppresses the notice.
					alertDialog.setPositiveButton("다시보지 않기", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							AppSettings.setWebviewViewmodeChecked(getContext(), true);
						}
					});
					
					alertDialog.show();
				}
				
				// Runs on every check change, whether or not the notice appeared. The checked
				// state is passed as the vertical-mode flag.
				viewerActivity.setVerticalMode(isChecked);
			}
		});
		noteLayout=(RelativeLayout)findViewById(R.id.menu_layer_note_button);
		
		noteLayout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				viewerActivity.startTts();
			}
		});
		
		
		normalLayout = (LinearLayout) findViewById(R.id.menu_layer_content);
		ttsLayout = (RelativeLayout) findViewById(R.id.menu_layer_content_tts);
		
		ttsNextButton = (ImageButton) findViewById(R.id.btn_tts_next);
		ttsPrevButton = (ImageButton) findViewById(R.id.btn_tts_prev);
		ttsPlayButton = (ImageButton) findViewById(R.id.btn_tts_play);
		ttsPauseButton = (ImageButton) findViewById(R.id.btn_tts_pause);
		ttsSettingsButton = (ImageButton) findViewById(R.id.btn_tts_settings);
		ttsSpeedText = (TextView) findViewById(R.id.tts_speed_text);
		tocLayout = (LinearLayout) findViewById(R.id.tts_toc_layout);
		tocLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				viewerActivity.showTtsSpeedDialog();
			}
		});
		
		ttsVoiceButton = (ImageButton) findViewById(R.id.btn_tts_voice);
		
		// ttsNextButton and ttsPrevButton work as one toggle with one visible at a time: this
		// button resumes and swaps to ttsPrevButton, which pauses and swaps back.
		ttsNextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				viewerActivity.ttsResume();
				v.setVisibility(View.INVISIBLE);
				ttsPrevButton.setVisibility(View.VISIBLE);
			}
		});
		
		ttsPrevButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				viewerActivity.ttsPause();
				v.setVisibility(View.INVISIBLE);
				ttsNextButton.setVisibility(View.VISIBLE);
			}
		});
		
		ttsPlayButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				viewerActivity.ttsNext();
				// Skipping puts the toggle into the state shown after resuming, with ttsPrevButton
				// visible. If that is already showing, nothing changes.
				if(ttsNextButton.getVisibility() == View.VISIBLE){
					ttsPrevButton.setVisibility(View.VISIBLE);
					ttsNextButton.setVisibility(View.INVISIBLE);
				}
			}
		});
		
		ttsPauseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				viewerActivity.ttsPrevious();
				// Same toggle adjustment as the play button, after stepping back.
				if(ttsNextButton.getVisibility() == View.VISIBLE){
					ttsPrevButton.setVisibility(View.VISIBLE);
					ttsNextButton.setVisibility(View.INVISIBLE);
				}
			}
		});
		
		ttsSettingsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				viewerActivity.stopTts();
			}
		});
		
		ttsVoiceButton.setOnClickListener(new OnClickListener() { 
			@Override
			public void onClick(View v) {
				viewerActivity.showFirstDialog();
			}
		});	
	}

	private TextView ttsSpeedText;
	private ImageButton ttsVoiceButton;
	private LinearLayout tocLayout;
	private ImageButton ttsStartButton;
	private ImageButton ttsStopButton;
	private RelativeLayout noteLayout;
	private LinearLayout normalLayout;
	private RelativeLayout ttsLayout;
	private ImageButton ttsPrevButton;
	private ImageButton ttsNextButton;
	private ImageButton ttsPlayButton;
	private ImageButton ttsPauseButton;
	private ImageButton ttsSettingsButton;
	// 1 while the TTS controls replace the normal menu content
	private int ttsState = 0;

	/**
	 * Picks the coloured icon when the position is bookmarked and the gray one otherwise.
	 */
	public void setBookmarkIcon(final boolean isBookmark){
		if(isBookmark){
			bookmarkIcon.setImageResource(R.drawable.buttons_book_mark_icon);	
		}else{
			bookmarkIcon.setImageResource(R.drawable.buttons_book_mark_icon_gray);	
		}
	}
	
	/**
	 * Collapses the overlay to the title, bottom bar and indicator. It hides the action buttons,
	 * the seek bar and whichever content panel ttsState marks as current.
	 */
	public void setHideMenu(final EpubWebViewActivity viewerActivity)
	{
		activity=viewerActivity;
		
		// Re-applies the current screen size to child 0 on every call, outside the posted
		// runnable.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(viewerActivity.screenHelper.getScreenWidth(), viewerActivity.screenHelper.getScreenHeight());
		View view = getChildAt(0);
		view.setLayoutParams(params);
		
		viewerActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				titleView.setVisibility(View.VISIBLE);
				bottomBar.setVisibility(View.VISIBLE);
				backButtonLayout.setVisibility(View.GONE);
				settingsLayout.setVisibility(View.GONE);
				searchLayout.setVisibility(View.GONE);
				fontLayout.setVisibility(View.GONE);
				indicatorLayout.setVisibility(View.VISIBLE);
				progressSeekBar.setVisibility(View.GONE);
				noteLayout.setVisibility(View.GONE);
				
				// Only the active panel needs hiding, because setTTSLayout has already set the
				// other one to GONE.
				if(ttsState == 1){
					ttsLayout.setVisibility(View.GONE);
				}else{
					normalLayout.setVisibility(View.GONE);	
				}
			}
		});
	}
	
	public void setPageInfo(final String text)
	{
		pageInfoView.setText(text);
	}
	
	public void setSeekbarMaxValue(int value){
		progressSeekBar.setMax(value);
	}
	
	/**
	 * onProgressChanged ignores non-user changes, so this moves the bar without touching the
	 * label. No spine is opened, since that happens only on touch release.
	 */
	public void setSeekbarPpsition(int value){
		progressSeekBar.setProgress(value);
	}
	
	/**
	 * Reverses setHideMenu: shows the action buttons and the active content panel, and hides the
	 * title, bottom bar and indicator.
	 */
	public void setShowMenu(final EpubWebViewActivity viewerActivity)
	{
		activity=viewerActivity;
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(viewerActivity.screenHelper.getScreenWidth(), viewerActivity.screenHelper.getScreenHeight());
		View view = getChildAt(0);
		view.setLayoutParams(params);
		
		viewerActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				titleView.setVisibility(View.GONE);
				bottomBar.setVisibility(View.GONE);
				backButtonLayout.setVisibility(View.VISIBLE);
				settingsLayout.setVisibility(View.VISIBLE);
				searchLayout.setVisibility(View.VISIBLE);
				fontLayout.setVisibility(View.VISIBLE);
				indicatorLayout.setVisibility(View.GONE);
				
				// With max 0, for example before setSeekbarMaxValue is called, the bar keeps its
				// previous state, which is GONE after setHideMenu.
				if(progressSeekBar.getMax() > 0){
					progressSeekBar.setVisibility(View.VISIBLE);
				}
				
				// The TTS entry button appears only when the activity reports TTS as available.
				// Otherwise it keeps its previous visibility.
				if(viewerActivity.ttsAvailable)
					noteLayout.setVisibility(View.VISIBLE);
				
				// This check must follow the unconditional VISIBLE above, so that in TTS mode
				// settingsLayout is hidden again, matching setTTSLayout.
				if(ttsState == 1){
					settingsLayout.setVisibility(View.GONE);
					ttsLayout.setVisibility(View.VISIBLE);
				}else{
					normalLayout.setVisibility(View.VISIBLE);
				}

				// Raises the menu layer above any sibling views and redraws it.
				bringChildToFront(getChildAt(0));
				getChildAt(0).invalidate();
			}
		});
	}

	/**
	 * Switches the content area between the TTS panel and the normal panel, hiding settingsLayout
	 * in TTS mode. It records the choice in ttsState for later show and hide calls.
	 */
	public void setTTSLayout(final boolean visible)
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(visible){
					Log.e("test", "visible tts layout");
					ttsLayout.setVisibility(View.VISIBLE);
					normalLayout.setVisibility(View.GONE);
					settingsLayout.setVisibility(View.GONE);
					ttsState = 1;
				}else{
					ttsLayout.setVisibility(View.GONE);
					normalLayout.setVisibility(View.VISIBLE);
					settingsLayout.setVisibility(View.VISIBLE);
					ttsState = 0;
				}
			}
		});
	}
	
	public void setTTSSpeed(final String text)
	{
		ttsSpeedText.setText(text);
	}
	
	public void setTitle(final String text)
	{
		// A title set before initLayout is ignored rather than throwing.
		if ( titleView!= null )
			titleView.setText(text);
	}
	
	public void hideToolbar()
	{
		toolbarLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Also resets the start/stop pair so the start button shows.
	 */
	public void showToolbar()
	{
		toolbarLayout.setVisibility(View.VISIBLE);
		showStartButton();
	}

	/**
	 * Switches the toggle to ttsNextButton only when ttsPrevButton is showing, so repeated calls
	 * change nothing.
	 */
	public void showNextButton(){
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(ttsPrevButton.getVisibility() == View.VISIBLE){
					ttsPrevButton.setVisibility(View.INVISIBLE);
					ttsNextButton.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	/**
	 * Keeps the start and stop buttons exclusive, with one visible at a time. Unlike the toggle
	 * methods, this pair runs on the calling thread directly.
	 */
	public void showStopButton(){
		ttsStartButton.setVisibility(View.INVISIBLE);
		ttsStopButton.setVisibility(View.VISIBLE);
	}
	/**
	 * Mirror of showNextButton, acting only when ttsPrevButton is invisible.
	 */
	public void showPrevButton(){
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(ttsPrevButton.getVisibility() == View.INVISIBLE){
					ttsPrevButton.setVisibility(View.VISIBLE);
					ttsNextButton.setVisibility(View.INVISIBLE);
				}
			}
		});
	}
	public void showStartButton(){
		ttsStartButton.setVisibility(View.VISIBLE);
		ttsStopButton.setVisibility(View.INVISIBLE);
	}
}
