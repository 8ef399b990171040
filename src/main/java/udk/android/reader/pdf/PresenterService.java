/*
 * Tracks and steps a presenter focus through the annotations of the current page, and through quiz
 * subtitles within a screen annotation. next and previous call moveFocus, which uses the cached
 * annotation list and FocusedAnnotation.findSubtitle to choose the new target, turns the page or
 * wraps when it runs past an end, and then triggers a zoom or a re-render.
 * renderSinglePageOverlayPresenter draws a red outline around the focused area, and zoomAnnotation
 * fits the view to it. PDF events reset the focus on a page change and load the wrap setting when
 * the document is ready.
 */
package udk.android.reader.pdf;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.action.MediaSubtitleInfo;
import udk.android.reader.pdf.annotation.Annotation;
import udk.android.reader.pdf.annotation.ScreenAnnotation;
import udk.android.reader.pdf.selection.QuadrangleSelection;
import udk.android.reader.view.pdf.PDFView;
import udk.android.util.AssignChecker;
import udk.android.util.DrawUtil;

public class PresenterService implements PDFListener{
	
	/**
	 * Inner class for presented object management
	 * 
	 */
	public class FocusedAnnotation {
		
		/**
		 * 
		 * @param annotation
		 * @param firstPrevMoving true to move forward (start at the first subtitle), false to move backward (start at the last).
		 * @param page
		 */
		public FocusedAnnotation( Annotation annotation , boolean firstPrevMoving , int page ){
			this.annotation = annotation;
			subtitleInfo = null;
			// Only a screen annotation with quiz subtitles gets an initial subtitle; for any other
			// annotation subtitleInfo stays null, so the page and area come from the annotation
			// itself.
			if( hasSubtitles() )
				findSubtitle( firstPrevMoving , page );
		}
		private Annotation annotation;
		private MediaSubtitleInfo subtitleInfo;
		
		private boolean hasSubtitles(){
			return annotation instanceof ScreenAnnotation && 
				( (ScreenAnnotation) annotation ).getQuizMediaSubtitleInfos() != null ;
		}
		/**
		 * Collects the subtitles on the given page and steps one from the current subtitle,
		 * clamped at both ends; with no current subtitle it takes the first (forward) or last.
		 * Returns whether subtitleInfo changed, e.g. with 3 subtitles, current index 2, forward:
		 * target 3 clamps to 2, so it returns false.
		 */
		public boolean findSubtitle( boolean firstPrevMoving , int page ){
			if( hasSubtitles() == false ) return false;
			boolean moved = false;
			// In this page pick the vialbe subtitles.
			List<MediaSubtitleInfo> infos = new ArrayList<MediaSubtitleInfo>();
			{
				List<MediaSubtitleInfo> ss = ( (ScreenAnnotation) annotation )
					.getQuizMediaSubtitleInfos();
				if( AssignChecker.isAssigned( ss ) ){
					for ( MediaSubtitleInfo s : ss ) {
						if( s.getPage() == page ) infos.add( s );
					}
				}
			}
			if( AssignChecker.isAssigned( infos ) ){
				// If the current subtitle is not on this page, the loop finds no match and moved
				// stays false.
				if( subtitleInfo != null ){
					for ( int i = 0; i < infos.size(); i++) {
						MediaSubtitleInfo s = (MediaSubtitleInfo) infos.get( i );
						if( subtitleInfo.equals( s ) ){
							int targetIndex = i + ( firstPrevMoving ? 1 : -1 ) ;
							if( targetIndex < 0 ) targetIndex = 0;
							if( targetIndex > infos.size() - 1 ) targetIndex = infos.size() - 1 ;
							if( targetIndex != i ){
								moved = true;
								subtitleInfo = (MediaSubtitleInfo) infos.get( targetIndex );
							}
							break;
						}
					}
				} else {
					// If current subtitle in the object is not exist then get the first (or the last when moving back)
					MediaSubtitleInfo s = (MediaSubtitleInfo) infos.get(
						firstPrevMoving ? 0 : infos.size() - 1 );
					subtitleInfo = s;
					moved = true;
				}
			}
			return moved;
		}
		
