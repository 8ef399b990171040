/*
 * Keeps a text selection for the page shown in a PDFView: start and end carets plus the highlight
 * quads between them. It also runs a column fit mode that zooms the view onto one text column. The
 * selection is used inside methods synchronized on the instance; the column list, current column,
 * page and index are written under columnLock here and by ColumnLoadThread. Column loaders run on
 * new threads bracketed by notifyLoadingStart and notifyLoadingEnd, then call fitCurrentColumn and
 * setColumnFit. The constructor registers with the PDF and the zoom service and detach removes
 * both; page changes and newly opened documents clear the selection.
 */
package udk.android.reader.view.pdf;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.CaretPosition;
import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.PDFEvent;
import udk.android.reader.pdf.PDFListener;
import udk.android.reader.pdf.TextColumn;
import udk.android.reader.pdf.TextParagraph;
import udk.android.reader.pdf.selection.PDFPageSelection;
import udk.android.reader.pdf.selection.QuadrangleSelection;
import udk.android.reader.pdf.selection.RectangleSelection;
import udk.android.util.AssignChecker;
import udk.android.util.DrawUtil;
import udk.android.util.LogUtil;

/**
 * 텍스트 선택 서비스.<br>
 * 사용자가 선택한 문서 영역(뷰 좌표)으로 PDF 영역(PDF 좌표)을 검색하여 하이라이트 데이터를 가져오고 이 내용을 쉽게 해석하고 다루기 위한 API가 제공된다.<br>
 * 생성 시 PDF와 ZoomService에 리스너로 등록된다.
 */
public class TextSelectionService implements PDFListener, ZoomListener {
	/**
	 * Package-private so ColumnLoadThread can read columns from the same document.
	 */
	PDF pdf;
	private PDFView pdfView;
	private CaretPosition startCaret;
	private CaretPosition endCaret;
	private List<QuadrangleSelection> highlightSelections;
	private List<TextSelectionListener> listeners;
	
	/**
	 * Column list of columnPage; columns, currentColumn, columnPage and columnIndex are shared
	 * with ColumnLoadThread and written under columnLock by the loaders.
	 */
	List<TextColumn> columns;
	TextColumn currentColumn;
	Object columnLock = new Object();
	/**
	 * columnPage is the page the list was read for, 0 after onOpen; columnIndex is currentColumn's
	 * position in the list, -1 after onOpen or a miss in loadColumnAt.
	 */
	int columnPage, columnIndex;
	/**
	 * Changed only by setColumnFit; paragraphs, current column and column area are reported as
	 * null while it is false.
	 */
	private boolean columnFitActive;
	
	/**
	 * 인스턴스를 생성한다.
	 * @param rv 연결할 PDFView 객체
	 */
	TextSelectionService(PDFView rv){
		pdfView = rv;
		pdf = pdfView.getPDF();
		// detach removes both registrations; until then this service keeps receiving PDF and zoom
		// events.
		pdf.addListener(this);
		pdfView.getZoomService().addListener(this);
		
		listeners = new ArrayList<TextSelectionListener>();
	}
	
	private void notifySelectionActivated(){
		for(TextSelectionListener l : listeners)
			l.onTextSelectionActivated(null);
	}
	
	private void notifyNoSelectableText(){
		for(TextSelectionListener l : listeners)
			l.onNoSelectableTextInPage(null);
	}
	
	private void notifyColumnFitTargetChanged(){
		for(TextSelectionListener l : listeners)
			l.onColumnFitTargetChanged(null);
	}
	
	final List<TextParagraph> getTextParagraphs(){
		if(columnFitActive)
			return pdf.getTextParagraphList(currentColumn);
		return null;
	}
	
	final boolean isColumnFitActive(){ return columnFitActive; }
	
	/**
	 * Searches back from the shown page, stepping through each page's columns with stepColumn
	 * until one is found. If none is left, the loop ends with p at 0 and currentColumn null, so
	 * fitCurrentColumn fails and column fit is turned off.
	 */
	final void selectPreviousColumn(){
		notifyLoadingStart();
		new Thread(){
			public final void run(){
				int p;
				for(p = pdf.getPage(); p > 0; p--){
					stepColumn(p, false);
					if(currentColumn != null) break;
				}
				
				notifyLoadingEnd();
				
				if(fitCurrentColumn(p)){
					if(!isColumnFitActive())
						setColumnFit(true);
				}else{
					setColumnFit(false);
				}
					
			}
		}.start();
	}
	
