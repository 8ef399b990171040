/*
 * Checked exception whose getMessage returns the string passed to its constructor.
 */
package com.welvidex.ebooklib.abooka.drm;

public class AbookaDrmTermExpireException extends Exception {
	private String message;

	private static final long serialVersionUID = 5067828119597732075L;
	
	public AbookaDrmTermExpireException(String m){
		message = m;
	}
	public String getMessage(){
		return message;
	}
}
