/*
 * Carries a user-facing text looked up from the app's resources once, at construction; getMessage
 * returns that stored text because super() leaves the base message null.
 */
package com.welvidex.ebooklib.epublib.util;

import android.content.Context;

/**
 * Exception whose message is taken from a string resource.
 */
public class IprEpubViewer_Main_CloseActivity_UIException extends Exception {

	private static final long serialVersionUID = 1L;
	
	private String message;
	
	public IprEpubViewer_Main_CloseActivity_UIException(Context context, int id){
		super();
		
		this.message = context.getResources().getString(id);
	}

	@Override
	public String getMessage() {
		return message;
	}
	
}