		public int getRefNo(){
			return annotation.getRefNo();
		}
		/**
		 * @return current page
		 */
		public int getPage(){
			int page = annotation.getPage();
			if( hasSubtitles() && subtitleInfo!= null ){
				page = subtitleInfo.getPage();
			}
			return page;
		}
		
		public RectF getArea( float zoom ){
			RectF r = null;
			if( hasSubtitles() && subtitleInfo!= null ){
				List<QuadrangleSelection> qs = subtitleInfo.getQuards();
				if( AssignChecker.isAssigned( qs ) ){
					// Starting from an empty RectF, the first union takes that quad's area and
					// later unions grow it to cover every quad.
					r = new RectF();
					for ( Iterator<QuadrangleSelection> iter = qs.iterator(); iter.hasNext(); ) {
						QuadrangleSelection q = (QuadrangleSelection) iter.next();
						r.union( q.area( zoom ) );
					}
				}
			}
			if( r == null ){
				r = annotation.area( zoom );
			}
			return r;
		}
	}
	/**
	 * When true, focus wraps around within the current page; when false, stepping past either end
	 * turns the page instead.
	 */
	private boolean keepPage;
	
	private PDFView pdfView;
	
	private Paint strokePaint;
	
	private FocusedAnnotation focusedAnnotation;
	
	private boolean presenterModeOn;
	
	/**
	 * Make a render request
	 */
	private void renderFocusChange(){
		boolean requestRendering = true;
		// Only when zoom mode
		if( LibConfiguration.USE_PRESENTER_AUTO_ZOOM ){
			requestRendering = ! zoomAnnotation();
		}
		if( requestRendering ) pdfView.requestRenderingInner();
	}
	
	/**
	 * Tell PDF page to move interactive objects
	 *
	 */
	private boolean moveFocus( boolean firstPrevMoving ){
		// Stays false when the page has no cached annotations, the focused annotation is not on
		// this page, focus is already at a non-wrapping end, or the page is turned.
		boolean moved = false;
		
		int ip = pdfView.getPage();
		List<Annotation> annotations = pdfView.getAnnotationService().getAnnotationsFromCached( ip );
		if( AssignChecker.isAssigned( annotations ) ){
			if( this.focusedAnnotation != null  ){
				for ( int i = 0, ii = annotations.size(); i < ii; i++ ) {
					Annotation annotation = (Annotation) annotations.get( i );
					if( annotation.getRefNo() == focusedAnnotation.getRefNo() ){
						boolean moved2 = focusedAnnotation.findSubtitle( firstPrevMoving , ip );
						// A subtitle step keeps the same annotation (offset 0); only when its
						// subtitles are exhausted does focus move to a neighbour, e.g. index 2 of
						// 3 going forward gives 3, which is past the end.
						int targetIndex = i + ( moved2 ? 0 : ( firstPrevMoving ? 1 : -1 ) );
						if( targetIndex < 0 ){
							if( keepPage ) {
								targetIndex = annotations.size() - 1;
							} else if( pdfView.getPage() > 1 ){ 
								// Turning the page leaves moved false; onStatusChanged then clears
								// focus and calls next for the new page.
								pdfView.prevPage();
								break;
							} else {
								targetIndex = 0;
							}
						}
						if( targetIndex >= annotations.size() ){
							if( keepPage ){
								targetIndex = 0;
							} else if ( pdfView.getPage() < pdfView.getPageCount() ) { 
								pdfView.nextPage();
								break;
							} else {
								targetIndex = annotations.size() - 1;
							}
						}
						if( targetIndex != i ){
							annotation = (Annotation) annotations.get( targetIndex );
							focusedAnnotation = new FocusedAnnotation( annotation , 
								firstPrevMoving , ip );
							moved = true;
						}
						// A move between subtitles also counts as a focus change
						if( moved2 ) moved = true;
						break;
					}
				}
			} else {
				// With no focus yet, going forward takes the first annotation and going back takes
				// the last.
				Annotation annotation = (Annotation) annotations
					.get( firstPrevMoving ? 0 : annotations.size() - 1 );
				focusedAnnotation = new FocusedAnnotation( annotation , 
					firstPrevMoving , ip );
				moved = true;
			}
		}
		return moved;
	}
	
