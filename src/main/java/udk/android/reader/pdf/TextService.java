/*
 * Builds the reflow view of a PDF page as HTML, plus a plain-text variant. getReflowedHtml writes
 * an HTML page with a background colour, a font-size zoom script and a body font size, then fills
 * the body through buildPageHtml. That method gets the page text as XML, shows a no-text message
 * when it is empty, and otherwise parses it and turns each TextBlock into a styled div through
 * buildTextBlockHtml. Night mode swaps in the configured background and font colours.
 */
package udk.android.reader.pdf;

import android.text.TextUtils;

import org.w3c.dom.Element;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.res.Message;
import udk.android.util.AssignChecker;
import udk.android.util.LogUtil;
import udk.android.util.xml.XMLManager;

/**
 * TextService delivers the text of a page.
 * 
 * It has two feature.
 * 
 * <ol>
 * <li> Apply text like HTML.
 * <li> Provide text without text format.
 * </ol>
 * 
 */
public class TextService {
	
	private PDF pdf;
	
	TextService( PDF pdf ){
		this.pdf = pdf;
	}
	
	private static String buildTextBlockHtml( Element e , boolean nightMode, int nightModeFontPercent ){
		StringBuffer b = new StringBuffer();
		
		String color = LibConfiguration.NIGHTMODE_FONT_COLOR_R
			+ "," + LibConfiguration.NIGHTMODE_FONT_COLOR_G
			+ "," + LibConfiguration.NIGHTMODE_FONT_COLOR_B ;
		
		// Night-mode->color is not used
		if( nightMode == false ){
			// In day mode the block's own colour is used, and pure white becomes black so it stays
			// visible on the white body that getReflowedHtml sets.
			color = e.getAttribute( "color" );
			
			// Special handling
			if( "255,255,255".equals( color ) ) color = "0,0,0";
		}
		color = TextUtils.htmlEncode( color );
		
		// Get font size
		String fontSizeStr = e.getAttribute( "fontsize" );
		float fontSize;
		try {
			// The attribute is scaled by 0.1 into em, e.g. "12" gives about 1.2em; a missing or
			// non-numeric value falls back to 1em and is logged.
			fontSize = Float.parseFloat( fontSizeStr ) * 0.1f ;
		} catch (Exception e2) { 
			fontSize = 1f;
			LogUtil.e( e2 );
		}
		
		// nightModeFontPercent sets the line height in both modes, e.g. 150 gives
		// line-height:150%; bold and italic are added to the same style string.
		String lineHeightStr = "line-height:" + nightModeFontPercent + "%;";
		
		String fontBoldStr = e.getAttribute( "fontbold" );
		if( "yes".equalsIgnoreCase( fontBoldStr ) ){
			lineHeightStr  += "font-weight:bold;";
		}
		// If italic then add italic value
		String fontItalicStr = e.getAttribute( "fontitalic" );
		if( "yes".equalsIgnoreCase( fontItalicStr ) ){
			lineHeightStr  += "font-style:italic;";
		}
		
		b.append( "<div style='padding-top:5pt;padding-bottom:5pt;color:rgb(" + color + ");font-size:" + fontSize + "em;" 
			+ lineHeightStr + "'>" );
		Element[] ps = XMLManager.getElementsByTagName( e , "Paragraph" );
		for ( Element p : ps ) {
			String paragraphText = XMLManager.getTextValue( p );
			if( paragraphText == null ) paragraphText = "";
			// Encoding makes characters such as < and & show as text rather than markup.
			paragraphText = TextUtils.htmlEncode( paragraphText );
			paragraphText = paragraphText.replaceAll( "%" , "%" );
			b.append( paragraphText + "<br>" );
		}
		b.append( "</div>" );
		
		return b.toString();
	}
	private String buildPageHtml( int pageIndex , boolean nightMode, int nightModeFontPercent ){
		StringBuffer b = new StringBuffer();
		try {
			String xmlsl = "";
			xmlsl = pdf.getPageTextAsXMLSL( pageIndex );
			
			// An empty XML result returns a message div in black, or in the night font colour.
			if( AssignChecker.isEmpty( xmlsl ) ){
				String textColor = "0,0,0";
				if( nightMode ){
					textColor = LibConfiguration.NIGHTMODE_FONT_COLOR_R
						+ "," + LibConfiguration.NIGHTMODE_FONT_COLOR_G
						+ "," + LibConfiguration.NIGHTMODE_FONT_COLOR_B ;
				}
				return "<div style='color:rgb(" + textColor + ")'>"
					+ Message.THIS_PAGE_HAS_NO_TEXT + "</div>" ;
			}
			
			// Wrap paragraph text in CDATA so it is not parsed as markup
			xmlsl = xmlsl.replaceAll( "<Paragraph>" , "<Paragraph><![CDATA[" );
			xmlsl = xmlsl.replaceAll( "</Paragraph>" , "]]></Paragraph>" );
			
			XMLManager m = new XMLManager( xmlsl , "UTF-8" );
			Element[] textBlocks = m.getElementsByTagNameFromRootElement( "TextBlock" );
			for ( Element textBlock : textBlocks ) {
				b.append( buildTextBlockHtml( textBlock , nightMode , nightModeFontPercent ) );
			}
		} catch ( Exception e ) { LogUtil.e( e ); }
		return b.toString();
	}
	
	// ................................................ public interface methods
	
	public String getReflowedHtml( float fontSize, boolean nightMode, int nightModeFontPercent  ){
		return getReflowedHtml( pdf.getPage() , fontSize , nightMode, nightModeFontPercent );
	}
	
	/** 
	 * Get reflowed html text from pdf.
	 */
	public String getReflowedHtml( int pageIndex , float fontSize , boolean bNightMode, int nightModeFontPercent ){
		String BGColor = "255,255,255";
		if( bNightMode ){
			BGColor = LibConfiguration.NIGHTMODE_BG_COLOR_R
				+ "," + LibConfiguration.NIGHTMODE_BG_COLOR_G
				+ "," + LibConfiguration.NIGHTMODE_BG_COLOR_B ;
		}
		
		StringBuffer b = new StringBuffer();
		b.append( "<html>" );
		b.append( "<head>" );
		b.append( "<meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\"/>" );
		b.append( "<style type=\"text/css\">" );
		b.append( "body {" );
		b.append(     "background : rgb(" + BGColor + ");" );
		b.append(     "text-align : left;" );
		b.append( "}" );
		b.append( "</style>" );
		b.append( "<script language='javascript'>function zoom( ratio ){ " );
		// The script strips the percent sign from the body font size and multiplies it, e.g. 150%
		// with ratio 1.2 gives 180%.
		b.append( "var z = document.body.style.fontSize.replace( '" + "%" + "', '' ); " );
		b.append( "document.body.style.fontSize = ( z * ratio ) + '" + "%" + "'; " );
		b.append( "}</script>" );
		b.append( "</head>" );
		// The font size is scaled by 75 into a percent, e.g. 2 gives 150%.
		b.append( "<body style=\"font-size:" + ( fontSize * 75 )  + "%;\">" );
		b.append( buildPageHtml( pageIndex , bNightMode , nightModeFontPercent ) );
		b.append( "</body>" );
		b.append( "</html>" );
		return b.toString();
	}
	
	/**
	 * Get reflowed text from pdf, unformatted text.
	 */
	public String getReflowedText(){
		// Returns the current page's text without any formatting.
		return pdf.getPageTextSL( pdf.getPage() );
	}
}
