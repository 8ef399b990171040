/*
 * Checked exception whose getMessage returns its own private message field.
 */
package com.welvidex.ebooklib.common;

public class InnException extends Exception {

	private static final long serialVersionUID = 1L;
 
	@Override
	public String getMessage() {
		return message;
	}

	private String message;
}
