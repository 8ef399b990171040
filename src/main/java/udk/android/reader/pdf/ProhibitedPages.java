/*
 * Keeps a set of prohibited page indices and a message text with its paint and measured bounds.
 * isPageProhibited answers membership, and the package getters expose the text, paint and bounds.
 */
package udk.android.reader.pdf;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.Set;
import java.util.TreeSet;

public class ProhibitedPages {
	
	private Set<Integer> prohibitedPages = new TreeSet<Integer>();
	
	private Paint textPaint;
	private Rect textBounds;
	private String text;
	
	final String getText() {
		return text;
	}
	
	final boolean isPageProhibited( int pageIndex ){
		return prohibitedPages.contains( pageIndex );
	}
	
	public ProhibitedPages(){
		textBounds = new Rect();
		textPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
		textPaint.setColor( Color.BLACK );
		
		// Must run after the paint and bounds exist, since setText measures the text with them.
		setText( "This page is prohibited from reading !!" );
	}
	
	public void addProhibitedPage( int pageIndex ){
		prohibitedPages.add( pageIndex );
	}
	
	final Paint getTextPaint() {
		return textPaint;
	}
	
	final Rect getTextBounds() {
		return textBounds;
	}
	
	public void setText( String text ){
		this.text = text;
		// Bounds are remeasured on each setText so they match the current text; a null text throws
		// at text.length().
		textPaint.getTextBounds( text , 0 , text.length() , textBounds );
	}
	
	
}