	/**
	 * Forward counterpart that runs through the last page inclusive; running out leaves p one past
	 * getPageCount, no current column and column fit off.
	 */
	final void selectNextColumn(){
		notifyLoadingStart();
		new Thread(){
			public final void run(){
				int p;
				for(p = pdf.getPage(); p <= pdf.getPageCount(); p++){
					stepColumn(p, true);
					if(currentColumn != null) break;
				}
				
				notifyLoadingEnd();
				
				if(fitCurrentColumn(p)){
					if(!isColumnFitActive())
						setColumnFit(true);
				}else{
					setColumnFit(false);
				}
					
			}
		}.start();
	}
	
	/**
	 * 지정한 페이지의 칼럼 목록에서 현재 칼럼을 한 칸 앞(뒤)으로 옮긴다. 페이지가 바뀌면 칼럼 목록을 다시 읽는다.
	 */
	private void stepColumn(int page, boolean forward){
		synchronized(columnLock) {
			if(columns == null || page != columnPage){
				columns = pdf.getTextColumnListSL(page);
				columnPage = page;
				// An empty or missing list clears currentColumn so the caller goes on to another
				// page.
				if(AssignChecker.isEmpty(columns)){
					currentColumn = null;
					return;
				}
				// Entering a page seeds the index one step outside the list, so the step below
				// lands on the first column going forward (-1 to 0) or the last going back (3
				// columns: 3 to 2).
				columnIndex = (forward ? -1 : columns.size());
			}
			
			// Running off either end clears currentColumn and leaves columnIndex as it was;
			// callers read the null as a cue to try the next page.
			if(forward && columnIndex+1 >= columns.size()){
				currentColumn = null;
				return;
			}else if(!forward && columnIndex-1 < 0){
				currentColumn = null;
				return;
			}
			
			if(forward) columnIndex++;
			else columnIndex--;
			currentColumn = columns.get(columnIndex);
		}
	}
	
	/**
	 * 지정한 페이지의 칼럼 목록에서 뷰 좌표를 포함하는 칼럼을 현재 칼럼으로 정한다.
	 */
	private void loadColumnAt(int page, float vx, float vy){
		synchronized(columnLock) {
			// The cached list is reused while the page stays the same; only a page change reads it
			// again.
			if(page != columnPage){
				columns = pdf.getTextColumnListSL(page);
				columnPage = page;
			}
			// Reset before the search, so a miss leaves -1 and null.
			columnIndex = -1;
			currentColumn = null;
			if(AssignChecker.isAssigned(columns)){
				// Column rectangles are scaled by the current zoom to view coordinates; the first
				// column in list order that contains the point wins.
				float zoom = pdf.getZoom();
				for(int i=0; i<columns.size(); i++){
					if(columns.get(i).getRectangleSelection().area(zoom).contains(vx, vy)){
						columnIndex = i;
						currentColumn = columns.get(i);
						return;
					}
				}
			}
		}
	}

	/**
	 * Turning on blocks pre-rendering and fires onColumnFitActivated on every call, even if
	 * already active, which is why ColumnLoadThread and the select methods check isColumnFitActive
	 * first. Turning off allows pre-rendering again, releases any scroll lock and fires
	 * onColumnFitDeactivated only if fit had been active.
	 */
	void setColumnFit(boolean b){
		RenderedPDF rp = pdfView.getRenderedPDF();
		if(b){
			rp.setProhibitPreRendering(true);
			columnFitActive = true;
			for(TextSelectionListener l : listeners)
				l.onColumnFitActivated(null);
		}else{
			rp.setProhibitPreRendering(false);
			
			boolean before = columnFitActive;
			columnFitActive = false;
			InteractionService is = pdfView.getInteractionService();
			if(is.getHScrollLock() || is.getVScrollLock())
				is.deactivateScrollLock();
			
			if(before)
				for(TextSelectionListener l : listeners)
					l.onColumnFitDeactivated(null);
		}
	}
	
