/*
 * Shows and hides the on-screen keyboard through the system InputMethodManager.
 */
package udk.android.util;

import android.content.Context;
import android.os.ResultReceiver;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class InputUtil {

	/**
	 * toggleSoftInput flips the keyboard's state, so if it is already showing this call can hide
	 * it.
	 */
	public static void showSoftInput ( Context context ) {
		( (InputMethodManager) context.getSystemService( Context.INPUT_METHOD_SERVICE ) ).toggleSoftInput( InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS );
	}
	
	public static void showSoftInput ( View view, ResultReceiver resultReceiver ) {
		(( InputMethodManager ) view.getContext().getSystemService( Context.INPUT_METHOD_SERVICE ) ).showSoftInput( view, 2, resultReceiver );
	}
	
    /**
     * Uses the view's window token to pick the window whose keyboard is hidden.
     */
    public static void hideSoftInput (  View view, ResultReceiver resultReceiver ) {
		((InputMethodManager) view.getContext().getSystemService( Context.INPUT_METHOD_SERVICE ) ).hideSoftInputFromWindow( view.getWindowToken(), 0, resultReceiver );
	}
}