	public PresenterService( PDFView pdfView ) {
		this.pdfView = pdfView;
		
		strokePaint = new Paint();
		strokePaint.setStyle( Paint.Style.STROKE );
		strokePaint.setStrokeWidth( 5.0f );
		strokePaint.setColor( Color.RED );
		
		// Registers for PDF events, so onPDFReady and onStatusChanged run on this service.
		pdfView.getPDF().addListener( this );
	}
	public void clear(){
		// With presenter mode off, isFocused is false, so the stored focus is dropped and nothing is
		// rendered.
		boolean focused = isFocused();
		focusedAnnotation = null;
		if( focused ){
			renderFocusChange();
		}
	}
	public boolean isFocused(){
		return presenterModeOn && focusedAnnotation != null ;
	}
	public void next(){
		if( presenterModeOn == false ) return;
		if( moveFocus( true ) ) renderFocusChange();
	}
	@Override
	public void onClose( PDFEvent event ) {}
	
	@Override
	public void onMemoryLack( PDFEvent event ) {}
	
	@Override
	public void onOpen( PDFEvent event ) {}
	
	/**
	 * Reads the wrap setting from page 0's piece info and uses false when it is absent.
	 */
	@Override
	public void onPDFReady( PDFEvent event ) {
		// Used for moving between page
		keepPage = pdfView.getPDF().pagePieceInfoGetBooleanValue( 0 
			, "ezPDFPlayer", "Presenter.KeepPage" , false );
	}
	
	@Override
	public void onStatusChanged( PDFEvent event ) {
		// When page is changed then clear focused annotation
		if( event.pageEvented ){ 
			this.clear();
			// With focus now null, next focuses the first annotation of the new page, even after
			// moving backward.
			if( presenterModeOn ) this.next();
		}
	}
	
	@Override
	public void onStatusChanging( PDFEvent event ) {}
	public void previous(){
		if( presenterModeOn == false ) return;
		if( moveFocus( false ) ) renderFocusChange();
	}
	/**
	 * Draw a rectangle on the selection
	 */
	public boolean renderSinglePageOverlayPresenter( Canvas c , 
		int renderPage , float zoom , float offsetInMagX , float offsetInMagY ){
		if( isFocused() ){
			RectF r = focusedAnnotation.getArea( zoom );
			if( r == null ) return false;
			// save and restore keep the translation from affecting later drawing on this canvas.
			c.save();
			c.translate( offsetInMagX , offsetInMagY );
			c.drawRect( DrawUtil.expand( r , 10f ) , strokePaint );
			c.restore();
			return true;
		}
		return false;
	}
	public void setPresenterModeOn( boolean presenterModeOn ) {
		this.presenterModeOn = presenterModeOn;
	}
	public void tapAnnotation(){
		if( isFocused() ){
			pdfView.invokeLinkedAnimationObject(
				focusedAnnotation.getPage() , focusedAnnotation.getRefNo() );
		}
	}
	
	public boolean zoomAnnotation(){
		if( isFocused() ){
			
			// Fit area
			RectF r = focusedAnnotation.getArea( 1f );
			// Takes the area at zoom 1, enlarged through DrawUtil.expandScale with 1.5, as the fit
			// area on the focused page, which is the subtitle's page when one is set.
			pdfView.updateFitAreaDirectly( focusedAnnotation.getPage() ,
				DrawUtil.expandScale( r , 1.5f ) );
			return true;
			
		} else {
			return false;
		}
	}
}