	final void deactivateColumnFit(){
		setColumnFit(false);
	}
	
	final int getColumnIndex(){ return columnIndex; }
	
	final TextColumn getCurrentColumn(){
		if(columnFitActive) return currentColumn;
		else return null;
	}
	
	/**
	 * Tests only the cached list, skipping columns of pages other than the shown one; any
	 * exception is logged and yields null.
	 */
	final TextColumn getColumnAt(float vx, float vy){
		try {
			int page = pdf.getPage();
			float zoom = pdf.getZoom();
			synchronized(columnLock) {
				if(AssignChecker.isAssigned(columns)){
					for(TextColumn column : columns){
						if(column != null && page == column.getPage()
								&& column.getRectangleSelection().area(zoom).contains(vx, vy))
							return column;
					}
				}
				return null;
			}
		} catch (Exception e) {
			LogUtil.e(e);
			return null;
		}
	}
	
	/**
	 * Resolves the view point to a caret, widens it to its word's start and end and selects that
	 * word. Returns false without events when the document is not open or no caret is found; fires
	 * onNoSelectableTextInPage when the word has no highlight.
	 */
	final synchronized boolean selectWordAt(float vx, float vy){
		if(!pdf.isOpened() || pdf.isClosedOrReadyForClose()) return false;
		
		CaretPosition cp = pdf.findCaretPos(pdf.getPage(), pdf.getZoom(), vx, vy);
		if(cp == null) return false;
		CaretPosition sp = cp.startInWord();
		CaretPosition ep = cp.endInWord();
		List<QuadrangleSelection> list = pdf.getHighlightInRange(sp, ep);
		if(AssignChecker.isAssigned(list)){
			highlightSelections = list;
			startCaret = sp;
			endCaret = ep;
			
			notifySelectionActivated();
			
			return true;
		}else{
			notifyNoSelectableText();
			
			return false;
		}
	}
	
	/**
	 * Same update as selectWordAt for given carets, without the check that the document is open.
	 */
	final synchronized void selectRange(CaretPosition start, CaretPosition end){
		List<QuadrangleSelection> list = pdf.getHighlightInRange(start, end);
		if(AssignChecker.isAssigned(list)){
			highlightSelections = list;
			startCaret = start;
			endCaret = end;
			
			notifySelectionActivated();
		}else{
			notifyNoSelectableText();
		}
	}
	
