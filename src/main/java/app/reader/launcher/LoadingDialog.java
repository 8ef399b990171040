/*
 * Progress dialog with a dimmed background, a circular bar, a title and a message. onCreate
 * inflates dialog_progress and binds the four public view fields, so showLoading works only after
 * the dialog has been created, for example after show(); before that the fields are null and it
 * throws NullPointerException. showLoading tints the spinner with the app color, makes the layout,
 * title and message visible, and clears both texts. The public locked flag decides whether the
 * back key may close the dialog.
 */
package app.reader.launcher;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.R;

/**
 * Custom progress dialog.
 */
public class LoadingDialog extends Dialog {

	/**
	 * These view fields stay null until onCreate has run.
	 */
	public RelativeLayout layout = null;	
	public TextView titleText = null;
	public TextView messageText = null;
	
	public ProgressBar progressBar = null;
	
	// true면 뒤로가기로 닫히지 않음
	public boolean locked = false;
	
	/**
	 * @param context Instance of Context
	 */
	public LoadingDialog(Context context) {
		super(context, R.style.YES24_LingoEBook_FlipBoardStyle_Popup_Transparent);
	}
	
	public void showLoading(){
		// The tint is applied again on every call, using SRC_ATOP so the spinner takes the app
		// theme color.
		progressBar.getIndeterminateDrawable().setColorFilter(getContext().getResources().getColor(R.color.se_appLib_singleTheme_appColor), android.graphics.PorterDuff.Mode.SRC_ATOP);

		layout.setVisibility(View.VISIBLE);	
		titleText.setVisibility(View.VISIBLE);	
		messageText.setVisibility(View.VISIBLE);
		
		//타이틀과 메시지 초기화.
		titleText.setText("");
		messageText.setText("");
	}
	

	@Override
	public void onBackPressed() {
		// While locked is true, the back key is ignored and the dialog stays open.
		if(locked == false){
			super.onBackPressed();
		}
	}
	
	/**
	 * Some setting is doing in there, when this dialog is created
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
		// The window behind the dialog is dimmed at 0.8, which leaves only a faint view of the
		// screen underneath.
		lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lpWindow.dimAmount = 0.8f;
		getWindow().setAttributes(lpWindow);
		setContentView(R.layout.dialog_progress);

		progressBar = ((ProgressBar)findViewById(R.id.loading_circular_bar));
		layout = ((RelativeLayout)findViewById(R.id.progressLayout));
		titleText = ((TextView)findViewById(R.id.prTitleText));
		messageText = ((TextView)findViewById(R.id.prMessageText));
		
	}
	
	
}
