package udk.android.reader.pdf;

import udk.android.reader.pdf.selection.RectangleSelection;

/**
 * Class for text column information
 * 
 *
 */
public class TextColumn {
	
	/**
	 * Current page
	 */
	private int page;
	/**
	 * Current flow
	 */
	private int flowIndex;
	/**
	 * Current column
	 */
	private int columnIndex;
	/**
	 * Text content in column
	 */
	private String styledText;
	/**
	 * Rect
	 */
	private RectangleSelection rectangleSelection;
	
	/**
	 * Parent PDF
	 */
	private PDF pdf;
	
	/**
	 * Control rect string lookup only executes once. 
	 */
	private boolean styledTextLoaded;
	
	/**
	 * Position fields start at 0 until the setters fill them.
	 */
	public TextColumn( PDF pdf ){
		this.pdf = pdf;
	}
	
	
	public int getColumnIndex() {
		return columnIndex;
	}
	public int getFlowIndex() {
		return flowIndex;
	}
	public int getPage() {
		return page;
	}
	public RectangleSelection getRectangleSelection() {
		return rectangleSelection;
	}
	
	/**
	 * If styled rect text is not looked up then execute look up query before return.
	 */
	public String getStyledText() {
		// The lookup is expected to fill styledText through setStyledText. The flag is set even if
		// the text stays null, so the lookup runs at most once. Calling setStyledText alone does
		// not set the flag, so the first get still runs the lookup.
		if( styledTextLoaded == false ){
			pdf.lookupStyledTextInColumn( this );
			styledTextLoaded = true;
		}
		return styledText;
	}
	
	public void setColumnIndex( int columnIndex ) {
		this.columnIndex = columnIndex;
	}
	public void setFlowIndex( int flowIndex ) {
		this.flowIndex = flowIndex;
	}
	public void setPage( int page ) {
		this.page = page;
	}
	public void setRectangleSelection( RectangleSelection rectangleSelection ) {
		this.rectangleSelection = rectangleSelection;
	}
	public void setStyledText( String styledText ) {
		this.styledText = styledText;
	}
	
}