	/**
	 * Selects between two view points on the shown page; unlike selectWordAt it fires no listener
	 * events either way.
	 */
	final synchronized boolean selectRangeAt(float vsx, float vsy, float vex, float vey){
		if(!pdf.isOpened() || pdf.isClosedOrReadyForClose()) return false;
		
		CaretPosition sp = pdf.findCaretPos(pdf.getPage(), pdf.getZoom(), vsx, vsy);
		CaretPosition ep = pdf.findCaretPos(pdf.getPage(), pdf.getZoom(), vex, vey);
		if(sp == null || ep == null) return false;
		List<QuadrangleSelection> list = pdf.getHighlightInRange(sp, ep);
		if(AssignChecker.isAssigned(list)){
			highlightSelections = list;
			startCaret = sp;
			endCaret = ep;
			
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * These two and getSelectionStartCaret/getSelectionEndCaret return the same fields.
	 */
	final synchronized CaretPosition getStartCaretPos(){ return startCaret; }
	
	final synchronized CaretPosition getEndCaretPos(){ return endCaret; }
	
	final synchronized CaretPosition getSelectionStartCaret(){ return startCaret; }
	
	final synchronized CaretPosition getSelectionEndCaret(){ return endCaret; }
	
	/**
	 * Expects an active selection: startCaret and endCaret are used unchecked and the first quad
	 * must be a PDFPageSelection.
	 */
	final synchronized void moveStartCaret(float vx, float vy){
		if(!pdf.isOpened() || pdf.isClosedOrReadyForClose()) return;
		
		if(AssignChecker.isAssigned(highlightSelections)){
			PDFPageSelection p = (PDFPageSelection) highlightSelections.get(0);
			double[] pt = p.getPgPts();
			float zoom = pdf.getZoom();
			int[] dpt = pdf.devPts(p.getPage(), zoom, pt);
			// Takes back the half-cursor offset that getStartCursorPoint adds along the direction
			// from the quad's point 0 (dpt[0], dpt[1]) to point 3 (dpt[6], dpt[7]), so dragging
			// the drawn handle maps to the text edge beside it.
			vx -= LibConfiguration.SIZE_PX_CURSOR/2 * DrawUtil.normalize(dpt[6] - dpt[0]);
			vy -= LibConfiguration.SIZE_PX_CURSOR/2 * DrawUtil.normalize(dpt[7] - dpt[1]);
		}
		CaretPosition cp = pdf.findCaretPos(pdf.getPage(), pdf.getZoom(), vx, vy);
		if(cp == null) return;
		List<QuadrangleSelection> list = pdf.getHighlightInRange(cp, endCaret);
		if(AssignChecker.isAssigned(list)){
			// A caret at word 0, char 0 is taken only when the current start is already in word 0;
			// any other caret with a highlight is taken.
			if((startCaret.wordIndex == 0) || (cp.wordIndex != 0 || cp.charIndex != 0)){
				highlightSelections = list;
				startCaret = cp;
			}
		}
	}
	
	/**
	 * Mirror of moveStartCaret for the end handle, using the last quad and the point 2 to point 1
	 * direction that getEndCursorPoint uses.
	 */
	final synchronized void moveEndCaret(float vx, float vy){
		if(!pdf.isOpened() || pdf.isClosedOrReadyForClose()) return;
		
		if(AssignChecker.isAssigned(highlightSelections)){
			PDFPageSelection l = (PDFPageSelection) highlightSelections.get(highlightSelections.size()-1);
			double[] pt = l.getPgPts();
			float zoom = pdf.getZoom();
			int[] dpt = pdf.devPts(l.getPage(), zoom, pt);
			vx -= LibConfiguration.SIZE_PX_CURSOR/2 * DrawUtil.normalize(dpt[2] - dpt[4]);
			vy -= LibConfiguration.SIZE_PX_CURSOR/2 * DrawUtil.normalize(dpt[3] - dpt[5]);
		}
		CaretPosition cp = pdf.findCaretPos(pdf.getPage(), pdf.getZoom(), vx, vy);
		if(cp == null) return;
		List<QuadrangleSelection> list = pdf.getHighlightInRange(startCaret, cp);
		if(AssignChecker.isAssigned(list)){
			if((endCaret.wordIndex == 0) || (cp.wordIndex != 0 || cp.charIndex != 0)){
				highlightSelections = list;
				endCaret = cp;
			}
		}
	}
	
	@Override
	public void onZoomActivated(ZoomEvent e) {}

	@Override
	public void onZoomEnd(ZoomEvent e) {
		// Any finished zoom ends column fit unless the event asks to keep the scroll lock state.
		if(!e.dontChangeScrollLockState)
			setColumnFit(false);
	}

	@Override
	public void onBeforeZoomEnd(ZoomEvent e) {}

	@Override
	public void onStatusChanged(PDFEvent e) {
		if(e.pageEvented){
			clearSelection();
			
			// A page change always drops the selection but keeps column fit when the new page is
			// the one the columns were loaded for.
			if(columnFitActive && columnPage != e.page)
				setColumnFit(false);
		}
	}
	
	@Override
	public void onStatusChanging(PDFEvent event) {}
	
	@Override
	public void onOpen(PDFEvent e) {
		clearSelection();
		
		setColumnFit(false);
		// Column cache is reset so the next load reads the new document's lists.
		synchronized(columnLock) {
			columns = null;
			currentColumn = null;
			columnPage = 0;
			columnIndex = -1;
		}
		
		pdfView.getRenderedPDF().setProhibitPreRendering(false);
	}

	@Override
	public void onPDFReady(PDFEvent e) {}
	
	@Override
	public void onClose(PDFEvent e) {}

	@Override
	public void onMemoryLack(PDFEvent e) {}
	
	/**
	 * On a new thread, finds the image blocks under the view point on page p and zooms so they
	 * fill the surface; with no block found or the page changed, runs r instead. Column fit state
	 * is not touched.
	 */
	final void fitColumnAsync(final int p, final float vx, final float vy, final Runnable r){
		notifyLoadingStart();
		
		new Thread(){
			public final void run(){
				RectF pr = null;
				
				List<RectangleSelection> blocks = pdf.getImageBlockList(p);
				if(!AssignChecker.isEmpty(blocks)){
					float zoom = pdf.getZoom();
					// Dividing by the zoom gives page units at zoom 1, matching area(1.0f).
					float pcx = vx/zoom, pcy = vy/zoom;
					RectF fr = null;
					// Grows a region in list order: the first block holding the point starts it,
					// and each later block that holds the point or meets the region so far is
					// joined; blocks before the first hit are never added.
					for(RectangleSelection s : blocks){
						RectF rs = s.area(1.0f);
						if(rs.contains(pcx, pcy)){
							if(fr == null){
								fr = rs;
								continue;
							}
						}else if(fr == null || !RectF.intersects(fr, rs)){
							continue;
						}
						fr.union(rs);
					}
					
					if(fr != null) pr = new RectF(fr.left, fr.top, fr.right, fr.bottom);
				}
				
				notifyLoadingEnd();
					
				if(pr != null && p == pdf.getPage()){
					RenderedPDF rp = pdfView.getRenderedPDF();
					pr = DrawUtil.expand(pr, LibConfiguration.COLUMN_FITTING_PADDING);
					// The side that fills the surface first sets the zoom, so the whole padded
					// region fits.
					float zoom = Math.min(
							pdfView.getRenderedSurface().width / pr.width(), 
							pdfView.getRenderedSurface().height/ pr.height());
					// If that zoom is below, or under 0.1 above, the page's own zoom, the view is
					// only centered, and not even that in ebook mode.
					if(zoom - pdfView.getZoomService().getPageZoom(p) < 0.1f){
						
						if(!rp.isEbookMode()){
							ZoomService zs = pdfView.getZoomService();
							RenderedSurface rs = zs.renderedSurface;
							zs.centerAt(rs.width / 2, rs.height / 2);
						}
					}else{
						RenderedSurface rst = pdfView.getRenderedSurface();
						float hs = 0, he = 0, vs = 0, ve = 0;
						// Puts the region's center at the surface center: surface 1000 wide,
						// center x 300, zoom 2.5 gives x0 = 500 - 750 = -250, the page's left edge
						// in view coordinates.
						float x0 = rst.width / 2 - pr.centerX() * zoom;
						float x1 = x0 + pdf.getPageWidth(p, zoom);
						float y0 = rst.height / 2 - pr.centerY() * zoom;
						float y1 = y0 + pdf.getPageHeight(p, zoom);
						vs = y0; ve = y1; hs = x0; he = x1;
						pdfView.getZoomService().zoomTo(zoom, new RectF(hs, vs, he, ve));
					}
				}else{
					if(r != null) r.run();
				}
			}
		}.start();
	}
	
	final void refreshColumnFit(){
		int p = pdf.getPage();
		// A failed fit, including no current column, turns column fit off.
		if(!fitCurrentColumn(p)){
			setColumnFit(false);
		}
	}
	
	final void loadColumnsAsync(final float vx, final float vy, final Runnable r){
		notifyLoadingStart();
		// The page is captured before the thread starts; if another page is shown by the time
		// loading ends, nothing is fitted and r is not run.
		final int p = pdf.getPage();
		new Thread(){
			public final void run(){
				loadColumnAt(p, vx, vy);
				
				notifyLoadingEnd();
				
				if(p == pdf.getPage()){
					// r is the fallback when no column is under the point or fitting fails.
					if(fitCurrentColumn(p)){
						setColumnFit(true);
						return;
					}
					if(r != null) r.run();
				}
			}
		}.start();
	}
	
	/**
	 * Computes a zoom and a page rectangle in view coordinates that fill the surface with
	 * currentColumn plus padding, applies them and locks scrolling across the column. Returns
	 * false when there is no current column or anything throws.
	 */
	boolean fitCurrentColumn(int page){
		try {
			if(currentColumn == null) return false;
			
			RenderedSurface rs = pdfView.getRenderedSurface();
			
			float hs = 0, he = 0, vs = 0, ve = 0;
			RectangleSelection area = currentColumn.getRectangleSelection();
			RectF bounds = area.area(1.0f);
			// bounds stays in page units at zoom 1; each placement below multiplies by zoom.
			bounds = DrawUtil.expand(bounds, LibConfiguration.COLUMN_FITTING_PADDING);
			
			float zoom;
			// 0 - none, 1 - 90, 2 - 180, 3 - 270
			int pageRot = ((pdf.getTextColumnRotationSL(
					currentColumn.getPage(), 
					currentColumn.getFlowIndex(), 
					currentColumn.getColumnIndex()) % 360) + 360) % 360 / 90;
			// pageRot folds any rotation in degrees into quarter turns 0 to 3, negatives included:
			// -90 gives (-90 % 360 + 360) % 360 = 270, then 3. With COLUMN_FITTING_WITH_ROTATION
			// off every column is fitted as unrotated.
			int rotInSurface = (LibConfiguration.COLUMN_FITTING_WITH_ROTATION ? pageRot : 0);
			
			// For quarter turns the column's height is matched to the surface height, otherwise
			// its width to the surface width: width 360 on a 1080 surface gives zoom 3.
			if(rotInSurface == 1 || rotInSurface == 3){
				zoom = rs.height / bounds.height();
			}else{
				zoom = rs.width / bounds.width();
			}
			
			if(rotInSurface == 1){ // rotate page 90
				rs = pdfView.getRenderedSurface();
				int pw = pdf.getPageWidth(page, zoom);
				float y0 = 0 - bounds.top * zoom;
				float y1 = y0 + pdf.getPageHeight(page, zoom);
				float base, right;
				// A column wider than the surface at this zoom has its right edge on the surface's
				// right edge, a narrower one is centered; hs works out to base - right * zoom, and
				// the column top sits at y 0.
				if(bounds.width() * zoom > rs.width){
					base = rs.width;
					right = bounds.right;
				}else{
					base = rs.width / 2;
					right = bounds.centerX();
				}
				float x1 = base + (pw - right * zoom);
				hs = x1 - pw; he = x1; vs = y0; ve = y1;
			}else if(rotInSurface == 2){ // rotate page 180
				rs = pdfView.getRenderedSurface();
				int ph = pdf.getPageHeight(page, zoom);
				float x0 = 0 - bounds.left * zoom;
				float x1 = x0 + pdf.getPageWidth(page, zoom);
				float base, bottom;
				// The left edge sits at x 0; a column taller than the surface has its bottom on
				// the surface bottom, a shorter one is centered.
				if(bounds.height() * zoom > rs.height){
					base = rs.height;
					bottom = bounds.bottom;
				}else{
					base = rs.height / 2;
					bottom = bounds.centerY();
				}
				float y1 = base + (ph - bottom * zoom);
				hs = x0; he = x1; vs = y1 - ph; ve = y1;
			}else if(rotInSurface == 3){ // rotate page 270
				rs = pdfView.getRenderedSurface();
				float y0 = 0 - bounds.top * zoom;
				float y1 = y0 + pdf.getPageHeight(page, zoom);
				float base = 0, left;
				// The top sits at y 0; a column wider than the surface starts at x 0, a narrower
				// one is centered.
				if(bounds.width() * zoom > rs.width){
					left = bounds.left;
				}else{
					base = rs.width / 2;
					left = bounds.centerX();
				}
				float x0 = base - left * zoom;
				float x1 = x0 + pdf.getPageWidth(page, zoom);
				hs = x0; he = x1; vs = y0; ve = y1;
			}else{
				RectF fr = computePageRect(page, zoom, bounds);
				hs = fr.left;
				he = fr.right;
				vs = fr.top;
				ve = fr.bottom;
			}
			
			// A column on another page, as selectNextColumn or selectPreviousColumn can find, is
			// shown through updateDirectly; on the shown page the zoom service applies the change.
			if(page != pdf.getPage()){
				pdfView.updateDirectly(page, zoom, new RectF(hs, vs, he, ve));
			}else{
				pdfView.getZoomService().zoomTo(zoom, new RectF(hs, vs, he, ve));
			}
			
			// Vertical lock for quarter turns, horizontal otherwise, so scrolling runs only along
			// the column.
			if(rotInSurface == 1 || rotInSurface == 3){
				pdfView.getInteractionService().activateVScrollLock();
			}else{
				pdfView.getInteractionService().activateHScrollLock();
			}
			
			// Only an already active fit reports a new target; a first activation is reported by
			// setColumnFit.
			if(columnFitActive)
				notifyColumnFitTargetChanged();
			
			return true;
		} catch (Exception e) {LogUtil.e(e);}
		return false;
	}

	/**
	 * 회전 없이 칼럼을 화면 폭에 맞출 때의 페이지 영역(뷰 좌표)을 구한다.
	 */
	private RectF computePageRect(int page, float zoom, RectF bounds){
		RenderedSurface rs = pdfView.getRenderedSurface();
		
		// The column's left edge goes to x 0. A column taller than the surface starts at its top,
		// a shorter one is centered: top 100, bottom 300, zoom 3, surface 1600 high gives y0 = 800
		// - 200 * 3 = 200.
		float x0 = 0 - bounds.left * zoom;
		float x1 = x0 + pdf.getPageWidth(page, zoom);
		float y0;
		if(bounds.height() * zoom > rs.height){
			y0 = 0 - bounds.top * zoom;
		}else{
			y0 = rs.height / 2 - bounds.centerY() * zoom;
		}
		float y1 = y0 + pdf.getPageHeight(page, zoom);
		return new RectF(x0, y0, x1, y1);
	}
	
	/**
	 * margin is in page units and added before scaling: left 50, margin 10, zoom 2 gives 80.
	 */
	final RectF getCurrentColumnArea(float zoom, float margin){
		if(columnFitActive && currentColumn != null){
			RectF fr = currentColumn.getRectangleSelection().area(1.0f);
			return new RectF(
					(fr.left-margin) * zoom, 
					(fr.top-margin) * zoom, 
					(fr.right+margin) * zoom, 
					(fr.bottom+margin) * zoom);
		}
		return null;
	}
	
	final synchronized List<QuadrangleSelection> getSelections(){
		return highlightSelections;
	}

	/**
	 * Anchors the start handle at the first quad's point 3 (dev[6], dev[7]), pushed half the
	 * cursor size further along the direction from point 0; moveStartCaret removes the same
	 * offset.
	 */
	final synchronized PointF getStartCursorPoint(float zoom){
		try {
			if(highlightSelections == null) return null;
			
			QuadrangleSelection r = highlightSelections.get(0);
			double[] pt = r.getPgPts();
			int[] dev = pdf.devPts(r.getPage(), zoom, pt);
			return new PointF(
					dev[6] + LibConfiguration.SIZE_PX_CURSOR / 2 * DrawUtil.normalize(dev[6]-dev[0]),
					dev[7] + LibConfiguration.SIZE_PX_CURSOR / 2 * DrawUtil.normalize(dev[7]-dev[1]));
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return null;
	}
	
	/**
	 * Anchors the end handle at the last quad's point 1 (dev[2], dev[3]), pushed away from point
	 * 2.
	 */
	final synchronized PointF getEndCursorPoint(float zoom){
		try {
			if(highlightSelections == null) return null;
			
			QuadrangleSelection r = highlightSelections.get(highlightSelections.size()-1);
			double[] pt = r.getPgPts();
			int[] dev = pdf.devPts(r.getPage(), zoom, pt);
			return new PointF(
					dev[2] + LibConfiguration.SIZE_PX_CURSOR / 2 * DrawUtil.normalize(dev[2]-dev[4]),
					dev[3] + LibConfiguration.SIZE_PX_CURSOR / 2 * DrawUtil.normalize(dev[3]-dev[5]));
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return null;
	}
	
	final synchronized String getSelectedText(){
		if(startCaret == null || endCaret == null) return null;
			
		// Text is read from the shown page.
		return pdf.getTextInRange(pdf.getPage(), startCaret, endCaret);
	}
	
	final boolean hasSelection(){
		boolean result = false;
		// Locks the same monitor as the synchronized methods, so clearSelection can call it while
		// already holding that lock.
		synchronized (this) {
			result = (highlightSelections != null);
		}
		return result;
	}
	
	/**
	 * Unions the quads at zoom 1, truncates the corners to whole numbers and converts them with
	 * pgPts on the shown page; the first quad's page labels the result.
	 */
	final synchronized RectangleSelection getSelectionRectangle(){
		if(highlightSelections == null) return null;
		
		RectF fr = null;
		int p = 0;
		for(QuadrangleSelection s : highlightSelections){
			if(fr == null){
				p = s.getPage();
				fr = s.area(1.0f);
			}else{
				fr.union(s.area(1.0f));
			}
		}

		{
			int vx0 = (int) fr.left;
			int vy0 = (int) fr.top;
			int vx1 = (int) fr.right;
			int vy1 = (int) fr.bottom;
			int[] pt = new int[]{vx0, vy0, vx1, vy1};
			double[] lptx = pdf.pgPts(pdf.getPage(), 1, pt);
			
			return new RectangleSelection(pdf, p, lptx);
		}
	}
	
	public List<String> instantGetHittedText(int p, float zoom, RectF r){
		return instantGetHittedText(pdf, p, zoom, r);
	}
	
	/**
	 * Adds the text of each word on page p whose quads, scaled by zoom, meet r; char 0 to 1000000
	 * is used as one word's range, and each word is added at most once, in word order.
	 */
	public static List<String> instantGetHittedText(PDF pdf, int p, float zoom, RectF r){
		List<String> result = new ArrayList<String>();
		int wcs = pdf.getWordCount(p);
		CaretPosition sp, ep;
		List<QuadrangleSelection> qs;
		for(int i=0; i<wcs; i++){
			sp = new CaretPosition(i, 0);
			ep = new CaretPosition(i, 1000000);
			qs = pdf.getHighlightInRange(p, sp, ep);
			if(AssignChecker.isAssigned(qs)) for(int j=qs.size()-1; j>=0; j--){
				if(RectF.intersects(qs.get(j).area(zoom), r)){
					result.add(pdf.getTextInRange(p, sp, ep));
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Does nothing and fires no event when there is no selection.
	 */
	final synchronized void clearSelection(){
		if(!hasSelection()) return;
		
		highlightSelections = null;
		startCaret = null;
		endCaret = null;
		
		for(TextSelectionListener l : listeners)
			l.onTextSelectionDeactivated(null);
	}
	
	/**
	 * Returns the page's quads that meet r, using words 0 to 10000000 as the range for page p. A
	 * non-zero ratio trims that fraction of each quad's height from top and bottom before the
	 * test: height 40, ratio 0.25 tests the middle 20.
	 */
	public List<QuadrangleSelection> instantGetHittedTextBlockAreas(int p, float zoom, RectF r, float ratio){
		CaretPosition sp = new CaretPosition(0, 0);
		CaretPosition ep = new CaretPosition(10000000, 0);
		List<QuadrangleSelection> qs = pdf.getHighlightInRange(p, sp, ep);

		// Walks backwards so removing an entry does not shift ones still to be checked.
		if(AssignChecker.isAssigned(qs)) for(int j=qs.size()-1; j>=0; j--){
			RectF rr = qs.get(j).area(zoom);
			if(ratio != 0){
				float by = rr.height() * ratio;
				rr.top += by;
				rr.bottom -= by;
			}
			if(RectF.intersects(rr, r));
			else qs.remove(j);
		}
		return qs;
	}
	
	final void notifyLoadingStart(){
		for(TextSelectionListener l : listeners)
			l.onNeedLoadingStart();
	}
	
	final void notifyLoadingEnd(){
		for(TextSelectionListener l : listeners)
			l.onNeedLoadingEnd();
	}
	
	final void addListener2(TextSelectionListener l){
		// A listener already present is not added twice.
		if(!listeners.contains(l)) listeners.add(l);
	}
	
	final void removeListener2(TextSelectionListener l){
		listeners.remove(l);
	}
	
	/**
	 * Undoes the constructor's registrations.
	 */
	final void detach(){
		pdfView.getZoomService().removeListener(this);
		pdf.removeListener(this);
	}
	
}
