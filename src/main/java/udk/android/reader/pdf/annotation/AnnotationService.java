/*
 * Manages every annotation operation of one open PDF and keeps a per-page cache of annotation
 * objects in step with the native document. Most new annotations follow a two-phase flow. A *Start
 * method builds a provisional object with default styling, a fresh random nm and the default
 * author, then caches it. The matching *EndConfirm commits it natively, or removes it from the
 * cache when the native add fails. After a commit, listeners may be notified, the document may be
 * saved, and the nm may be recorded for undo. The cache is discarded whenever the PDF's state uid
 * differs from the uid stored with it. XFDF import and export, link and marked-text XML,
 * flattening, selection and screen filtering all read from that cache.
 */
package udk.android.reader.pdf.annotation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.env.LibConstant;
import udk.android.reader.pdf.CaretPosition;
import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.PDFEvent;
import udk.android.reader.pdf.PDFException;
import udk.android.reader.pdf.PDFListener;
import udk.android.reader.pdf.PageAnnotations;
import udk.android.reader.pdf.TextAnnotationUserData;
import udk.android.reader.pdf.action.Action;
import udk.android.reader.pdf.form.FormFieldWidget;
import udk.android.reader.pdf.selection.RectangleSelection;
import udk.android.reader.res.Message;
import udk.android.util.AssignChecker;
import udk.android.util.DrawUtil;
import udk.android.util.LogUtil;
import udk.android.util.PDFUtil;
import udk.android.util.RegexUtil;
import udk.android.util.StateObject;
import udk.android.util.SystemUtil;
import udk.android.util.ThreadUtil;
import udk.android.util.Workable;
import udk.android.util.xml.XMLManager;

/**
 * Registered as a PDFListener so that opening a document resets the cache, the link highlights and
 * the undo history. Most setters write the change to the native document, save only when
 * LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY is on, and then fire updated and often
 * appearance-changed events.
 */
public class AnnotationService implements PDFListener {

	/**
	 * Every native read and write goes through this document. The service adds itself as a
	 * listener on it in the constructor.
	 */
	private PDF pdf;

	/**
	 * Maps a 1-based page number to its looked-up annotations. Code that reads or writes the map
	 * synchronizes on it. The whole map is cleared whenever the PDF state uid no longer equals
	 * cachedStateUid.
	 */
	private SparseArray<PageAnnotations> pageAnnotationCache;
	/**
	 * Pages whose links are currently highlighted. toggleHighlightLinks uses it to decide between
	 * on and off. It is emptied when the state uid changes or a document opens.
	 */
	private List<Integer> highlightedPages;
	private LinkedList<String> instantHistory;
	/**
	 * Held while an annotation's alpha is changed. This stops a transparency update from
	 * interleaving with the temporary opaque render in getRenderRenderAnnotSlice.
	 */
	private Object renderLock;
	/**
	 * Set by addFreehandStart and cleared when an ink stroke is confirmed or cancelled.
	 * getNowCreatingFreehand reads it.
	 */
	private Annotation creatingFreehand;
	/**
	 * Current selection, or null. Removal and flatten paths deselect before they touch an
	 * annotation that equals it.
	 */
	private Annotation selectedAnnotation;
	/**
	 * When set, each page is passed through this filter right after the native lookup and before
	 * it is cached. Pages cached earlier are not filtered again.
	 */
	private AnnotationLookupFilter lookupFilter;
	/**
	 * Decides whether markup annotations are shown on screen. Null means all of them are
	 * displayed.
	 */
	private MarkupAnnotationScreenFilter markupScreenFilter;
	private List<AnnotationListener> listeners;
	/**
	 * State uid that the page cache was built for. Compared in lookupAnnotations, cacheAnnotation,
	 * isAnnotationsLookupProcessed and onOpen.
	 */
	private String cachedStateUid;
	/**
	 * State uid that highlightedPages belongs to. Compared only by toggleHighlightLinks.
	 */
	private String highlightStateUid;

	/**
	 * 생성자
	 * @param pdf
	 */
	public AnnotationService(PDF pdf) {

		this.pdf = pdf;
		// Subscribing here means onOpen runs for each document opened on this PDF. Undo history is
		// not created, so it stays off until instantHistoryInit is called.
		this.pdf.addListener(this);
		this.pageAnnotationCache = new SparseArray<PageAnnotations>();
		this.highlightedPages = new ArrayList<Integer>();
		this.listeners = new ArrayList<AnnotationListener>();
		this.renderLock = new Object();
	}

	/**
	 * <p>Listener 추가</p>
	 * @param listener
	 */
	public void addListener(AnnotationListener listener) {

		// Adding the same listener again is ignored, so each listener gets at most one callback
		// per event.
		if (this.listeners.contains(listener)) return;
		this.listeners.add(listener);
	}

	/*
	 * Figure Service
	 */

	/**
	 * <p>사각형 주석 추가</p>
	 * @param pageNo
	 * @return
	 */
	public SquareAnnotation addRectangleStart(int pageNo) {

		// Starts with no geometry (null). The caller draws the shape, then finishes with
		// addClosedFigureEndConfirm or addClosedFigureEndCancel.
		SquareAnnotation annotation = new SquareAnnotation(this.pdf, pageNo, null);

		annotation.setArgb(LibConfiguration.ANNOTATION_COLOR_FIGURE);
		annotation.setHasInnerArgb(LibConfiguration.ANNOTATION_COLOR_FIGURE_INNER_EXISTS);
		// The fill colour takes the annotation's own alpha, so the interior is as transparent as
		// the stroke. The same step appears in the oval, line, polygon and textbox starters.
		annotation.setInnerArgb(DrawUtil.applyAlpha(LibConfiguration.ANNOTATION_COLOR_FIGURE_INNER, annotation.getAlpha()));
		annotation.setBorderWidth(LibConfiguration.ANNOTATION_BORDERWIDTH_FIGURE);

		// Assigns the nm, author and subject, then caches the annotation so page lookups see it
		// while it is being drawn.
		this.registerClosedFigure(annotation);

		return annotation;
	}

	/**
	 * <p>원 주석 추가</p>
	 * @param pageNo
	 * @return
	 */
	public CircleAnnotation addOvalStart(int pageNo) {

		// Same defaults and flow as addRectangleStart, with an ellipse in place of a rectangle.
		CircleAnnotation annotation = new CircleAnnotation(this.pdf, pageNo, null);

		annotation.setArgb(LibConfiguration.ANNOTATION_COLOR_FIGURE);
		annotation.setHasInnerArgb(LibConfiguration.ANNOTATION_COLOR_FIGURE_INNER_EXISTS);
		annotation.setInnerArgb(DrawUtil.applyAlpha(LibConfiguration.ANNOTATION_COLOR_FIGURE_INNER, annotation.getAlpha()));
		annotation.setBorderWidth(LibConfiguration.ANNOTATION_BORDERWIDTH_FIGURE);

		this.registerClosedFigure(annotation);

		return annotation;
	}

	/**
	 * <p>직선 주석 추가</p>
	 * @param pageNo
	 * @return
	 */
	public LineAnnotation addLineStart(int pageNo) {

		// Both head types start as "None". registerClosedFigure accepts it, so a line is committed
		// through addClosedFigureEndConfirm like the other closed figures.
		LineAnnotation annotation = new LineAnnotation(this.pdf, pageNo, null, null, "None", "None");

		annotation.setArgb(LibConfiguration.ANNOTATION_COLOR_FIGURE);
		annotation.setHasInnerArgb(LibConfiguration.ANNOTATION_COLOR_FIGURE_INNER_EXISTS);
		annotation.setInnerArgb(DrawUtil.applyAlpha(LibConfiguration.ANNOTATION_COLOR_FIGURE_INNER, annotation.getAlpha()));
		annotation.setBorderWidth(LibConfiguration.ANNOTATION_BORDERWIDTH_FIGURE);

		this.registerClosedFigure(annotation);

		return annotation;
	}

	/**
	 * <p>화살표 주석 추가</p>
	 * @param pageNo
	 * @return
	 */
	public LineAnnotation addArrowStart(int pageNo) {

		LineAnnotation annotation = this.addLineStart(pageNo);

		// Only the start head becomes an open arrow; the end head keeps "None" from addLineStart.
		annotation.setStartHeadType("OpenArrow");

		return annotation;
	}

	/**
	 * <p>폴리곤 주석 추가 시작</p>
	 * @param pageNo
	 * @param vertexCount
	 * @return
	 */
	public PolygonAnnotation addPolygonStart(int pageNo, int vertexCount) {

		// Does the same init-and-cache steps as registerClosedFigure directly. The vertex count is
		// fixed here, before drawing, and the shape is committed through addPolygonEndConfirm.
		PolygonAnnotation annotation = new PolygonAnnotation(this.pdf, pageNo, null);

		annotation.setVertexCount(vertexCount);
		annotation.setArgb(LibConfiguration.ANNOTATION_COLOR_POLYGON);
		annotation.setHasInnerArgb(LibConfiguration.ANNOTATION_COLOR_POLYGON_INNER_EXISTS);
		annotation.setBorderWidth(LibConfiguration.ANNOTATION_BORDERWIDTH_POLYGON);
		annotation.setInnerArgb(DrawUtil.applyAlpha(LibConfiguration.ANNOTATION_COLOR_POLYGON_INNER, annotation.getAlpha()));

		this.initNewAnnotation(annotation);
		this.cacheAnnotation(annotation);

		return annotation;
	}

	/**
	 * <p>폴리곤 주석 추가 적용</p>
	 * @param current
	 * @return
	 */
	public PolygonAnnotation addPolygonEndConfirm(PolygonAnnotation current) {

		return this.addPolygonEndConfirm(current, true);
	}

	/**
	 * <p>폴리곤 주석 추가 적용</p>
	 * @param current
	 * @param fireEvent
	 * @return
	 */
	public PolygonAnnotation addPolygonEndConfirm(PolygonAnnotation current, boolean fireEvent) {

		// If the native add fails, the provisional polygon leaves the cache and null is returned.
		// No event, save or history entry happens in that case.
		if (this.pdf.addPolygon(current) == false)
		{
			this.uncacheAnnotation(current);
			return null;
		}

		// Passing fireEvent false lets XFDF import create placeholders quietly and announce them
		// once with the imported event.
		if (fireEvent)
		{
			AnnotationEvent event = new AnnotationEvent();
			event.current = current;
			this.fireAnnotationAdded(event);
		}

		if (LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY)
			this.saveDocument();

		this.creatingFreehand = null;

		// history
		this.instantHistoryRegist(current);

		return current;
	}

	/**
	 * <p>이미지 주석 추가 시작 (Bitmap)</p>
	 * @param pageNo
	 * @param src
	 * @return
	 */
	public ImageAnnotation addImageStart(int pageNo, Bitmap src) {

		ImageAnnotation annotation = new ImageAnnotation(this.pdf, pageNo, null);

		// The bitmap source is attached before caching. The Stamp branch of importAnnotation uses
		// this overload with an image decoded from the XML.
		annotation.setSrc(src);

		this.registerClosedFigure(annotation);

		return annotation;
	}

	/**
	 * <p>이미지 주석 추가 시작 (이미지 경로로)</p>
	 * @param pageNo
	 * @param srcPath
	 * @return
	 */
	public ImageAnnotation addImageStart(int pageNo, String srcPath) {

		ImageAnnotation annotation = new ImageAnnotation(this.pdf, pageNo, null);

		// Same as the Bitmap overload, but the image is referenced by a file path.
		annotation.setSrcPath(srcPath);

		this.registerClosedFigure(annotation);

		return annotation;
	}

	/**
	 * <p>자유곡선 주석 시작</p>
	 * @param pageNo
	 * @return
	 */
	public InkAnnotation addFreehandStart(int pageNo) {

		// Ink keeps no fill colour; only the stroke colour and width come from the freehand
		// defaults.
		InkAnnotation annotation = new InkAnnotation(this.pdf, pageNo, null, false);

		annotation.setArgb(LibConfiguration.ANNOTATION_COLOR_FREEHAND);
		annotation.setBorderWidth(LibConfiguration.ANNOTATION_BORDERWIDTH_FREEHAND);

		this.initNewAnnotation(annotation);
		this.cacheAnnotation(annotation);

		// Remembered so getNowCreatingFreehand can return the stroke in progress until it is
		// confirmed or cancelled.
		this.creatingFreehand = annotation;

		return annotation;
	}

	/**
	 * <p>자유곡선 주석 끝. 적용</p>
	 * @param current
	 * @return
	 */
	public InkAnnotation addFreehandEndConfirm(InkAnnotation current) {

		return this.addFreehandEndConfirm(current, true);
	}

	/**
	 * <p>자유곡선 주석 끝. 적용</p>
	 * @param current
	 * @param fireEvent
	 * @return
	 */
	public InkAnnotation addFreehandEndConfirm(InkAnnotation current, boolean fireEvent) {

		// The predraw flag is set before the native add, so the committed ink already carries it.
		current.setBitmapLookupTimePredraw(true);

		// On native failure the stroke is removed from the cache and null is returned.
		// creatingFreehand is not cleared on this path.
		if (this.pdf.addInk(current) == false)
		{
			this.uncacheAnnotation(current);
			return null;
		}

		if (fireEvent)
		{
			AnnotationEvent event = new AnnotationEvent();
			event.current = current;
			this.fireAnnotationAdded(event);
		}

		if (LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY)
			this.saveDocument();

		this.creatingFreehand = null;

		// history
		this.instantHistoryRegist(current);

		return current;
	}

	/**
	 * <p>자유곡성 주석 끝. 취소</p>
	 * @param current
	 */
	public void addFreehandEndCancel(InkAnnotation current) {

		// Cancelling only drops the cached stroke and the in-progress reference. Nothing was
		// written to the document, so nothing needs undoing there.
		this.uncacheAnnotation(current);
		this.creatingFreehand = null;
	}

	/**
	 * <p>사각형 영역 선택 주석 시작</p>
	 * @param pageNo
	 * @return
	 */
	public SquareAreaSelectionAnnotation addSquareAreaSelectionStart(int pageNo) {

		// 먼저 기존 선택 주석 삭제
		PageAnnotations pageAnnots = this.getPageAnnotationsFromCached(pageNo);
		// Keeps at most one area selection per page: any existing AreaSelectionAnnotation instants
		// are removed from the cache before the new one is made.
		if (pageAnnots != null)
		{
			List<InstantAnnotation> instants = pageAnnots.getInstantAnnotations();
			if (AssignChecker.isAssigned(instants))
			{
				// The matches are gathered first and removed afterwards, so the instants list is
				// not changed while it is being iterated.
				List<Annotation> removes = new ArrayList<Annotation>();
				for (Annotation instant : instants)
					if (instant instanceof AreaSelectionAnnotation)
						removes.add(instant);

				for (Annotation remove : removes)
					this.uncacheAnnotation(remove);
			}
		}

		// No initNewAnnotation here. An area selection gets no nm, author or subject and is never
		// written to the document; it lives only in the cache.
		SquareAreaSelectionAnnotation annotation = new SquareAreaSelectionAnnotation(this.pdf, pageNo, null);

		this.cacheAnnotation(annotation);

		return annotation;
	}

	/**
	 * <p>사각형 영역 선택 완료. 적용</p>
	 * @param current
	 */
	public void addSquareAreaSelectionEndConfirm(SquareAreaSelectionAnnotation current) {

		// The drawn area is read at zoom 100 and turned back into page points at the same zoom.
		// This stores the final on-screen rectangle as page coordinates.
		RectF area = current.area(100F);

		current.setPgPts(this.pdf.pgPts(current.getPage(), 100F, area));

		// Only an added event is fired. There is no native add, save or history entry, because the
		// selection is transient.
		AnnotationEvent event = new AnnotationEvent();
		event.current = current;
		this.fireAnnotationAdded(event);
	}

	/**
	 * <p>이미지 주석 추가 적용</p>
	 * @param current
	 */
	public void addImageEndConfirm(ImageAnnotation current) {

		this.addImageEndConfirm(current, true);
	}

	/**
	 * <p>이미지 주석 추가 적용</p>
	 * @param current
	 * @param fireEvent
	 */
	public void addImageEndConfirm(ImageAnnotation current, boolean fireEvent) {

		// Returns nothing. On native failure the image is silently removed from the cache.
		if (this.pdf.addImage(current) == false)
		{
			this.uncacheAnnotation(current);
			return;
		}

		if (fireEvent)
		{
			AnnotationEvent event = new AnnotationEvent();
			event.current = current;
			this.fireAnnotationAdded(event);
		}

		if (LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY)
			this.saveDocument();

		this.instantHistoryRegist(current);
	}

	/**
	 * <p>이미지 주석 추가 취소</p>
	 * @param current
	 */
	public void addImageEndCancel(ImageAnnotation current) {

		this.uncacheAnnotation(current);
	}

	/*
	 * File Attachment Service
	 */

	/**
	 * <p>첨부 주석 추가</p>
	 * @param path
	 * @param pageNo
	 * @param zoom
	 * @param x
	 * @param y
	 * @return
	 */
	public FileAttachmentAnnotation addFileAttachment(String path, int pageNo, float zoom, int x, int y) {
		return this.addFileAttachment(path, pageNo, zoom, x, y, true);
	}

	/**
	 * <p>첨부 주석 추가</p>
	 * @param path
	 * @param pageNo
	 * @param zoom
	 * @param x
	 * @param y
	 * @param fireEvent
	 * @return
	 */
	public FileAttachmentAnnotation addFileAttachment(String path, int pageNo, float zoom, int x, int y, boolean fireEvent) {

		// Unlike the figure flow, caching waits until the native add has succeeded, so a failure
		// leaves nothing to remove from the cache.
		FileAttachmentAnnotation annotation = new FileAttachmentAnnotation(this.pdf, pageNo, null, LibConfiguration.ANNOTATION_FILEATTACHMENT_NAME);

		annotation.setSrcPath(path);
		annotation.setArgb(LibConfiguration.ANNOTATION_COLOR_FILEATTACHMENT);
		this.initNewAnnotation(annotation);

		// x and y are a screen position at the given zoom; the native call places the attachment
		// icon there.
		if (this.pdf.addFileAttachment(annotation, zoom, x, y, false) == false)
			return null;

		this.cacheAnnotation(annotation);

		if (fireEvent)
		{
			AnnotationEvent event = new AnnotationEvent();
			event.current = annotation;
			this.fireAnnotationAdded(event);
		}

		if (LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY)
			this.saveDocument();

		// history
		this.instantHistoryRegist(annotation);

		return annotation;

	}

	/**
	 * <p>첨부 주석 추가 (진행 다이얼로그 표시, 완료 후 workable 호출)</p>
	 * @param context
	 * @param path
	 * @param pageNo
	 * @param zoom
	 * @param x
	 * @param y
	 * @param workable : 추가된 주석을 받는다. 실패 시 null
	 */
	public void uiAddFileAttachment(Context context, final String path, final int pageNo, final float zoom, final int x, final int y, final Workable<FileAttachmentAnnotation> workable) {

		// A holder carries the result from the work runnable to the completion runnable. A null
		// value reaches workable when the add failed.
		final StateObject<FileAttachmentAnnotation> result = new StateObject<FileAttachmentAnnotation>();

		ThreadUtil.uiBackgroundExecuteWithProgressDialog(context, Message.PROCESSING, new Runnable() {

			@Override
			public void run() {

				result.value = addFileAttachment(path, pageNo, zoom, x, y);
			}
		}, new Runnable() {

			@Override
			public void run() {

				// workable may be null, in which case the result is dropped.
				if (workable != null)
					workable.work(result.value);
			}
		});
	}

	/*
	 * Note Service
	 */

	/**
	 * <p>Note 주석 추가</p>
	 * @param subject
	 * @param contents
	 * @param pageNo
	 * @param zoom
	 * @param x
	 * @param y
	 * @return
	 */
	public TextAnnotation addNote(String subject, String contents, int pageNo, float zoom, int x, int y) {

		return this.addNote(subject, contents, pageNo, zoom, x, y, true);
	}

	/**
	 * <p>Note 주석 추가</p>
	 * @param subject
	 * @param contents
	 * @param pageNo
	 * @param zoom
	 * @param x
	 * @param y
	 * @param fireEvent
	 * @return
	 */
	public TextAnnotation addNote(String subject, String contents, int pageNo, float zoom, int x, int y, boolean fireEvent) {

		return this.addNote(subject, contents, pageNo, zoom, x, y, null, fireEvent);
	}

	/**
	 * <p>Note 주석 추가</p>
	 * @param subject
	 * @param contents
	 * @param pageNo
	 * @param zoom
	 * @param x
	 * @param y
	 * @param exData
	 * @param fireEvent
	 * @return
	 */
	public TextAnnotation addNote(String subject, String contents, int pageNo, float zoom, int x, int y, TextAnnotationUserData exData, boolean fireEvent) {

		TextAnnotation annotation = new TextAnnotation(this.pdf, pageNo, null, LibConfiguration.ANNOTATION_NOTE_NAME);

		annotation.setArgb(LibConfiguration.ANNOTATION_COLOR_NOTE);

		// The extra data is stored under five EX_ user-data keys, which restoreUserData reads back
		// on XFDF import. The bitmap is stored as a Base64 string.
		if (exData != null)
		{
			annotation.setUserData("EX_ICON", exData.exIcon);
			annotation.setUserData("EX_ICON_WIDTH", exData.exIconWidth);
			annotation.setUserData("EX_ICON_HEIGHT", exData.exIconHeight);
			annotation.setUserData("EX_URL", exData.exURL);
			annotation.setUserData("EX_IMAGE", TextAnnotationUserData.convertBitmapToBase64String(exData.exImage));
		}

		this.initNewAnnotation(annotation);
		// A non-null subject replaces the type-name subject set by initNewAnnotation; a null
		// subject keeps that default.
		if (subject != null)
			annotation.setSubject(subject);

		if (this.pdf.addNote(annotation, zoom, x, y) == false)
			return null;

		// Contents are written after the native add with appearance update and events both off, so
		// listeners hear only the single added event below.
		if (AssignChecker.isAssigned(contents))
			this.updateAnnotationContents(annotation, contents, false, false);

		this.cacheAnnotation(annotation);

		if (fireEvent)
		{
			AnnotationEvent event = new AnnotationEvent();
			event.current = annotation;
			this.fireAnnotationAdded(event);
		}

		if (LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY)
			this.saveDocument();

		// history
		this.instantHistoryRegist(annotation);

		return annotation;
	}

	/*
	 * Freetext Service
	 */

	/**
	 * <p>텍스트 박스 주석 추가</p>
	 * @param pageNo
	 * @return
	 */
	public FreeTextAnnotation addTextBoxStart(int pageNo) {

		// Textbox defaults mirror the figure defaults but use the textbox colour, fill, border and
		// font size settings.
		FreeTextAnnotation annotation = new FreeTextAnnotation(this.pdf, pageNo, null);

		annotation.setFontSize(LibConfiguration.ANNOTATION_FONTSIZE_TEXTBOX);
		annotation.setArgb(LibConfiguration.ANNOTATION_COLOR_TEXTBOX);
		annotation.setHasInnerArgb(LibConfiguration.ANNOTATION_COLOR_TEXTBOX_INNER_EXISTS);
		annotation.setInnerArgb(DrawUtil.applyAlpha(LibConfiguration.ANNOTATION_COLOR_TEXTBOX_INNER, annotation.getAlpha()));
		annotation.setBorderWidth(LibConfiguration.ANNOTATION_BORDERWIDTH_TEXTBOX);

		this.registerClosedFigure(annotation);

		return annotation;
	}

	/**
	 * <p>타자기 주석 추가</p>
	 * @param pageNo
	 * @return
	 */
	public FreeTextTypeWriterAnnotation addTypeWriterStart(int pageNo) {

		// When the typewriter feature is off, null is returned. importAnnotation checks the same
		// flag before calling this.
		if (LibConfiguration.USE_ANNOTATION_TYPEWRITER == false)
			return null;

		FreeTextTypeWriterAnnotation annotation = new FreeTextTypeWriterAnnotation(this.pdf, pageNo, null);

		annotation.setFontSize(LibConfiguration.ANNOTATION_FONTSIZE_TEXTBOX);
		annotation.setArgb(LibConfiguration.ANNOTATION_COLOR_TEXTBOX);

		this.registerClosedFigure(annotation);

		return annotation;
	}

	/**
	 * <p>닫힌 도형 주석 추가 적용. 위치 및 영역 크기</p>
	 * @param current
	 */
	public void addClosedFigureEndConfirm(ClosedFigureAnnotation current) {

		this.addClosedFigureEndConfirm(current, true);
	}

	/**
	 * <p>닫힌 도형 주석 추가 적용. 위치 및 영역 크기</p>
	 * @param current
	 * @param fireEvent
	 */
	public void addClosedFigureEndConfirm(ClosedFigureAnnotation current, boolean fireEvent) {

		// Commits any closed figure: rectangle, oval, line, textbox, typewriter or image started
		// through registerClosedFigure. On native failure it only removes the figure from the
		// cache.
		if (this.pdf.addClosedFigure(current) == false)
		{
			this.uncacheAnnotation(current);
			return;
		}

		if (fireEvent)
		{
			AnnotationEvent event = new AnnotationEvent();
			event.current = current;
			this.fireAnnotationAdded(event);
		}

		if (LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY)
			this.saveDocument();

		// history
		this.instantHistoryRegist(current);
	}

	/**
	 * <p>닫힌 도형 주석 추가 취소</p>
	 * @param current
	 */
	public void addClosedFigureEndCancel(ClosedFigureAnnotation current) {

		this.uncacheAnnotation(current);
	}

	/*
	 * Reply Service
	 */

	/**
	 * <p>답글 추가</p>
	 * @param pageNo
	 * @param refNoAnnotation
	 * @param author
	 * @param contents
	 * @param context
	 * @return
	 */
	public Reply addReply(int pageNo, int refNoAnnotation, String author, String contents, Context context) {

		// Replies are never cached and fire no event. They exist only in the native reply chain
		// under the annotation with refNoAnnotation.
		Reply reply = new Reply(this.pdf, pageNo);

		this.initNewAnnotation(reply);

		reply.setAuthor(author);
		reply.setContents(contents);

		// Returns null without saving when the native insert fails.
		if (this.pdf.addReply(pageNo, refNoAnnotation, reply) == false)
			return null;

		// With a context, the reply's author becomes the default author and is written to local
		// settings. importReply passes null, so imports do not change the default.
		if (context != null)
		{
			LibConfiguration.ANNOTATION_AUTHOR = author;
			LibConfiguration.updateLocalSetting(context, LibConstant.GLOBAL_CONFKEY_ANNOTATION_AUTHOR, LibConfiguration.ANNOTATION_AUTHOR);
		}

		if (LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY)
			this.saveDocument();

		return reply;
	}

	/*
	 * UI Reply Service
	 */

	/**
	 * <p>현재 답변을 추가하기위한 UI dialog open</p>
	 * @param context : 다이얼로그를 Open 시키기 위한 인터페이스
	 * @param annotation : annotation 정보
	 * @param runnable : reply 성공후 이후 작업이 필요하다면 정의
	 */
	public void uiAddReply(final Context context, final Annotation annotation, final Runnable runnable) {

		// Builds a dialog with an author field and a contents field, using 5 dip of padding
		// converted to pixels.
		int paddingPX = (int)LibConfiguration.dip2pixel(5);

		LinearLayout addReply = new LinearLayout(context);
		addReply.setOrientation(LinearLayout.VERTICAL);
		addReply.setPadding(paddingPX, paddingPX, paddingPX, paddingPX);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		final EditText author = new EditText(context);
		author.setHint(Message.AUTHOR);
		author.setText(LibConfiguration.ANNOTATION_AUTHOR);
		author.setSingleLine(true);

		// In collaboration mode the author field cannot take focus, so the configured author
		// cannot be edited here.
		if (LibConfiguration.USE_COLLABORATION) {
			author.setFocusable(false);
			author.setFocusableInTouchMode(false);
		}

		addReply.addView(author, param);

		final EditText contents = new EditText(context);
		contents.setHint(Message.PLEASE_INPUT_CONTENTS);
		addReply.addView(contents, param);

		if(SystemUtil.needWhiteBackgroundForTheme(context)) {
			addReply.setBackgroundColor(Color.WHITE);
		}

		new AlertDialog.Builder(context)
		.setTitle(Message.REPLY)
		.setView(addReply)
		.setPositiveButton(Message.CONFIRM, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// The keyboard is hidden through whichever field currently has focus.
				SystemUtil.hideSoftInput((author.hasFocus() ? author : contents), null);

				String authorText = author.getText().toString();

				// An empty author falls back to the default author.
				if (AssignChecker.isEmpty(authorText))
				{
					authorText = LibConfiguration.ANNOTATION_AUTHOR;
				}

				String contentsText = contents.getText().toString();

				// Empty contents become Message.NONE, so a reply is never saved with blank text.
				if (AssignChecker.isEmpty(contentsText))
					contentsText = Message.NONE;

				// The reply is attached to the target annotation's refNo on its page. The
				// follow-up runnable runs only when the insert succeeded.
				Reply success = addReply(annotation.getPage(), annotation.getRefNo(), authorText, contentsText, context);

				if (success != null)
				{
					if (runnable != null)
						runnable.run();
				}
			}
		}).show();

		// Focus is requested after show() so the cursor starts in the contents field rather than
		// the author field.
		contents.requestFocus(); // 내용 입력란에 포커스
	}


	/**
	 * <p>현재 답변에 대한 UI dialog open</p>
	 * @param context : 다이얼로그를 Open 시키기 위한 인터페이스
	 * @param reply : reply 정보
	 * @param runnable : 이후 작업이 필요하다면 정의
	 */
	public void uiHandleReply(final Context context, final Reply reply, final Runnable runnable) {


		final List<String> items = new ArrayList<String>();
		items.add(Message.REPLY);

		// Delete is offered only for a reply that has no replies of its own, so a reply with
		// children cannot be removed from this menu.
		if (reply.hasReplies() == false)
			items.add(Message.DELETE);

		new AlertDialog.Builder(context)
		.setItems(items.toArray(new String[] {}), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// The tapped item is identified by its text, because the index of Delete depends
				// on whether it was added to the list.
				String item = items.get(which);

				if (item.equals(Message.REPLY)) // 답글 달기
				{
					uiAddReply(context, reply, runnable);
				}
				else if (item.equals(Message.DELETE)) // 삭제
				{
					// Removes the reply natively without touching the cache or firing removed
					// events, since replies are not cached.
					pdf.removeAnnotation(reply);

					if (LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY)
						saveDocument();

					if (runnable != null)
						runnable.run();
				}

			}
		}).show();
	}

	/**
	 * <p>주석 삭제 확인 다이얼로그 후 삭제</p>
	 * @param context
	 * @param annotation
	 */
	public void uiRemoveAnnotationIfConfirm(Context context, final Annotation annotation) {

		// Removal goes through removeAnnotation only after the user confirms; Cancel has no
		// listener.
		new AlertDialog.Builder(context)
		.setMessage(Message.WOULDYOU_DELETE_THIS_ANNOTATION)
		.setPositiveButton(Message.CONFIRM, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				removeAnnotation(annotation);
			}
		})
		.setNegativeButton(Message.CANCEL, null)
		.show();
	}

	/*
	 * Link Service
	 */

	/**
	 * <p>링크 문서 전체 하이라이트</p>
	 * @param pageNo
	 * @param on : false,true = 해제, 터치된 링크에 대해 하이라이트
	 */
	public void highlightLinks(int pageNo, boolean on) {

		// Disabled globally by LINK_HIGHLIGHT. A page without links does nothing and fires no
		// event.
		if (LibConfiguration.LINK_HIGHLIGHT == false)
			return;

		List<Annotation> links = this.getLinks(pageNo);

		if (AssignChecker.isEmpty(links))
			return;

		// Every link on the page gets the same highlight colour, and turning off sets a fully
		// transparent value.
		for (Annotation annotation : links)
			((LinkAnnotation)annotation).setLinkHighlightColor(on ? 0x22880055 : 0x00000000);

		if (on)
		{
			if (this.highlightedPages.contains(pageNo) == false)
				this.highlightedPages.add(pageNo);
		}
		else
		{
			// The value is boxed so List.remove(Object) removes the page number itself rather than
			// the element at index pageNo.
			this.highlightedPages.remove(new Integer(pageNo));
		}

		// One appearance event carries all the page's links so they can be redrawn together.
		AnnotationEvent event = new AnnotationEvent();
		event.currents = links;

		this.fireAnnotationAppearenceChanged(event);
	}

	/**
	 * <p>링크 문서 전체 하이라이트</p>
	 * @param pageNo
	 */
	public void toggleHighlightLinks(int pageNo) {

		if (LibConfiguration.LINK_HIGHLIGHT == false)
			return;

		// If the PDF state changed since the last toggle, the remembered pages belong to an old
		// state and are forgotten first.
		if(this.pdf.getUnsafeUidForCurrentStateCaching().equals(this.highlightStateUid) == false)
		{
			this.highlightedPages.clear();
			this.highlightStateUid = this.pdf.getUnsafeUidForCurrentStateCaching();
		}

		// A page not yet in the list is switched on, otherwise off. For example, toggling page 4
		// twice turns it on, then off.
		boolean on = this.highlightedPages.contains(pageNo) == false;
		this.highlightLinks(pageNo, on);
	}

	/**
	 * <p>링크 하이라이트 처리</p>
	 * @param link
	 */
	public void highlight(LinkAnnotation link) {

		if (LibConfiguration.LINK_HIGHLIGHT == false)
			return;

		// Highlights one link without adding its page to highlightedPages, so a later toggle of
		// that page still treats it as off.
		link.setLinkHighlightColor(0x22880055);

		AnnotationEvent event = new AnnotationEvent();
		event.current = link;

		this.fireAnnotationAppearenceChanged(event);

	}

	/**
	 * <p>페이지 링크정보 조회</p>
	 * @param pageNo
	 * @return
	 */
	public List<Annotation> getLinks(int pageNo) {

		// Triggers a page lookup if needed, which fires the lookup event, before reading the
		// cache.
		if(this.isAnnotationsLookupProcessed(pageNo) == false)
			this.lookupAnnotations(pageNo);

		// The class filter compares exact classes, so only objects whose class is LinkAnnotation
		// itself are returned. The result is null when the page has no cached annotations.
		List<Class<? extends Annotation>> classes = new ArrayList<Class<? extends Annotation>>();
		classes.add(LinkAnnotation.class);

		return this.getAnnotationsFromCached(pageNo, null, classes);
	}

	/**
	 * <p>페이지 링크 정보 XML 구성</p>
	 * @param pageNo
	 * @return
	 */
	private String getPageLinksXML(int pageNo) {

		List<Annotation> links = this.getLinks(pageNo);

		if (AssignChecker.isEmpty(links))
			return null; // 링크 주석 없음

		StringBuffer buffer = new StringBuffer();

		for (Annotation annotation : links)
		{
			// The action is looked up with key "D" first and then "U". Annotations yielding
			// neither are skipped.
			Action action = Action.fromAnnotation(this.pdf, annotation, "D");

			if (action == null)
				action = Action.fromAnnotation(this.pdf, annotation, "U");

			if (action != null)
			{
				// Only actions of kind 1 or 4 are written. The URI is escaped for its attribute.
				if (AssignChecker.in(action.getKind(), new int[] { 1, 4 }))
				{
					buffer.append("<link ");
					buffer.append("page=\"" + pageNo + "\" ");
					buffer.append("type=\"" + action.getKind() + "\" ");
					buffer.append("destPage=\"" + action.getDestPage() + "\" ");
					buffer.append("destURI=\"" + escapeXmlAttribute(action.getDestURI()) + "\" ");

					// rect holds the four page-point values in stored order. pgPts {10, 20, 110,
					// 60} is written as rect="10.0,20.0,110.0,60.0" because doubles are
					// concatenated.
					double[] pgPts = annotation.getPgPts();
					buffer.append("rect=\"" + pgPts[0] + "," + pgPts[1] + "," + pgPts[2] + "," + pgPts[3] + "\" ");

					buffer.append("/>");
				}

				// Each action obtained here is disposed once written, including kinds that were
				// not written.
				action.dispose();
			}
		}

		return buffer.toString();
	}

	/**
	 * Escapes the five XML special characters for use inside a double-quoted attribute.
	 */
	private static String escapeXmlAttribute(String value) {

		if (value == null)
			return null;

		// & is replaced first so the entities added by the later replacements are not escaped
		// again. a"b&c becomes a&quot;b&amp;c. A null value returns null, which string
		// concatenation writes as null.
		return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;");
	}

	/**
	 * <p>모든 링크 정보 조회</p>
	 * @return
	 */
	public String getLinkListAsXML() {

		StringBuffer buffer = new StringBuffer();

		buffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		buffer.append("<links>");

		// 문서 페이지 수 만큼 반복
		int pages = this.pdf.getPageCount();
		// Walks pages 1 to the page count inclusive, so links on every page are looked up and
		// cached. A document with no links yields only the declaration and an empty
		// <links></links>.
		for (int i = 1 ; i <= pages ; i++)
		{
			String pageLinks = this.getPageLinksXML(i);
			if (AssignChecker.isAssigned(pageLinks))
				buffer.append(pageLinks);
		}

		buffer.append("</links>");

		return buffer.toString();
	}

	/**
	 * <p>페이지 링크 정보 조회</p>
	 * @param pageNo
	 * @return
	 */
	public String getLinkListAsXML(int pageNo) {

		StringBuffer buffer = new StringBuffer();

		buffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		buffer.append("<links>");

		// pageNo 참조하는 문서 페이지 링크 정보 조회
		String pageLinks = this.getPageLinksXML(pageNo);
		// The single-page form wraps one page's links in the same envelope as the whole-document
		// form.
		if (AssignChecker.isAssigned(pageLinks))
			buffer.append(pageLinks);

		buffer.append("</links>");

		return buffer.toString();
	}

	/*
	 * TextMarkup Service
	 */

	/**
	 * <p>형광펜 주석 추가</p>
	 * @param pageNo
	 * @param posA
	 * @param posB
	 * @return
	 */
	public TextMarkupAnnotation addHihglight(int pageNo, CaretPosition posA, CaretPosition posB) {

		return this.addHihglight(pageNo, posA, posB, true);
	}

	/**
	 * <p>형광펜 주석 추가</p>
	 * @param pageNo
	 * @param posA
	 * @param posB
	 * @param fireEvent
	 * @return
	 */
	public TextMarkupAnnotation addHihglight(int pageNo, CaretPosition posA, CaretPosition posB, boolean fireEvent) {

		// Highlight, underline and strike-out differ only in class and default colour; all three
		// share addTextMarkup.
		TextMarkupAnnotation annotation = new HighlightAnnotation(this.pdf, pageNo, null, null);

		annotation.setArgb(LibConfiguration.ANNOTATION_COLOR_HIGHLIGHT);

		return this.addTextMarkup(annotation, posA, posB, fireEvent);
	}

	/**
	 * <p>밑줄 주석 추가</p>
	 * @param pageNo
	 * @param posA
	 * @param posB
	 * @return
	 */
	public TextMarkupAnnotation addUnderline(int pageNo, CaretPosition posA, CaretPosition posB) {

		return this.addUnderline(pageNo, posA, posB, true);
	}

	/**
	 * <p>밑줄 주석 추가</p>
	 * @param pageNo
	 * @param posA
	 * @param posB
	 * @param fireEvent
	 * @return
	 */
	public TextMarkupAnnotation addUnderline(int pageNo, CaretPosition posA, CaretPosition posB, boolean fireEvent) {

		TextMarkupAnnotation annotation = new UnderlineAnnotation(this.pdf, pageNo, null, null);

		annotation.setArgb(LibConfiguration.ANNOTATION_COLOR_UNDERLINE);

		return this.addTextMarkup(annotation, posA, posB, fireEvent);
	}

	/**
	 * <p>취소선 주석 추가</p>
	 * @param pageNo
	 * @param posA
	 * @param posB
	 * @return
	 */
	public TextMarkupAnnotation addStrikeOut(int pageNo, CaretPosition posA, CaretPosition posB) {

		return this.addStrikeOut(pageNo, posA, posB, true);
	}

	/**
	 * <p>취소선 주석 추가</p>
	 * @param pageNo
	 * @param posA
	 * @param posB
	 * @param fireEvent
	 * @return
	 */
	public TextMarkupAnnotation addStrikeOut(int pageNo, CaretPosition posA, CaretPosition posB, boolean fireEvent) {

		TextMarkupAnnotation annotation = new StrikeOutAnnotation(this.pdf, pageNo, null, null);

		annotation.setArgb(LibConfiguration.ANNOTATION_COLOR_STRIKEOUT);

		return this.addTextMarkup(annotation, posA, posB, fireEvent);
	}

	/**
	 * <p>텍스트 마크업 주석 추가</p>
	 * @param annotation
	 * @param posA
	 * @param posB
	 * @param fireEvent
	 * @return
	 */
	private TextMarkupAnnotation addTextMarkup(TextMarkupAnnotation annotation, CaretPosition posA, CaretPosition posB, boolean fireEvent) {

		// nm, author and subject are set before the native add so the document entry is created
		// with them.
		this.initNewAnnotation(annotation);

		// The caret positions bound the marked text. Caching, events, save and history follow only
		// after the native add succeeds.
		if (this.pdf.addTextMarkup(annotation, posA, posB) == false)
			return null;

		this.cacheAnnotation(annotation);

		if (fireEvent)
		{
			AnnotationEvent event = new AnnotationEvent();
			event.current = annotation;
			this.fireAnnotationAdded(event);
		}

		if (LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY)
			this.saveDocument();

		// history
		this.instantHistoryRegist(annotation);

		return annotation;
	}

	/*
	 * Screen Service
	 */

	/**
	 * <p>화면 주석 적용</p>
	 * @param pageNo
	 * @param zoom
	 * @param pts
	 * @param imageFile
	 * @param playOptionKey
	 * @param playOptionValue
	 * @param action
	 * @param hidden
	 * @return
	 */
	public ScreenAnnotation addScreen(int pageNo, float zoom, RectF pts, File imageFile, String playOptionKey, Bitmap playOptionValue, int action, boolean hidden) {

		// A missing image file returns null before any annotation object is created.
		if (imageFile.exists() == false)
			return null;

		ScreenAnnotation annotation = new ScreenAnnotation(this.pdf, pageNo, null, null, null);

		this.initNewAnnotation(annotation);
		// Screens are forced fully opaque with no border, whatever the defaults say.
		annotation.setAlpha(255);
		annotation.setBorderWidth(0F);

		// pts is a screen rectangle at zoom, converted to page points and wrapped in a
		// RectangleSelection for the native call.
		if (this.pdf.addScreen(annotation, imageFile, playOptionKey, playOptionValue, action, hidden, new RectangleSelection(this.pdf, pageNo, this.pdf.pgPts(pageNo, zoom, pts))) == false)
			return null;

		this.cacheAnnotation(annotation);

		// Unlike most add methods, the added event here is unconditional and no history entry is
		// recorded.
		AnnotationEvent event = new AnnotationEvent();
		event.current = annotation;
		this.fireAnnotationAdded(event);

		if (LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY)
			this.saveDocument();

		return annotation;
	}

	/*
	 * Update Annotation Service
	 */

	/**
	 * <p>주석 색상&투명도 적용</p>
	 * @param context
	 * @param current
	 * @param argb : include alpha value
	 */
	public void updateAnnotationColorAndTransparency(Context context, Annotation current, int argb) {

		this.updateAnnotationColorAndTransparency(context, current, argb, true);
	}

	/**
	 * <p>주석 색상 적용 (페이지, nm 으로)</p>
	 * @param pageNo
	 * @param nm
	 * @param argb
	 */
	public void updateAnnotationColor(int pageNo, String nm, int argb) {

		// Looks in the cache first and falls back to the document. No context is passed, so
		// per-type defaults are left alone.
		Annotation annotation = this.findFromLookuped(pageNo, nm);

		if (annotation == null)
			annotation = this.pdf.getAnnotation(pageNo, nm);

		if (annotation != null)
			this.updateAnnotationColorAndTransparency(null, annotation, argb);
	}

	/**
	 * <p>주석 색상&투명도 적용</p>
	 * @param context
	 * @param current
	 * @param argb
	 * @param fireEvent
	 */
	public void updateAnnotationColorAndTransparency(Context context, Annotation current, int argb, boolean fireEvent) {

		// argb carries alpha, so this one call sets both colour and transparency.
		current.setArgb(argb);

		this.pdf.updateAnnotationColorAndTransparency(current);

		// With a context, the colour becomes the default for new annotations of that kind and is
		// stored. The first matching instanceof branch wins. Kinds with no branch are updated in
		// the document but store no default.
		if (context != null)
		{
			String globalKey = null;
			int globalValue = 0;

			if (current instanceof HighlightAnnotation)
			{
				LibConfiguration.ANNOTATION_COLOR_HIGHLIGHT = argb;
				globalKey = LibConstant.GLOBAL_CONFKEY_ANNOTATION_COLOR_HIGHLIGHT;
				globalValue = LibConfiguration.ANNOTATION_COLOR_HIGHLIGHT;
			}
			else if (current instanceof UnderlineAnnotation)
			{
				LibConfiguration.ANNOTATION_COLOR_UNDERLINE = argb;
				globalKey = LibConstant.GLOBAL_CONFKEY_ANNOTATION_COLOR_UNDERLINE;
				globalValue = LibConfiguration.ANNOTATION_COLOR_UNDERLINE;
			}
			else if (current instanceof StrikeOutAnnotation)
			{
				LibConfiguration.ANNOTATION_COLOR_STRIKEOUT = argb;
				globalKey = LibConstant.GLOBAL_CONFKEY_ANNOTATION_COLOR_STRIKEOUT;
				globalValue = LibConfiguration.ANNOTATION_COLOR_STRIKEOUT;
			}
			else if (current instanceof TextAnnotation)
			{
				LibConfiguration.ANNOTATION_COLOR_NOTE = argb;
				globalKey = LibConstant.GLOBAL_CONFKEY_ANNOTATION_COLOR_NOTE;
				globalValue = LibConfiguration.ANNOTATION_COLOR_NOTE;
			}
			else if (current instanceof InkAnnotation)
			{
				LibConfiguration.ANNOTATION_COLOR_FREEHAND = argb;
				globalKey = LibConstant.GLOBAL_CONFKEY_ANNOTATION_COLOR_FREEHAND;
				globalValue = LibConfiguration.ANNOTATION_COLOR_FREEHAND;
			}
			else if (current instanceof SquareAnnotation || current instanceof CircleAnnotation || current instanceof LineAnnotation)
			{
				LibConfiguration.ANNOTATION_COLOR_FIGURE = argb;
				globalKey = LibConstant.GLOBAL_CONFKEY_ANNOTATION_COLOR_FIGURE;
				globalValue = LibConfiguration.ANNOTATION_COLOR_FIGURE;
			}
			else if (current instanceof FreeTextAnnotation)
			{
				LibConfiguration.ANNOTATION_COLOR_TEXTBOX = argb;
				globalKey = LibConstant.GLOBAL_CONFKEY_ANNOTATION_COLOR_TEXTBOX;
				globalValue = LibConfiguration.ANNOTATION_COLOR_TEXTBOX;
			}
			else if (current instanceof PolygonAnnotation)
			{
				LibConfiguration.ANNOTATION_COLOR_POLYGON = argb;
				globalKey = LibConstant.GLOBAL_CONFKEY_ANNOTATION_COLOR_POLYGON;
				globalValue = LibConfiguration.ANNOTATION_COLOR_POLYGON;
			}

			// 해당하는 설정이 없는 주석은 저장하지 않음
			if (globalKey != null)
				LibConfiguration.updateLocalSetting(context, globalKey, globalValue);
		}

		// Two events are fired: updated for data and appearance-changed for redraw.
		if (LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY)
			this.saveDocument();

		AnnotationEvent event = new AnnotationEvent();
		event.current = current;
		this.fireAnnotationUpdated(event);
		this.fireAnnotationAppearenceChanged(event);
	}

	/**
	 * <p>주석 내부 색 설정 적용 (페이지, nm 으로)</p>
	 * @param pageNo
	 * @param nm
	 * @param exists
	 * @param argb
	 */
	public void updateAnnotationInnerColor(int pageNo, String nm, boolean exists, int argb) {

		// Same lookup order as updateAnnotationColor, with a null context.
		Annotation annotation = this.findFromLookuped(pageNo, nm);

		if (annotation == null)
			annotation = this.pdf.getAnnotation(pageNo, nm);

		if (annotation != null)
			this.updateAnnotationInnerColor(null, annotation, exists, argb);
	}

	/**
	 * <p>주석 내부 색 설정 적용</p>
	 * @param context
	 * @param current
	 * @param exists : 내부 색 사용 여부
	 * @param argb : include alpha value
	 */
	public void updateAnnotationInnerColor(Context context, Annotation current, boolean exists, int argb) {

		// exists turns the fill on or off; the colour is stored either way.
		current.setHasInnerArgb(exists);
		// The annotation's current alpha is applied to the fill. The stored default, however,
		// keeps the raw argb passed in.
		current.setInnerArgb(DrawUtil.applyAlpha(argb, current.getAlpha()));

		this.pdf.updateAnnotationInnerColor(current);

		if (context != null)
		{
			String globalKey = null;
			boolean globalExistsValue = false;
			int globalInnerValue = 0;

			// Only rectangles, ovals, textboxes and polygons store fill defaults, each as two
			// settings: the exists flag and the colour.
			if (current instanceof SquareAnnotation || current instanceof CircleAnnotation)
			{
				LibConfiguration.ANNOTATION_COLOR_FIGURE_INNER_EXISTS = exists;
				LibConfiguration.ANNOTATION_COLOR_FIGURE_INNER = argb;

				globalKey = LibConstant.GLOBAL_CONFKEY_ANNOTATION_COLOR_FIGURE_INNER_EXISTS;
				globalExistsValue = LibConfiguration.ANNOTATION_COLOR_FIGURE_INNER_EXISTS;
				LibConfiguration.updateLocalSetting(context, globalKey, globalExistsValue);

				globalKey = LibConstant.GLOBAL_CONFKEY_ANNOTATION_COLOR_FIGURE_INNER;
				globalInnerValue = LibConfiguration.ANNOTATION_COLOR_FIGURE_INNER;
				LibConfiguration.updateLocalSetting(context, globalKey, globalInnerValue);
			}
			else if (current instanceof FreeTextAnnotation)
			{
				LibConfiguration.ANNOTATION_COLOR_TEXTBOX_INNER_EXISTS = exists;
				LibConfiguration.ANNOTATION_COLOR_TEXTBOX_INNER = argb;

				globalKey = LibConstant.GLOBAL_CONFKEY_ANNOTATION_COLOR_TEXTBOX_INNER_EXISTS;
				globalExistsValue = LibConfiguration.ANNOTATION_COLOR_TEXTBOX_INNER_EXISTS;
				LibConfiguration.updateLocalSetting(context, globalKey, globalExistsValue);

				globalKey = LibConstant.GLOBAL_CONFKEY_ANNOTATION_COLOR_TEXTBOX_INNER;
				globalInnerValue = LibConfiguration.ANNOTATION_COLOR_TEXTBOX_INNER;
				LibConfiguration.updateLocalSetting(context, globalKey, globalInnerValue);
			}
			else if (current instanceof PolygonAnnotation)
			{
				LibConfiguration.ANNOTATION_COLOR_POLYGON_INNER_EXISTS = exists;
				LibConfiguration.ANNOTATION_COLOR_POLYGON_INNER = argb;

				globalKey = LibConstant.GLOBAL_CONFKEY_ANNOTATION_COLOR_POLYGON_INNER_EXISTS;
				globalExistsValue = LibConfiguration.ANNOTATION_COLOR_POLYGON_INNER_EXISTS;
				LibConfiguration.updateLocalSetting(context, globalKey, globalExistsValue);

				globalKey = LibConstant.GLOBAL_CONFKEY_ANNOTATION_COLOR_POLYGON_INNER;
				globalInnerValue = LibConfiguration.ANNOTATION_COLOR_POLYGON_INNER;
				LibConfiguration.updateLocalSetting(context, globalKey, globalInnerValue);
			}
		}

		if (LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY)
			this.saveDocument();

		AnnotationEvent event = new AnnotationEvent();
		event.current = current;
		this.fireAnnotationUpdated(event);
		this.fireAnnotationAppearenceChanged(event);
	}

	/**
	 * <p>주석 테두리 설정 적용</p>
	 * @param context
	 * @param current
	 * @param borderWidth
	 * @param borderStyle
	 */
	public void updateAnnotationBorder(Context context, Annotation current, float borderWidth, int borderStyle) {

		// Width and style are both written, but only the width becomes a per-type default.
		current.setBorderWidth(borderWidth);
		current.setBorderStyle(borderStyle);

		this.pdf.updateAnnotationBorder(current);

		// Unlike the colour setters, this default update is not gated on a non-null context.
		String globalKey = null;
		float globalValue = 0F;

		if (current instanceof InkAnnotation)
		{
			LibConfiguration.ANNOTATION_BORDERWIDTH_FREEHAND = borderWidth;
			globalKey = LibConstant.GLOBAL_CONFKEY_ANNOTATION_BORDERWIDTH_FREEHAND;
			globalValue = LibConfiguration.ANNOTATION_BORDERWIDTH_FREEHAND;
		}
		else if (current instanceof SquareAnnotation || current instanceof CircleAnnotation || current instanceof LineAnnotation)
		{
			LibConfiguration.ANNOTATION_BORDERWIDTH_FIGURE = borderWidth;
			globalKey = LibConstant.GLOBAL_CONFKEY_ANNOTATION_BORDERWIDTH_FIGURE;
			globalValue = LibConfiguration.ANNOTATION_BORDERWIDTH_FIGURE;
		}
		else if (current instanceof FreeTextAnnotation)
		{
			LibConfiguration.ANNOTATION_BORDERWIDTH_TEXTBOX = borderWidth;
			globalKey = LibConstant.GLOBAL_CONFKEY_ANNOTATION_BORDERWIDTH_TEXTBOX;
			globalValue = LibConfiguration.ANNOTATION_BORDERWIDTH_TEXTBOX;
		}
		else if (current instanceof PolygonAnnotation)
		{
			LibConfiguration.ANNOTATION_BORDERWIDTH_POLYGON = borderWidth;
			globalKey = LibConstant.GLOBAL_CONFKEY_ANNOTATION_BORDERWIDTH_POLYGON;
			globalValue = LibConfiguration.ANNOTATION_BORDERWIDTH_POLYGON;
		}

		// 해당하는 설정이 없는 주석은 저장하지 않음
		if (globalKey != null)
			LibConfiguration.updateLocalSetting(context, globalKey, globalValue);

		if (LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY)
			this.saveDocument();

		AnnotationEvent event = new AnnotationEvent();
		event.current = current;
		this.fireAnnotationUpdated(event);
		this.fireAnnotationAppearenceChanged(event);
	}

	/**
	 * <p>주석 작성자 설정 적용 (페이지, nm 으로)</p>
	 * @param pageNo
	 * @param nm
	 * @param author
	 */
	public void updateAnnotationAuthor(int pageNo, String nm, String author) {

		Annotation annotation = this.findFromLookuped(pageNo, nm);

		if (annotation == null)
			annotation = this.pdf.getAnnotation(pageNo, nm);

		if (annotation != null)
			this.updateAnnotationAuthor(null, annotation, author);
	}

	/**
	 * <p>주석 작성자 설정 적용</p>
	 * @param context
	 * @param current
	 * @param author
	 */
	public void updateAnnotationAuthor(Context context, Annotation current, String author) {

		// With a context the author also becomes the default author. Only an updated event is
		// fired, with no appearance event.
		current.setAuthor(author);

		this.pdf.updateAnnotationAuthor(current);

		if (context != null)
		{
			LibConfiguration.ANNOTATION_AUTHOR = author;
			LibConfiguration.updateLocalSetting(context, LibConstant.GLOBAL_CONFKEY_ANNOTATION_AUTHOR, LibConfiguration.ANNOTATION_AUTHOR);
		}

		if (LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY)
			this.saveDocument();

		AnnotationEvent event = new AnnotationEvent();
		event.current = current;
		this.fireAnnotationUpdated(event);
	}

	/**
	 * <p>주석 투명도 설정 적용</p>
	 * @param context
	 * @param current
	 * @param alpha
	 */
	public void updateAnnotationTransparency(Context context, Annotation current, int alpha) {

		// Alpha is changed under renderLock so it cannot interleave with the alpha swap in
		// getRenderRenderAnnotSlice. Without the lock, the restore there could overwrite this new
		// value.
		synchronized(this.renderLock)
		{
			current.setAlpha(alpha);

			this.pdf.updateAnnotationTransparency(current);
		}

		if (LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY)
			this.saveDocument();

		AnnotationEvent event = new AnnotationEvent();
		event.current = current;

		this.fireAnnotationUpdated(event);
		this.fireAnnotationAppearenceChanged(event);
	}

	/**
	 * <p>주석 주제 설정 적용 (페이지, nm 으로)</p>
	 * @param pageNo
	 * @param nm
	 * @param subject
	 */
	public void updateAnnotationSubject(int pageNo, String nm, String subject) {

		Annotation annotation = this.findFromLookuped(pageNo, nm);

		if (annotation == null)
			annotation = this.pdf.getAnnotation(pageNo, nm);

		if (annotation != null)
			this.updateAnnotationSubject(annotation, subject);
	}

	/**
	 * <p>주석 주제 설정 적용</p>
	 * @param current
	 * @param subject
	 */
	public void updateAnnotationSubject(Annotation current, String subject) {

		// Subject changes fire only the updated event.
		current.setSubject(subject);

		this.pdf.updateAnnotationSubject(current);

		if (LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY)
			this.saveDocument();

		AnnotationEvent event = new AnnotationEvent();
		event.current = current;
		this.fireAnnotationUpdated(event);
	}

	/**
	 * <p>주석 내용 설정 적용 (페이지, nm 으로)</p>
	 * @param pageNo
	 * @param nm
	 * @param contents
	 */
	public void updateAnnotationContents(int pageNo, String nm, String contents) {

		Annotation annotation = this.findFromLookuped(pageNo, nm);

		if (annotation == null)
			annotation = this.pdf.getAnnotation(pageNo, nm);

		// An appearance event is requested only for free text, whose contents are drawn on the
		// page.
		if (annotation != null)
			this.updateAnnotationContents(annotation, contents, annotation instanceof FreeTextAnnotation, true);
	}

	/**
	 * <p>주석 내용 설정 적용</p>
	 * @param current
	 * @param contents
	 * @param updateAppearance
	 * @param fireEvent
	 */
	public void updateAnnotationContents(Annotation current, String contents, boolean updateAppearance, boolean fireEvent) {

		Annotation afterUpdated = current;

		current.setContents(contents);

		this.pdf.updateAnnotationContents(current);

		// After free text changes, its box may be refitted to the text and form text colour may
		// change.
		if (afterUpdated instanceof FreeTextAnnotation)
		{
			float zoom = this.pdf.getZoom();

			// 박스 편집가능 주석일 경우 텍스트에 따른 영역 조절
			FreeTextAnnotation freetext = (FreeTextAnnotation)afterUpdated;

			if (freetext.isHorizontalExpandable() || freetext.isVerticalExpandable())
			{
				// Text bounds are measured at the current view zoom. The bottom gains one unit of
				// slack.
				RectF bounds = freetext.getTextBounds(zoom, true);
				bounds.bottom += 1;

				boolean decreasable = freetext.isBoundsDecreasableForTextFit();

				// A box that may shrink is always refitted to its text. Otherwise it is refitted
				// only when the text no longer fits: an area 100 by 40 with text bounds 100 by 55
				// does not contain them, so the box grows to the text.
				if ((decreasable == false && freetext.area(zoom).contains(bounds) == false) || decreasable)
				{
					// The new box is converted back to page points at the same zoom before the
					// checked rect update.
					freetext.setPgPts(this.pdf.pgPts(freetext.getPage(), zoom, bounds));
					this.pdf.updateAnnotationRectWithCheck(freetext);
				}
			}

			// 내용 포매터가 빨간 글자를 쓰면 글자색 갱신
			if (afterUpdated instanceof TextWidgetAnnotation)
			{
				// Only text widgets whose formatter uses red text react here: red when the
				// formatted contents are red, black otherwise.
				TextWidgetAnnotation textAnnotation = (TextWidgetAnnotation)afterUpdated;

				if (textAnnotation.hasContentsFormatter() && textAnnotation.getFormatter().useRedText())
				{
					if (textAnnotation.isRedTextInFormatteContents())
						textAnnotation.setTextArgb(Color.RED); // red text
					else
						textAnnotation.setTextArgb(Color.BLACK);

					this.pdf.updateAnnotationTextColor(textAnnotation);
				}
			}
		}

		if (LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY)
			this.saveDocument();

		if (fireEvent)
		{
			AnnotationEvent event = new AnnotationEvent();
			event.current = current;
			this.fireAnnotationUpdated(event);

			// updateAppearance matters only when fireEvent is true; with events off nothing is
			// sent.
			if (updateAppearance)
				this.fireAnnotationAppearenceChanged(event);
		}
	}

	/**
	 * <p>MetaData 변경 (페이지, nm 으로)</p>
	 */
	public void updateAnnotationNameValue(int pageNo, String nm, String name, String value) {

		Annotation annotation = this.findFromLookuped(pageNo, nm);

		if (annotation == null)
			annotation = this.pdf.getAnnotation(pageNo, nm);

		if (annotation != null)
			this.updateAnnotationNameValue(annotation, name, value);
	}

	/**
	 * <p> MetaData 변경</p>
	 */
	public void updateAnnotationNameValue(Annotation current, String name, String value){
		// Sets one named metadata value natively. Only the updated event follows.
		this.pdf.updateAnnotationNameValue(current, name, value);
		if (LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY)
			this.saveDocument();

		AnnotationEvent event = new AnnotationEvent();
		event.current = current;
		this.fireAnnotationUpdated(event);
	}

	/*
	 * Textbox Service
	 */

	/**
	 * <p>텍스트 박스, 타자기 주석 글자 크기 설정 적용</p>
	 * @param context
	 * @param current
	 * @param fontSize
	 */
	public void updateFreeTextAnnotationFontSize(Context context, FreeTextAnnotation current, float fontSize) {

		// The size also becomes the textbox default for both textboxes and typewriters. It is
		// stored through the context unconditionally.
		current.setFontSize(fontSize);

		this.pdf.updateFreeTextAnnotationFontSize(current);

		LibConfiguration.ANNOTATION_FONTSIZE_TEXTBOX = fontSize;

		LibConfiguration.updateLocalSetting(context, LibConstant.GLOBAL_CONFKEY_ANNOTATION_FONTSIZE_TEXTBOX, LibConfiguration.ANNOTATION_FONTSIZE_TEXTBOX);

		if (LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY)
			this.saveDocument();

		AnnotationEvent event = new AnnotationEvent();
		event.current = current;

		this.fireAnnotationUpdated(event);
		this.fireAnnotationAppearenceChanged(event);
	}

	/*
	 * Note Service
	 */

	/**
	 * <p>Note 주석 이름 설정 적용</p>
	 * @param context
	 * @param current
	 * @param name
	 */
	public void updateTextAnnotationName(Context context, TextAnnotation current, String name) {

		// The name is the note's icon name, which importAnnotation also sets from the icon
		// attribute. It becomes the default for new notes.
		current.setName(name);

		this.pdf.updateTextAnnotationName(current);

		LibConfiguration.ANNOTATION_NOTE_NAME = name;
		LibConfiguration.updateLocalSetting(context, LibConstant.GLOBAL_CONFKEY_ANNOTATION_NOTE_NAME, LibConfiguration.ANNOTATION_NOTE_NAME);

		if (LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY)
			this.saveDocument();

		AnnotationEvent event = new AnnotationEvent();
		event.current = current;

		this.fireAnnotationUpdated(event);
		this.fireAnnotationAppearenceChanged(event);
	}

	/**
	 * <p>Note 주석 위치 변경</p>
	 * @param pageNo
	 * @param nm
	 * @param zoom
	 * @param x
	 * @param y
	 */
	public void updateNoteAnnotationPosition(int pageNo, String nm, float zoom, int x, int y) {

		// cached records whether the note came from the cache. Notes fetched from the document are
		// moved without any event.
		Annotation annotation = this.findFromLookuped(pageNo, nm);
		boolean cached = true;

		if (annotation == null)
		{
			annotation = this.pdf.getAnnotation(pageNo, nm);
			cached = false;
		}

		// Anything that is not a TextAnnotation is ignored.
		if (annotation != null && annotation instanceof TextAnnotation)
		{
			// The current area at zoom supplies the width and height, so the note keeps its size.
			// A 24 by 24 area moved to x 100, y 50 becomes (100, 50, 124, 74) before it is
			// converted to page points.
			RectF area = new RectangleSelection(this.pdf, annotation.getPage(), annotation.getPgPts()).area(zoom);

			float left = x;
			float top = y;

			annotation.setPgPts(this.pdf.pgPts(pageNo, zoom, new RectF(left, top, area.width() + left, area.height() + top)));
			this.pdf.updateAnnotationRect(annotation);

			if (cached)
			{
				AnnotationEvent event = new AnnotationEvent();
				event.current = annotation;

				this.fireAnnotationAppearenceChanged(event);
			}
		}
	}

	/**
	 * <p>폼 워젯 잠금 설정 적용</p>
	 * @param context
	 * @param current
	 * @param locked
	 */
	public void updateAnnotationLocked(Context context, Annotation current, boolean locked) {

		// Locking only writes the flag and fires updated.
		current.setLocked(locked);

		this.pdf.updateAnnotationLocked(current);

		if (LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY)
			this.saveDocument();

		AnnotationEvent event = new AnnotationEvent();
		event.current = current;
		this.fireAnnotationUpdated(event);
	}

	/**
	 * <p>콤보박스, 라디오버튼 선택값 설정 적용</p>
	 * @param current
	 * @param onValue
	 * @param offValue
	 */
	public void updateAnnotationStringValue(Annotation current, String onValue, String offValue) {

		// onValue and offValue are passed straight to the native update for choice and radio
		// widgets.
		this.pdf.updateAnnotationStringValue(current, onValue, offValue);

		if (LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY)
			this.saveDocument();

		AnnotationEvent event = new AnnotationEvent();
		event.current = current;
		this.fireAnnotationUpdated(event);
	}

	/**
	 * <p>연결 주석 라인 머리 모양 설정 적용</p>
	 * @param context
	 * @param current
	 * @param startHead
	 * @param endHead
	 */
	public void updateLineAnnotationHead(Context context, LineAnnotation current, String startHead, String endHead) {

		// Both head types are replaced together.
		current.setStartHeadType(startHead);
		current.setEndHeadType(endHead);

		this.pdf.updateLineAnnotationHead(current);

		if (LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY)
			this.saveDocument();

		AnnotationEvent event = new AnnotationEvent();
		event.current = current;

		this.fireAnnotationUpdated(event);
		this.fireAnnotationAppearenceChanged(event);
	}

	/**
	 * <p>주석 가시성 설정 적용</p>
	 * @param currents
	 * @param value
	 * @param fireEvent
	 */
	public void updateAnnotationVisible(List<Annotation> currents, boolean value, boolean fireEvent) {

		if (AssignChecker.isEmpty(currents))
			return;

		// The global immediate-save flag is switched off during the loop and restored before one
		// save, so at most one save covers the whole list.
		boolean saveAnnotationImmediately = LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY;
		LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY = false;

		for (int i = 0 ; i < currents.size() ; i++)
			this.pdf.updateAnnotationVisible(currents.get(i), value);

		LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY = saveAnnotationImmediately;

		if (saveAnnotationImmediately)
			this.saveDocument();

		if (fireEvent)
		{
			AnnotationEvent event = new AnnotationEvent();
			event.currents = currents;

			this.fireAnnotationUpdated(event);
			this.fireAnnotationAppearenceChanged(event);
		}
	}

	/**
	 * <p>페이지 주석을 초기 가시성으로 되돌림</p>
	 * @param pageNo
	 * @return 변경된 주석
	 */
	public List<Annotation> resetAnnotationsVisibleInPage(int pageNo) {

		// Looks up the page if needed, since the reset works on cached objects. Returns null when
		// the page has none.
		if (this.isAnnotationsLookupProcessed(pageNo) == false)
			this.lookupAnnotations(pageNo);

		List<Annotation> annotations = this.getAnnotationsFromCached(pageNo);

		if (AssignChecker.isEmpty(annotations))
			return null;

		List<Annotation> resets = new ArrayList<Annotation>();

		for (Annotation annotation : annotations)
		{
			// An initialHidden of 0 means no reset. A value of 1 passes true to
			// updateAnnotationVisible, and any other nonzero value passes false. No save or event
			// happens; the caller receives the changed list.
			int initialHidden = annotation.getInitialHidden();

			if (initialHidden != 0)
			{
				this.pdf.updateAnnotationVisible(annotation, initialHidden == 1);
				resets.add(annotation);
			}
		}

		return resets;
	}

	/**
	 * <p>페이지 스티커 주석 초기화</p>
	 * @param pageNo
	 * @param autoReset : 0 보다 크면 해당 자동 초기화 값을 가진 스티커만
	 * @return 초기화된 스티커
	 */
	public List<StickerAnnotation> resetStickerAnnotationsInPage(int pageNo, int autoReset) {

		if (this.isAnnotationsLookupProcessed(pageNo) == false)
			this.lookupAnnotations(pageNo);

		List<Annotation> annotations = this.getAnnotationsFromCached(pageNo);

		if (AssignChecker.isEmpty(annotations))
			return null;

		List<StickerAnnotation> resets = new ArrayList<StickerAnnotation>();

		for (Annotation annotation : annotations)
		{
			if (annotation instanceof StickerAnnotation)
			{
				StickerAnnotation sticker = (StickerAnnotation)annotation;

				// autoReset of 0 or less resets every sticker. A positive value resets only
				// stickers whose auto-reset value matches it, so 2 resets a sticker set to 2 and
				// skips one set to 1.
				if (autoReset > 0 && sticker.getQuizDragndropAnimationAutoReset() != autoReset)
					continue;

				sticker.reset();
				resets.add(sticker);
			}
		}

		// Saves even when no sticker was reset, if immediate save is on.
		if (LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY)
			this.saveDocument();

		return resets;
	}

	/**
	 * <p>주석 임시 비표시 설정 (delegate draw 전용)</p>
	 * @param current
	 * @param noDisplay
	 * @param fireEvent
	 */
	public void updateAnnotationInstantNoDisplayForDelegateDrawOnly(Annotation current, boolean noDisplay, boolean fireEvent) {

		// Only the native no-display flag changes, with no save, so the state is not persisted by
		// this call.
		this.pdf.updateAnnotationInstantNoDisplay(current, noDisplay);

		if(fireEvent) {
			AnnotationEvent event = new AnnotationEvent();
			event.current = current;

			this.fireAnnotationUpdated(event);
			this.fireAnnotationAppearenceChanged(event);
		}

	}


	/**
	 * List form of the same flag change, with one event for the whole list.
	 */
	public void updateAnnotationInstantNoDisplayForDelegateDrawOnly(List<Annotation> currents, boolean noDisplay, boolean fireEvent) {

		if (AssignChecker.isEmpty(currents))
			return;

		for(int i = 0; i < currents.size(); i++) {
			this.pdf.updateAnnotationInstantNoDisplay(currents.get(i), noDisplay);
		}

		if(fireEvent) {
			AnnotationEvent event = new AnnotationEvent();
			event.currents = currents;

			this.fireAnnotationUpdated(event);
			this.fireAnnotationAppearenceChanged(event);
		}

	}

	/**
	 * <p>주석 변형 확정. 양면 보기에서 다른 페이지로 넘어가면 그 페이지로 이동</p>
	 * @param current
	 */
	public void updateFinalizeAnnotationTransformAdj(Annotation current) {

		if (this.pdf == null)
			return;

		// Each kind's pending move or resize is committed through its own native update: ink,
		// line, polygon, or the generic rect.
		if (current instanceof InkAnnotation)
			this.pdf.updateInkAnnotationTransformAdj((InkAnnotation)current);
		else if (current instanceof LineAnnotation)
			this.pdf.updateLineAnnotationTransformAdj((LineAnnotation)current);
		else if (current instanceof PolygonAnnotation)
			this.pdf.updatePolygonAnnotationTransformAdj((PolygonAnnotation)current);
		else
			this.pdf.updateAnnotationTransformAdj(current);

		// The adjustment is reset after commit so it is not applied a second time.
		current.resetAdj();

		if (LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY)
			this.saveDocument();

		AnnotationEvent event = new AnnotationEvent();
		event.current = current;

		this.fireAnnotationUpdated(event);
		this.fireAnnotationAppearenceChanged(event);

		// In double-page view, an annotation dragged wholly onto the facing page is moved to that
		// page. Positions are compared at zoom 1 in its current page's coordinates.
		if (this.pdf.getMultiplConfigurationService().get_DOUBLE_PAGE_VIEWING())
		{
			boolean leftPage = this.pdf.isLeftInDoublePageView(current.getPage());
			int singlePageWidth = this.pdf.getSinglePageWidth(current.getPage(), 1F);
			int otherPage = this.pdf.getOtherPageInDoublePageView(current.getPage());

			// 왼쪽 페이지에서 오른쪽 페이지로 넘어감
			if (leftPage)
			{
				// The left edge is checked, so only an annotation lying entirely past the page
				// width moves right. With width 600 and left 650, it moves and the -600 adjust
				// brings its left to 50.
				float left = current.area(1F).left;
				float width = singlePageWidth;

				if (left > width && this.pdf.isValidPage(otherPage))
				{
					this.moveAnnotationToPage(current, otherPage);
					// The negative adjust shifts the annotation into the new page's coordinates.
					// The recursive call below commits it on the new page.
					current.setPositionXAdj(0 - singlePageWidth);

					if (current instanceof LineAnnotation)
					{
						LineAnnotation line = (LineAnnotation)current;
						PointF startHead = line.getStartHead(1F);
						PointF endHead = line.getEndHead(1F);

						// Line heads are shifted by the same width, and headPts is cleared so they
						// are recomputed from the moved heads.
						line.setStartHead(new PointF(startHead.x - width, startHead.y), 1F);
						line.setEndHead(new PointF(endHead.x - width, endHead.y), 1F);
						line.setHeadPts(null);
					}

					// The recursive pass commits on the new page. Its left edge is now within the
					// page, so no second move happens. Selection is dropped after a page move.
					this.updateFinalizeAnnotationTransformAdj(current);
					this.deselect();
					return;
				}
			}

			// 오른쪽 페이지에서 왼쪽 페이지로 넘어감
			if (leftPage == false && current.area(1F).right < 0F && this.pdf.isValidPage(otherPage))
			{
				// Mirror case: a right-page annotation whose right edge is below 0 lies wholly on
				// the left page. It gets a positive adjust of one page width.
				this.moveAnnotationToPage(current, otherPage);

				float width = singlePageWidth;
				current.setPositionXAdj(width);

				if (current instanceof LineAnnotation)
				{
					LineAnnotation line = (LineAnnotation)current;
					PointF startHead = line.getStartHead(1F);
					PointF endHead = line.getEndHead(1F);

					line.setStartHead(new PointF(startHead.x + width, startHead.y), 1F);
					line.setEndHead(new PointF(endHead.x + width, endHead.y), 1F);
					line.setHeadPts(null);
				}

				this.updateFinalizeAnnotationTransformAdj(current);
				this.deselect();
			}
		}
	}

	/**
	 * <p>주석을 불투명하게 렌더링</p>
	 * @param current
	 * @param srcX
	 * @param srcY
	 * @param srcWidth
	 * @param srcHeight
	 * @param zoom
	 * @param bitmap
	 * @param bitmapX
	 * @param bitmapY
	 * @param bitmapWidth
	 * @param bitmapHeight
	 * @return
	 */
	public int getRenderRenderAnnotSlice(Annotation current, int srcX, int srcY, int srcWidth, int srcHeight, double zoom, Bitmap bitmap, int bitmapX, int bitmapY, int bitmapWidth, int bitmapHeight) {

		synchronized(this.renderLock)
		{
			// The annotation is rendered fully opaque, then its alpha is restored. Holding
			// renderLock keeps updateAnnotationTransparency from changing alpha in between.
			int currentAlpha = current.getAlpha();

			current.setAlpha(255);
			this.pdf.updateAnnotationTransparency(current);

			// The renderer's return value is passed back unchanged.
			int ret = this.pdf.getPDFBitmapMultiThreadRenderer().getRenderRenderAnnotSlice(srcX, srcY, srcWidth, srcHeight, zoom, bitmap, bitmapX, bitmapY, bitmapWidth, bitmapHeight);

			current.setAlpha(currentAlpha);
			this.pdf.updateAnnotationTransparency(current);

			return ret;
		}
	}

	/*
	 * History Service
	 */

	/**
	 * <p>주석 이력 초기화</p>
	 */
	public void instantHistoryInit() {

		// Enables undo with an empty stack. onOpen turns it off again.
		this.instantHistory = new LinkedList<String>();
	}

	/**
	 * <p>주석 이력 클리어</p>
	 */
	public void instantHistoryClear() {

		// Setting null disables registration, which is different from an empty stack.
		this.instantHistory = null;
	}

	/**
	 * <p>주석 이력 등록</p>
	 * @param annotation
	 */
	public void instantHistoryRegist(Annotation annotation) {

		if (this.instantHistory == null)
			return;

		// Stored as page and nm joined by "#@". Page 3 with nm "abc" becomes "3#@abc".
		this.instantHistory.add(annotation.getPage() + "#@" + annotation.getNm());
	}

	/**
	 * <p>주석 이력 실행취소</p>
	 */
	public void instantHistoryUndo() {

		try 
		{
			if (AssignChecker.isEmpty(this.instantHistory))
				return;

			// The newest entry is popped before lookup, so it is consumed even when no annotation
			// is found.
			String[] removed = this.instantHistory.removeLast().split("#@");

			// Only the cache is searched. An annotation on an uncached page is not removed.
			Annotation annotation = this.findFromLookuped(Integer.parseInt(removed[0]), removed[1]);

			if (annotation != null)
				this.removeAnnotation(annotation);
		} 
		catch (Exception e) 
		{ 
			LogUtil.e(e);
		}
	}

	/*
	 * Annotation Service
	 */

	/**
	 * <p>serialize 한 annotation 데이터 import</p>
	 * <p>[Circle, Square, Line, Ink, FreeText, Highlight, Underline, StrikeOut, Text, Stamp, Polygon]</p>
	 * @param element
	 */
	private Annotation importAnnotation(Element element) {

		// The element's tag name selects the annotation type; matching is case-insensitive.
		String name = element.getTagName();

		// -----------------------
		// get and validate page
		// -----------------------
		String srcPage = element.getAttribute("page");
		String nm = element.getAttribute("name");

		// Both the page and name attributes are required, otherwise the element is skipped.
		if (AssignChecker.isEmpty(new String[] { srcPage, nm }))
			return null;

		// XFDF pages are 0-based and the library's are 1-based: page="0" maps to page 1.
		int page = Integer.parseInt(srcPage) + 1;

		if (this.pdf.isValidPage(page) == false)
			return null; // 속성값의 페이지가 문서의 페이지 수를 넘었음

		// -----------------------
		// prepare lookup
		// -----------------------
		if (this.isAnnotationsLookupProcessed(page) == false)
			this.lookupAnnotations(page, false);

		// Passed to importReply, which uses it to order a new reply among existing ones.
		String creation = element.getAttribute("creationdate");

		// -----------------------
		// reply check
		// -----------------------
		String inReplyTo = element.getAttribute("inreplyto");
		String replyType = element.getAttribute("replyType");
		// A reply is a Text element with inreplyto and a replyType that is empty or "reply". The
		// export filter uses the same test.
		boolean isReply = (name.equalsIgnoreCase("Text") && AssignChecker.isAssigned(inReplyTo) && (AssignChecker.isEmpty(replyType) || replyType.equals("reply")));

		// -----------------------
		// create or get annotation
		// -----------------------
		Annotation annotation = null;

		if (isReply)
		{
			annotation = this.importReply(page, nm, inReplyTo, creation);
		}
		else
		{
			// An annotation already cached with this nm is updated in place. Otherwise a
			// placeholder of the right type is created below.
			annotation = this.findFromLookuped(page, nm);

			// -----------------------
			// if annotation is null, create first
			// -----------------------
			if (annotation == null)
			{
				if (name.equalsIgnoreCase("Square"))
				{
					SquareAnnotation square = this.addRectangleStart(page);

					annotation = square;

					// Placeholders get throwaway geometry from 0,0 to 100,100 at zoom 1. The real
					// rect and points from the XML overwrite it further down.
					square.newDrawStart(0F, 0F, 1F);
					square.newDrawUpdate(100F, 100F, 1F);

					// Confirmations here pass fireEvent false, since importFromXFDF sends one
					// imported event for the batch.
					this.addClosedFigureEndConfirm(square, false);
				}
				else if (name.equalsIgnoreCase("Circle"))
				{
					CircleAnnotation oval = this.addOvalStart(page);

					annotation = oval;

					oval.newDrawStart(0F, 0F, 1F);
					oval.newDrawUpdate(100F, 100F, 1F);

					this.addClosedFigureEndConfirm(oval, false);
				}
				else if (name.equalsIgnoreCase("Line"))
				{
					LineAnnotation line = this.addLineStart(page);

					annotation = line;

					line.newDrawStart(0F, 0F, 1F);
					line.newDrawUpdate(100F, 100F, 1F);

					this.addClosedFigureEndConfirm(line, false);
				}
				else if (name.equalsIgnoreCase("FreeText"))
				{
					ClosedFigureAnnotation closedFigureAnnotation;

					// With typewriters enabled, the intent attribute decides between typewriter
					// and textbox; otherwise it is always a textbox.
					if (LibConfiguration.USE_ANNOTATION_TYPEWRITER)
					{
						String intent = element.getAttribute("intent");
						if ("FreeTextTypeWriter".equalsIgnoreCase(intent)) // get the type from intent
							closedFigureAnnotation = this.addTypeWriterStart(page);
				        else
				        	closedFigureAnnotation = this.addTextBoxStart(page);
					}
					else
					{
						closedFigureAnnotation = this.addTextBoxStart(page);
					}

					annotation = closedFigureAnnotation;

					closedFigureAnnotation.newDrawStart(0F, 0F, 1F);
					closedFigureAnnotation.newDrawUpdate(100F, 100F, 1F);

					this.addClosedFigureEndConfirm(closedFigureAnnotation, false);
				}
				else if (name.equalsIgnoreCase("Ink"))
				{
					InkAnnotation ink = this.addFreehandStart(page);

					annotation = ink;

					// A one-point stroke is enough to create the ink. The gesture list replaces it
					// later.
					ink.newLineStart(0F, 0F, 1F);
					ink.newLineAppend(0F, 0F, 1F);
					ink.newLineEnd();

					this.addFreehandEndConfirm(ink, false);
				}
				else if (name.equalsIgnoreCase("Text"))
				{
					// The note is placed at 100,100 with no subject or contents; both are set from
					// the XML afterwards.
					annotation = this.addNote(null, null, page, 1F, 100, 100, false);
				}
				else if (name.equalsIgnoreCase("Highlight"))
				{
					// Caret positions (0,0) to (0,1) only create the markup. Its real area comes
					// from the coords attribute.
					annotation = this.addHihglight(page, new CaretPosition(0, 0), new CaretPosition(0, 1), false);
				}
				else if (name.equalsIgnoreCase("Underline"))
				{
					annotation = this.addUnderline(page, new CaretPosition(0, 0), new CaretPosition(0, 1), false);
				}
				else if (name.equalsIgnoreCase("StrikeOut"))
				{
					annotation = this.addStrikeOut(page, new CaretPosition(0, 0), new CaretPosition(0, 1), false);
				}
				else if (name.equalsIgnoreCase("Stamp"))
				{
					// <appearance>에 base64로 인코딩된 이미지
					Bitmap bitmap = decodeAppearance(element);

					// A stamp is created only when its appearance decodes to a bitmap; otherwise
					// annotation stays null and the element is skipped.
					if (AssignChecker.isEmpty(bitmap) == false)
					{
						ImageAnnotation image = this.addImageStart(page, bitmap);

						annotation = image;

						image.newDrawStart(0F, 0F, 1F);
						image.newDrawUpdate(100F, 100F, 1F);
						image.newDrawEnd(100F, 100F, 1F);

						this.addImageEndConfirm(image, false);
					}
				}
				else if (name.equalsIgnoreCase("Polygon"))
				{
					// Starts as a three-vertex polygon; the vertices element replaces its points.
					PolygonAnnotation polygon = this.addPolygonStart(page, 3);

					annotation = polygon;

					polygon.newDrawStart(0F, 0F, 1F);
					polygon.newDrawUpdate(100F, 100F, 1F);
					polygon.newDrawEnd(100F, 100F, 1F);

					this.addPolygonEndConfirm(polygon, false);
				}

				// update nm
				if (annotation != null)
				{
					// The XML name replaces the generated UUID, so a later import of the same XFDF
					// finds this annotation in the cache.
					annotation.setNm(nm);
					this.pdf.updateAnnotationNM(annotation);
				}
			}

			// filter
			if (annotation instanceof FormFieldWidget || annotation instanceof StickerAnnotation || annotation instanceof MediaAnnotation || annotation instanceof LinkAnnotation)
				annotation = null;

			// Existing form fields, stickers, media, links, unknown types and quiz layers are
			// never overwritten by an import.
			if (annotation instanceof UnknownAnnotation)
				annotation = null;

			if (annotation != null && annotation.isQuizToggleLayer()) // 퀴즈 레이어
				annotation = null;

			// Details are loaded so the comparisons below read stored values. Each field below is
			// written only when it differs, avoiding needless native updates.
			if (annotation != null)
				this.lookupAnnotationDetail(annotation);
		}

		if (annotation == null)
			return null; // not supported

		// -----------------------
		// import, update annot rect
		// -----------------------
		String rect = element.getAttribute("rect");
		// rect holds four comma-separated page-point values, written only when at least one
		// differs.
		if (AssignChecker.isAssigned(rect))
		{
			String[] srcRects = rect.split(",");
			double[] drawRect = new double[] { Double.parseDouble(srcRects[0]), Double.parseDouble(srcRects[1]), Double.parseDouble(srcRects[2]), Double.parseDouble(srcRects[3]) };

			double[] pgPts = annotation.getPgPts();
			if (pgPts[0] != drawRect[0] || pgPts[1] != drawRect[1] || pgPts[2] != drawRect[2] || pgPts[3] != drawRect[3])
			{
				annotation.setPgPts(drawRect);
				this.pdf.updateAnnotationRect(annotation);
			}
		}

		// -----------------------
		// import subject
		// -----------------------
		String subject = element.getAttribute("subject");
		// A missing subject becomes "", so importing clears an existing subject.
		if (AssignChecker.isEmpty(subject))
			subject = "";
		if (subject.equals(annotation.getSubject()) == false)
		{
			annotation.setSubject(subject);
			this.pdf.updateAnnotationSubject(annotation);
		}

		// -----------------------
		// import contents
		// -----------------------
		String contents = null;
		boolean freeTextFound = annotation instanceof FreeTextAnnotation;

		// Rich text takes priority over plain contents. Its nested text is joined with newlines,
		// and empty text nodes count as newlines except for free text.
		Element richText = XMLManager.getFirstChildElementByTagName(element, "contents-richtext");
		if (richText != null)
		{
			contents = this.collectText(richText, "\n", freeTextFound == false);
		}
		else
		{
			Element contentsElement = XMLManager.getFirstChildElementByTagName(element, "contents");
			if (contentsElement != null)
				contents = XMLManager.getTextValue(contentsElement);
		}

		if (AssignChecker.isEmpty(contents))
			contents = ""; // for none -> null -> none check

		if (contents.equals(annotation.getContents()) == false)
		{
			annotation.setContents(contents);
			this.pdf.updateAnnotationContents(annotation);
		}

		// -----------------------
		// import author
		// -----------------------
		String author = element.getAttribute("title");
		if (AssignChecker.isEmpty(author))
			author = "";
		if (author.equals(annotation.getAuthor()) == false)
		{
			annotation.setAuthor(author);
			this.pdf.updateAnnotationAuthor(annotation);
		}

		// -----------------------
		// import transparency
		// -----------------------
		String opacity = element.getAttribute("opacity");
		// Opacity is a fraction scaled to 0..255 and truncated: "0.5" gives 127, and a missing
		// value gives 255.
		int alpha = (int)((AssignChecker.isAssigned(opacity) ? Double.parseDouble(opacity) : 1D) * 255);

		// -----------------------
		// import color(argb)
		// -----------------------
		String color = element.getAttribute("color");
		String ap = XMLManager.getTextValueOfFirstChildElementByTagName(element, "defaultappearance"); // for freetext
		// For free text, the stroke colour comes from defaultappearance and the color attribute is
		// the fill.
		if (freeTextFound)
		{
			int getColor = 0;

			try
			{
				// Takes the three numbers before "rg" and scales each by 255: "0 0 1 rg" gives red
				// 0, green 0, blue 255. If parsing fails the colour stays 0 and the error is
				// logged.
				String ds = RegexUtil.findFirst(ap, "([\\d\\.]+[\\s]{1}[\\d\\.]+[\\s]{1}[\\d\\.]+)[\\s]{1}rg", 1); // red, green, blue with double decimal
				String[] rgb = ds.split(" ");

				int r = (int)(Double.parseDouble(rgb[0]) * 255);
				int g = (int)(Double.parseDouble(rgb[1]) * 255);
				int b = (int)(Double.parseDouble(rgb[2]) * 255);

				getColor = DrawUtil.getColor24(r, g, b);
			}
			catch (Exception e) { LogUtil.e(e); }

			annotation.setArgb(DrawUtil.applyAlpha(getColor, alpha));

			if (annotation.isInnerColorUsable())
			{
				int inner = LibConfiguration.ANNOTATION_COLOR_FIGURE_INNER;

				// A missing color attribute turns the fill off. A present one like "#FFFF00" is
				// read as hex after the # is stripped.
				if (AssignChecker.isAssigned(color) == false)
				{
					annotation.setHasInnerArgb(false);
					inner = LibConfiguration.ANNOTATION_COLOR_FIGURE_INNER;
				}
				else
				{
					inner = Integer.parseInt(color.replace("#", ""), 16);
					annotation.setHasInnerArgb(true);
				}

				annotation.setInnerArgb(DrawUtil.applyAlpha(inner, alpha));
			}
		}
		else if (isReply == false)
		{
			// Replies keep their colours. Other types take color as a hex string without the #,
			// and a missing value sets argb to 0.
			if (AssignChecker.isEmpty(color))
			{
				annotation.setArgb(0);
			}
			else
			{
				annotation.setArgb(DrawUtil.applyAlpha(Integer.parseInt(color.replace("#", ""), 16), alpha)); // html color
			}

			if (annotation.isInnerColorUsable())
			{
				int inner = LibConfiguration.ANNOTATION_COLOR_FIGURE_INNER;

				// The interior-color attribute controls fill the same way as color does for free
				// text.
				String interior_color = element.getAttribute("interior-color");
				if (AssignChecker.isAssigned(interior_color) == false)
				{
					annotation.setHasInnerArgb(false);
					inner = LibConfiguration.ANNOTATION_COLOR_FIGURE_INNER;
				}
				else
				{
					inner = Integer.parseInt(interior_color.replace("#", ""), 16);
					annotation.setHasInnerArgb(true);
				}

				annotation.setInnerArgb(DrawUtil.applyAlpha(inner, alpha));
			}
		}

		// The colour and fill are pushed natively in one step here, and never for replies.
		if (isReply == false)
		{
			this.pdf.updateAnnotationColorAndTransparency(annotation);
			this.pdf.updateAnnotationInnerColor(annotation);
		}

		// -----------------------
		// import fontsize(freetext)
		// -----------------------
		if (freeTextFound)
		{
			FreeTextAnnotation freetext = ((FreeTextAnnotation)annotation);
			// Font size comes from the number before "Tf" in defaultappearance, such as "14 Tf".
			// It falls back to 12 when absent or invalid.
			float fontSize = 12F; // for default

			try
			{
				fontSize = Float.parseFloat(RegexUtil.findFirst(ap, "([\\d\\.]+)[\\s]{1}Tf", 1));
			}
			catch (Exception e) { LogUtil.d(e); } // invalid font size

			// update fontsize
			if (fontSize != freetext.getFontSize())
			{
				freetext.setFontSize(fontSize);
				this.pdf.updateFreeTextAnnotationFontSize(freetext);
			}
		}

		// -----------------------
		// import border width
		// -----------------------
		if (annotation.isBorderWidthUsable())
		{
			// A missing width attribute means a border width of 1.
			String border = element.getAttribute("width");
			float borderWidth = AssignChecker.isAssigned(border) ? Float.parseFloat(border) : 1F; // default line width is 1F;

			if (borderWidth != annotation.getBorderWidth())
			{
				annotation.setBorderWidth(borderWidth);
				this.pdf.updateAnnotationBorder(annotation);
			}
		}

		// -----------------------
		// import head(line)
		// -----------------------
		if (annotation instanceof LineAnnotation)
		{
			LineAnnotation line = (LineAnnotation)annotation;

			// head type
			String start = element.getAttribute("head");
			// A head type that is missing or not in the allowed list becomes "None".
			if (AssignChecker.isEmpty(start) || AssignChecker.inSilently(start, LineAnnotation.getAllowedtHeadTypes(), true) == false)
				start = "None";

			String end = element.getAttribute("tail");
			// The tail follows the same rule as the head: it is kept only when present and
			// allowed.
			if (AssignChecker.isEmpty(end) == false && AssignChecker.inSilently(end, LineAnnotation.getAllowedtHeadTypes(), true))
				;
			else
				end = "None";

			if (line.getStartHeadType().equals(start) == false || line.getEndHeadType().equals(end) == false)
			{
				line.setStartHeadType(start);
				line.setEndHeadType(end);
				this.pdf.updateLineAnnotationHead(line);
			}

			// head points
			String startPoint = element.getAttribute("start");
			// start and end are "x,y" pairs. A missing or malformed one throws, which ends this
			// element's import; importFromXFDF logs it and leaves the element out of the event.
			String[] startPoints = startPoint.split(",");
			String endPoint = element.getAttribute("end");
			String[] endPoints = endPoint.split(",");

			double[] headPts = new double[] { Double.parseDouble(startPoints[0]), Double.parseDouble(startPoints[1]), Double.parseDouble(endPoints[0]), Double.parseDouble(endPoints[1]) };
			double[] currentHeadPts = line.getHeadPts();

			// Head points are pushed through the transform update when there were none before or
			// any coordinate changed.
			if (currentHeadPts == null || currentHeadPts[0] != headPts[0] || currentHeadPts[1] != headPts[1] || currentHeadPts[2] != headPts[2] || currentHeadPts[3] != headPts[3])
			{
				line.setHeadPts(headPts);
				this.pdf.updateLineAnnotationTransformAdj(line);
			}
		}

		// -----------------------
		// import ink points
		// -----------------------
		else if (annotation instanceof InkAnnotation)
		{
			InkAnnotation ink = (InkAnnotation)annotation;

			// Each gesture is a list of points such as "1,2;3,4". Splitting on comma or semicolon
			// flattens it to [1, 2, 3, 4], one array per stroke.
			Element[] gestures = XMLManager.getChildElementsByTagName(XMLManager.getFirstChildElementByTagName(element, "inklist"), "gesture");
			List<double[]> lines = new ArrayList<double[]>();
			for (Element gesture : gestures)
			{
				String points = XMLManager.getTextValue(gesture);
				String[] splitPoints = points.split("[,;]{1}");
				double[] line = new double[splitPoints.length];

				for (int i = 0 ; i < splitPoints.length ; i++)
					line[i] = Double.parseDouble(splitPoints[i]);

				lines.add(line);
			}

			this.pdf.updateInkAnnotationPoints(ink, lines);
		}

		// -----------------------
		// import points(text markup)
		// -----------------------
		else if (annotation instanceof TextMarkupAnnotation)
		{
			TextMarkupAnnotation textMarkup = (TextMarkupAnnotation)annotation;

			// quadpoint points
			String quadPoints = element.getAttribute("coords");
			// coords is a flat comma list of quad point values passed as is.
			String[] quadPointsSplit = quadPoints.split(",");
			double[] pointValues = new double[quadPointsSplit.length];

			for (int i = 0 ; i < quadPointsSplit.length ; i++)
				pointValues[i] = Double.parseDouble(quadPointsSplit[i]);

			this.pdf.updateTextMarkupAnnotationPoints(textMarkup, pointValues);
		}

		// -----------------------
		// import icon name(text)
		// -----------------------
		else if (annotation instanceof TextAnnotation)
		{
			TextAnnotation text = (TextAnnotation)annotation;

			String icon = element.getAttribute("icon");
			// A missing or unknown icon falls back to the first allowed name.
			if (AssignChecker.isEmpty(icon) || AssignChecker.inSilently(icon, TextAnnotation.NAMES, true) == false)
				icon = TextAnnotation.NAMES[0];

			if (text.getName().equals(icon) == false)
			{
				text.setName(icon);
				this.pdf.updateTextAnnotationName(text);
			}

			// The EX_ user data written by addNote is restored from user-properties when that
			// element is present.
			Element userDataListElement = XMLManager.getFirstChildElementByTagName(element, "user-properties");

			if (AssignChecker.isAssigned(userDataListElement))
			{
				AnnotationService.restoreUserData(text, userDataListElement, "EX_ICON");
				AnnotationService.restoreUserData(text, userDataListElement, "EX_ICON_WIDTH");
				AnnotationService.restoreUserData(text, userDataListElement, "EX_ICON_HEIGHT");
				AnnotationService.restoreUserData(text, userDataListElement, "EX_URL");
				AnnotationService.restoreUserData(text, userDataListElement, "EX_IMAGE");
			}

		}

		// -----------------------
		// import points(polygon)
		// -----------------------
		else if (annotation instanceof PolygonAnnotation)
		{
			PolygonAnnotation polygon = (PolygonAnnotation)annotation;

			Element[] vertices = XMLManager.getChildElementsByTagName(element, "vertices");
			List<double[]> points = new ArrayList<double[]>();
			for (Element vertex : vertices)
			{
				String vertixs = XMLManager.getTextValue(vertex);
				// Vertices use the same comma or semicolon flattening as ink gestures.
				String[] splitPoints = vertixs.split("[,;]{1}");
				double[] point = new double[splitPoints.length];

				for (int i = 0 ; i < splitPoints.length ; i++)
					point[i] = Double.parseDouble(splitPoints[i]);

				points.add(point);
			}

			this.pdf.updatePolygonAnnotationPoints(polygon, points);
		}

		// -----------------------
		// import creationdate
		// -----------------------
		String creationdate = element.getAttribute("creationdate");
		// Creation and modification dates are written only when present and different; absent
		// dates leave the existing ones.
		if (AssignChecker.isAssigned(creationdate) && creationdate.equals(annotation.getCreationDate()) == false)
		{
			annotation.setCreationDate(creationdate);
			this.pdf.updateAnnotationCreationDate(annotation);
		}

		// -----------------------
		// import modifieddate
		// -----------------------
		String modifieddate = element.getAttribute("date");
		if (AssignChecker.isAssigned(modifieddate) && modifieddate.equals(annotation.getM()) == false)
		{
			annotation.setM(modifieddate);
			this.pdf.updateAnnotationModifiedDate(annotation);
		}

		return annotation;
	}

	/**
	 * <p>엘리먼트와 하위 엘리먼트의 텍스트를 구분자로 이어 붙임</p>
	 * @param element
	 * @param separator
	 * @param emptyAsNewLine : 빈 텍스트 노드를 줄바꿈으로 처리
	 * @return
	 */
	private String collectText(Element element, String separator, boolean emptyAsNewLine) {

		// Depth-first over the element and its descendants. Every non-empty piece is preceded by
		// the separator, and the leading one is stripped at the end.
		StringBuffer buffer = new StringBuffer();

		if (element != null)
		{
			// Only direct text and CDATA children count at each level; child elements are handled
			// by the recursion below.
			String text = collectDirectText(element, emptyAsNewLine);

			if (AssignChecker.isAssigned(text))
			{
				if (separator != null)
					buffer.append(separator);

				buffer.append(text);
			}

			Element[] children = XMLManager.getChildElements(element);

			if (AssignChecker.isAssigned(children))
			{
				for (int i = 0 ; i < children.length ; i++)
				{
					// Child results are already stripped, so each gains exactly one separator. For
					// <p>a<span>b</span></p> with "\n", p yields "\na" + "\nb", which becomes
					// "a\nb".
					String childText = this.collectText(children[i], separator, emptyAsNewLine);

					if (AssignChecker.isAssigned(childText))
					{
						if (separator != null)
							buffer.append(separator);

						buffer.append(childText);
					}
				}
			}
		}

		// A null or empty separator leaves the result as built.
		String collected = buffer.toString();

		// 맨 앞의 구분자 제거
		return collected.length() > 0 && separator != null && separator.length() > 0 ? collected.substring(separator.length()) : collected;
	}

	/**
	 * <p>엘리먼트 바로 아래의 텍스트, CDATA 노드 텍스트</p>
	 * @param element
	 * @param emptyAsNewLine : 빈 텍스트 노드를 줄바꿈으로 처리
	 * @return
	 */
	private static String collectDirectText(Element element, boolean emptyAsNewLine) {

		if (element == null)
			return "";

		NodeList childNodes = element.getChildNodes();
		StringBuffer buffer = new StringBuffer();

		for (int i = 0 ; i < childNodes.getLength() ; i++)
		{
			Node node = childNodes.item(i);

			if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE)
			{
				String value = node.getNodeValue();

				// Empty text nodes become "\n" when emptyAsNewLine is set, and "" otherwise.
				if (AssignChecker.isEmpty(value))
					value = emptyAsNewLine ? "\n" : "";

				buffer.append(value);
			}
		}

		return buffer.toString();
	}

	/**
	 * <p>string 값을 화면 이미지로 가져오기</p>
	 * @param element
	 * @return
	 */
	private static Bitmap decodeAppearance(Element element) {

		// Reads the Base64 text of the appearance child. Null when it is absent.
		String base64String = XMLManager.getTextValueOfFirstChildElementByTagName(element, "appearance");

		if (AssignChecker.isEmpty(base64String))
			return null;

		try 
		{
			ByteArrayInputStream input = new ByteArrayInputStream(base64String.getBytes("UTF-8"));
			// NO_WRAP decodes the text as a single unbroken Base64 run, streamed straight into the
			// bitmap decoder.
			Base64InputStream base64Input = new Base64InputStream(input, Base64.NO_WRAP);

			// Decoding failures are logged and null is returned.
			return BitmapFactory.decodeStream(base64Input);
		} 
		catch (Exception e) 
		{ 
			LogUtil.e(e);
		}

		return null;
	}

	/**
	 * <p>자유곡선 생성중인 주석 변환</p>
	 * @return
	 */
	public InkAnnotation getNowCreatingFreehand() {

		// The instanceof check also excludes null.
		if (this.creatingFreehand != null && this.creatingFreehand instanceof InkAnnotation)
			return (InkAnnotation)this.creatingFreehand;

		return null;
	}

	/**
	 * <p>주석 nm 이 없으면 생성하여 저장</p>
	 * @param annotation
	 */
	public void createUpdateAnnotationNm(Annotation annotation) {

		// Leaves an existing nm untouched. Only an empty one receives a random UUID, which is
		// written natively.
		if (AssignChecker.isAssigned(annotation.getNm()))
			return;

		annotation.setNm(UUID.randomUUID().toString());

		this.pdf.updateAnnotationNM(annotation);

		if (LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY)
			this.saveDocument();
	}

	/**
	 * <p>생성중인 주석 페이지 변경</p>
	 * @param current
	 * @param newPage
	 */
	public void updateCreatingAnnotationPage(Annotation current, int newPage) {

		// The annotation must leave the cache before its page changes, because uncacheAnnotation
		// finds the entry by the current page.
		this.uncacheAnnotation(current);
		current.setPage(newPage);
		this.cacheAnnotation(current);
	}

	/**
	 * <p>주석 삭제</p>
	 * @param current
	 */
	public void removeAnnotation(Annotation current) {

		// Deselecting first lets listeners see the selection change before the removed event.
		if (current == this.selectedAnnotation)
			this.deselect();

		// The cache entry goes before the native remove so lookups during the removed event no
		// longer find it.
		this.uncacheAnnotation(current);

		this.pdf.removeAnnotation(current);

		AnnotationEvent event = new AnnotationEvent();
		event.current = current;

		this.fireAnnotationRemoved(event);

		if (LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY)
			this.saveDocument();
	}

	/**
	 * <p>주석 목록 삭제</p>
	 * @param currents
	 */
	public void removeAnnotations(List<Annotation> currents) {

		// The list form removes each annotation the same way but fires one removed event and saves
		// once.
		for (Annotation annotation : currents)
		{
			if (annotation == this.selectedAnnotation)
				this.deselect();

			this.uncacheAnnotation(annotation);

			this.pdf.removeAnnotation(annotation);
		}

		AnnotationEvent event = new AnnotationEvent();
		event.currents = currents;

		this.fireAnnotationRemoved(event);

		if (LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY)
			this.saveDocument();
	}

	/**
	 * <p>주석 소거</p>
	 * @param current
	 */
	public void flattenAnnotation(Annotation current) throws PDFException {

		this.flattenAnnotation(current, true);
	}

	/**
	 * <p>주석 소거</p>
	 * @param current
	 * @param fireEvent
	 */
	public void flattenAnnotation(Annotation current, boolean fireEvent) throws PDFException {

		// Flattening merges the annotation into page content, so it leaves both the selection and
		// the cache first. A PDFException from the native call propagates.
		if (current == this.selectedAnnotation)
			this.deselect();

		this.uncacheAnnotation(current);

		this.pdf.flattenAnnotation(current);

		if (fireEvent)
		{
			AnnotationEvent event = new AnnotationEvent();
			event.current = current;

			this.fireAnnotationFlattened(event);
		}

		if (LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY)
			this.saveDocument();
	}

	/**
	 * <p>페이지 주석 소거</p>
	 * @param pageNo
	 * @param skipConfirmForms
	 * @param fireEvent
	 * @return 
	 */
	public List<Annotation> flattenAnnotations(int pageNo, boolean skipConfirmForms, boolean fireEvent) throws PDFException {

		// Looks up the page without an event, then works on a copy so cache removals during
		// flattening don't affect the loop.
		if (this.isAnnotationsLookupProcessed(pageNo) == false)
			this.lookupAnnotations(pageNo, false);

		List<Annotation> annotations = new ArrayList<Annotation>();
		List<Annotation> cached = this.getAnnotationsFromCached(pageNo);
		if (AssignChecker.isAssigned(cached))
			annotations.addAll(cached);

		// Runs backwards so removing skipped entries from the copy doesn't shift those not yet
		// visited.
		for (int i = annotations.size() - 1 ; i >= 0 ;  i--)
		{
			Annotation annotation = annotations.get(i);

			// Links, media, attachments, notes and, when asked, form widgets are kept and left out
			// of the returned list.
			if (annotation instanceof LinkAnnotation || annotation instanceof MediaAnnotation || annotation instanceof FileAttachmentAnnotation || annotation instanceof TextAnnotation || (skipConfirmForms && annotation instanceof FormFieldWidget))
			{
				annotations.remove(annotation);
				continue;
			}

			// The single-item overload fires its own flattened event for each annotation; the list
			// event below follows only when fireEvent is true.
			this.flattenAnnotation(annotation);
		}

		if (fireEvent)
		{
			if (AssignChecker.isAssigned(annotations))
			{
				AnnotationEvent event = new AnnotationEvent();
				event.currents = annotations;

				this.fireAnnotationFlattened(event);
			}
		}

		return annotations;
	}

	/**
	 * <p>문서 주석 소거</p>
	 * @param skipConfirmForms
	 */
	public void flattenAllAnnotations(boolean skipConfirmForms) throws PDFException {

		// Pages are flattened with fireEvent false so one event covers the whole document.
		List<Annotation> flatteneds = new ArrayList<Annotation>();
		for (int pageNo = 1 ; pageNo <= this.pdf.getPageCount() ; pageNo++)
		{
			List<Annotation> flattenedWithPage = this.flattenAnnotations(pageNo, skipConfirmForms, false);

			if (AssignChecker.isAssigned(flattenedWithPage))
				flatteneds.addAll(flattenedWithPage);
		}

		if (AssignChecker.isAssigned(flatteneds))
		{
			AnnotationEvent event = new AnnotationEvent();
			event.currents = flatteneds;

			this.fireAnnotationFlattened(event);
		}
	}

	/*
	 * Select Text Annotation Service
	 */

	/**
	 * <p>텍스트 마크업 주석 여부</p>
	 * @param pageNo
	 * @param name
	 * @return
	 */
	public boolean isTextMarkupAnnotation(int pageNo, String name) {

		// Compares the native type name against the three markup type names.
		String type = this.getAnnotationType(pageNo, name);
		return "Highlight".equals(type) || "Underline".equals(type) || "StrikeOut".equals(type);
	}

	/**
	 * <p>주석 텍스트 가져오기</p>
	 * @param pageNo
	 * @param name
	 * @return
	 */
	public String getAnnotationMarkedTextString(int pageNo, String name) {

		Annotation annotation = this.pdf.getAnnotation(pageNo, name);

		if(annotation == null || annotation instanceof TextMarkupAnnotation == false)
			return null;

		return this.getMarkedTextString((TextMarkupAnnotation)annotation);
	}

	/**
	 * <p>주석 내용 문자열 추출</p>
	 * @param annotation
	 * @return
	 */
	public String getMarkedTextString(TextMarkupAnnotation annotation) {

		// Marked pieces are joined with no separator. Null is returned when there are none.
		List<String> texts = this.getMarkedText(annotation);

		if (AssignChecker.isAssigned(texts))
		{
			StringBuffer buffer = new StringBuffer();
			for (String text : texts)
				buffer.append(text);
			return buffer.toString();
		}

		return null;
	}

	/**
	 * <p>주석 텍스트 가져오기</p>
	 * @param annotation
	 * @return List<String>
	 */
	public List<String> getMarkedText(TextMarkupAnnotation annotation) {

		return this.pdf.getMarkedText(annotation);
	}

	/**
	 * <p>페이지 텍스트 마크업 주석의 마킹 텍스트 XML</p>
	 * @param pageNo
	 * @return
	 */
	public String getMarkedTextListToXML(int pageNo) {

		try 
		{
			StringBuffer defaultBuffer = new StringBuffer();
			defaultBuffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			defaultBuffer.append("<marks/>");

			// Starts from an empty marks document and adds one element per markup annotation that
			// has text.
			XMLManager xmlManager = new XMLManager(defaultBuffer.toString(), "UTF-8");
			Node parent = xmlManager.getDocumentElement();

			// Looks up the page first, which may fire the lookup event.
			if (this.isAnnotationsLookupProcessed(pageNo) == false)
				this.lookupAnnotations(pageNo);

			List<Annotation> annotations = this.getAnnotationsFromCached(pageNo);

			if (AssignChecker.isAssigned(annotations))
			{
				for (Annotation annotation : annotations)
				{
					if (annotation instanceof TextMarkupAnnotation)
					{
						TextMarkupAnnotation markupAnnotation = (TextMarkupAnnotation)annotation;
						List<String> texts = this.getMarkedText(markupAnnotation);

						if (AssignChecker.isAssigned(texts))
						{
							// The element name is the lowercase type name, for example highlight.
							Element mark = xmlManager.getDocument().createElement(annotation.getTypeName().toLowerCase());
							StringBuffer markBuffer = new StringBuffer();
							for (String text : texts)
								markBuffer.append(text + " ");

							// Pieces are joined by spaces and trimmed, so ["Hello", "world"]
							// becomes "Hello world". The name attribute holds the nm, and any
							// exception yields null.
							mark.setTextContent(markBuffer.toString().trim());
							mark.setAttribute("name", annotation.getNm());
							parent.appendChild(mark);
						}
					}
				}
			}

			return xmlManager.writeToString();
		} 
		catch (Exception e) 
		{ 
			LogUtil.e(e);
		}

		return null;
	}

	/**
	 * <p>페이지 텍스트 마크업 주석의 마킹 텍스트 목록</p>
	 * @param pageNo
	 * @param types : possibly null
	 * @return List<List<String>>
	 */
	public List<List<String>> getMarkedTextListFromCached(int pageNo, String[] types) {

		// No lookup is triggered. An uncached page yields an empty list, and a null types array
		// accepts every markup type.
		List<List<String>> markedText = new ArrayList<List<String>>();
		List<Annotation> annotations = this.getAnnotationsFromCached(pageNo);
		if (annotations == null)
			return markedText;

		for (Annotation annotation : annotations)
		{
			if (annotation instanceof TextMarkupAnnotation && (types == null || AssignChecker.inSilently(annotation.getTypeName(), types, false)))
			{
				List<String> texts = this.getMarkedText((TextMarkupAnnotation)annotation);
				if (AssignChecker.isAssigned(texts))
					markedText.add(texts);
			}
		}

		return markedText;
	}

	/**
	 * <p>페이지 주석 nm 목록</p>
	 * @param pageNo
	 * @return
	 */

	public List<String> getAnnotationNms(int pageNo) {

		List<Annotation> annotations = null;

		// Uses the cache when the page was looked up, otherwise the native list without caching
		// it.
		if (this.isAnnotationsLookupProcessed(pageNo))
			annotations = this.getAnnotationsFromCached(pageNo);
		else
			annotations = this.pdf.getAnnotations(pageNo); // 캐싱하지 않고 조회

		if (AssignChecker.isAssigned(annotations))
		{
			List<String> nms = new ArrayList<String>();
			for (Annotation annotation : annotations)
			{
				// Any annotation without an nm gets one before listing, which may also save the
				// document.
				if (AssignChecker.isEmpty(annotation.getNm()))
					this.createUpdateAnnotationNm(annotation);

				nms.add(annotation.getNm());
			}

			return nms;
		}

		return null;
	}

	/**
	 * <p>페이지 폼 필드 타이틀 목록</p>
	 * @param pageNo
	 * @return
	 */
	public String[] getFormFieldTitlesFormAnnotation(int pageNo) {

		List<Annotation> annotations = null;

		if (isAnnotationsLookupProcessed(pageNo))
			annotations = this.getAnnotationsFromCached(pageNo);
		else
			annotations = this.pdf.getAnnotations(pageNo); // 캐싱하지 않고 조회

		if (AssignChecker.isAssigned(annotations))
		{
			List<String> titles = new ArrayList<String>();
			for (Annotation annotation : annotations)
			{
				// Every annotation lacking an nm receives one, not just form fields. Null is
				// returned when no form field titles exist.
				if (AssignChecker.isEmpty(annotation.getNm()))
					this.createUpdateAnnotationNm(annotation);

				if(annotation instanceof FormFieldWidget)
					titles.add(((FormFieldWidget)annotation).getField().getTitle());
			}

			if (AssignChecker.isAssigned(titles))
				return titles.toArray(new String[0]);
		}

		return null;
	}
	
	/**
	 * <p>이미지 주석 데이터를 base64 문자열로 내보내기</p>
	 * @param imageAnnotation
	 */
	@SuppressWarnings("resource")
	public String getImageAnnotationToXFDF(ImageAnnotation imageAnnotation){

		// Image bytes are exported only when XFDF_STAMP_INCLUDE_IMAGE_DATA is on; otherwise null
		// is returned.
		if (LibConfiguration.XFDF_STAMP_INCLUDE_IMAGE_DATA)
		{
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			Base64OutputStream base64Stream = new Base64OutputStream(stream, Base64.NO_WRAP);

			try
			{
				// The native call writes image bytes through the Base64 encoder into the byte
				// stream.
				boolean result = this.pdf.getAnnotationImageData(imageAnnotation, base64Stream);

				// Closing the encoder flushes its final Base64 block before the stream is read.
				base64Stream.close();

				// Null is returned when the native call reports failure.
				if (result)
					return stream.toString("UTF-8");
			}
			catch (IOException e)
			{
				LogUtil.e(e);
			}
			finally
			{
				try {
					stream.close();
				} catch (Exception ex) {
					LogUtil.e(ex);
				}
			}
		}

		return null;
	}

	/**
	 * <p>퀴즈 토글 레이어 동작 여부</p>
	 * @param pageNo
	 * @return
	 */
	public boolean isQuizKnowledgeTap(int pageNo, String name){

		// True only when the named value of this annotation equals "Toggle".
		Object value = pdf.getAnnotationNameValue(pageNo, name, "EZPDF_TOGGLELAYER.ACTION");
		return "Toggle".equals(value);
	}

	/**
	 * <p>QuizDropBox annotation list 불러오기</p>
	 * @param pageNo : 읽어오고자 하는 페이지 번호
	 * @return
	 */
	public List<SquareAnnotation> getQuizDropBoxesFromCached(int pageNo){

		List<SquareAnnotation> quizDropBoxes = new ArrayList<SquareAnnotation>();

		List<Class<? extends Annotation>> classes = new ArrayList<Class<? extends Annotation>>();
		classes.add(SquareAnnotation.class);

		// No lookup is triggered. Only objects whose exact class is SquareAnnotation are checked
		// for the drop-box flag.
		List<Annotation> annotations = this.getAnnotationsFromCached(pageNo, null, classes);

		if(AssignChecker.isAssigned(annotations)){
			for(Annotation annotation : annotations) {

				if(annotation instanceof SquareAnnotation){

					SquareAnnotation annot = (SquareAnnotation)annotation;

					if(annot.isQuizDropbox())
						quizDropBoxes.add(annot);

				}
			}
		}

		return quizDropBoxes;
	}

	/**
	 * <p>퀴즈 문자 블락 주석 nm 리스트 조회</p>
	 * @param pageNo : 페이지 번호
	 * @return
	 */
	public List<String> getQuizWordBlockNms(int pageNo)
	{
		List<Annotation> annotations = null;

		if (this.isAnnotationsLookupProcessed(pageNo))
			annotations = this.getAnnotationsFromCached(pageNo);
		else
			annotations = this.pdf.getAnnotations(pageNo); // 캐싱하지 않고 조회

		if (AssignChecker.isAssigned(annotations))
		{
			List<String> nms = new ArrayList<String>();
			for (Annotation annotation : annotations)
			{
				// Only quiz word blocks are listed; only those are given an nm when missing.
				if(annotation.isQuizToggleLayerWordBlock())
				{
					if (AssignChecker.isEmpty(annotation.getNm()))
						this.createUpdateAnnotationNm(annotation);

					nms.add(annotation.getNm());
				}
			}

			return nms;
		}

		return null;
	}

	/*
	 * lookup/caching Service
	 */

	/**
	 * <p>모든 페이지 주석 정보 조회</p>
	 * @param fireEvent
	 */
	public void lookupAllAnnotationsSync(boolean fireEvent)  {

		// Skips pages already looked up, so repeated calls cost one native lookup per uncached
		// page.
		int pages = this.pdf.getPageCount();
		for (int i = 1 ; i <= pages ; i++)
		{
			if (this.isAnnotationsLookupProcessed(i) == false)
				this.lookupAnnotations(i, fireEvent);
		}
	}

	/**
	 * <p>모든 페이지 주석 정보 조회 - 비동기 처리</p>
	 * @param fireEvent : 조회완료 리스너 동작 여부
	 */
	public void lookupAllAnnotationsAsync(final boolean fireEvent) {

		// Runs the same loop on a daemon thread, so it won't keep the process alive. Cache access
		// is guarded by its own lock.
		Thread thread = new Thread() {
								public final void run() {
									lookupAllAnnotationsSync(fireEvent);
								}
							};

		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * <p>페이지 주석 정보 조회</p>
	 * @param pageNo
	 * @return
	 */
	public boolean lookupAnnotations(int pageNo) {

		return this.lookupAnnotations(pageNo, true);
	}

	/**
	 * <p>페이지 주석 정보 조회</p>
	 * @param pageNo
	 * @return
	 */
	public boolean lookupAnnotations(int pageNo, boolean fireEvent) {

		return this.lookupAnnotations(pageNo, PageAnnotations.LOOKUP_FLAG_INCLUDE_ALL_ANNOTATIONS, fireEvent);
	}

	/**
	 * <p>페이지 주석 정보 조회</p>
	 * @param pageNo
	 * @param lookupflag
	 * @param fireEvent
	 * @return
	 */
	public boolean lookupAnnotations(int pageNo, int lookupflag, boolean fireEvent) {

		// The whole lookup runs under the cache lock, so concurrent lookups of one page fetch it
		// only once.
		synchronized(this.pageAnnotationCache)
		{
			// A changed document state invalidates every page before this one is read.
			if (this.pdf.getUnsafeUidForCurrentStateCaching().equals(this.cachedStateUid) == false)
			{
				this.pageAnnotationCache.clear();
				this.cachedStateUid = this.pdf.getUnsafeUidForCurrentStateCaching();
			}

			PageAnnotations pageAnnotations = this.pageAnnotationCache.get(pageNo);

			if (pageAnnotations == null)
			{
				// lookupflag applies only on a cache miss; an existing entry is used whatever flag
				// it was fetched with.
				PageAnnotations lookuped = this.pdf.getPageAnnotations(pageNo, lookupflag);

				if (this.lookupFilter != null)
					pageAnnotations = this.lookupFilter.filter(lookuped);
				else
					pageAnnotations = lookuped;

				// Pages with no annotations are cached too, so they are not fetched again.
				this.pageAnnotationCache.put(pageNo, pageAnnotations);
			}

			// Returns false for a page without annotations. The lookup event fires only for pages
			// that have some.
			if (pageAnnotations.hasAnnotations() == false)
				return false;

			if (fireEvent)
				this.fireAnnotationLookuped(null);
		}

		return true;
	}

	/**
	 * <p>페이지 주석 정보 조회, 확인</p>
	 * @param pageNo
	 * @param fireEvent
	 * @return 이미 있었음
	 */
	public boolean lookupAnnotationsWithCheck(int pageNo, boolean fireEvent) {

		// Returns false both when the page was already looked up and when it has no annotations.
		if (this.isAnnotationsLookupProcessed(pageNo))
			return false;

		return this.lookupAnnotations(pageNo, fireEvent);
	}

	/**
	 * <p>페이지 캐시 주석 등록 해지</p>
	 * @param pageNo
	 */
	public void unregistAnnotationsFromCacheList(int pageNo) {

		// Dropping a page forces the next access to fetch it again.
		synchronized(this.pageAnnotationCache)
		{
			this.pageAnnotationCache.remove(pageNo);
		}
	}

	/**
	 * <p>캐시된 주석 모두 제거</p>
	 * @param fireEvent
	 */
	public void clearCachedAnnotations(boolean fireEvent) {

		LogUtil.d("## CLEAR CACHED ANNOTATIONS");

		synchronized(this.pageAnnotationCache)
		{
			this.pageAnnotationCache.clear();
		}

		// The selection is cleared directly, without the changing or changed callbacks.
		this.selectedAnnotation = null;

		// With fireEvent, every listener is told all annotations are invalid.
		if (fireEvent)
		{
			for (AnnotationListener listener : this.listeners)
				listener.onAnnotationsAllInvalidated();
		}

		LogUtil.d("## CLEAR CACHED ANNOTATIONS DONE");
	}

	/**
	 * <p>주석 정보 조회</p>
	 * @param pageNo
	 * @param refNo
	 * @return
	 */
	public synchronized Annotation getAnnotationFromCached(int pageNo, int refNo) {

		// Searches only the cached page by refNo; nothing is looked up.
		List<Annotation> annotations = this.getAnnotationsFromCached(pageNo);

		if (AssignChecker.isAssigned(annotations))
		{
			for (Annotation annotation : annotations)
			{
				if (annotation.getRefNo() == refNo)
					return annotation;
			}
		}

		return null;
	}

	/**
	 * <p>주석 리스트 조회</p>
	 * @param pageNo
	 * @return
	 */
	public synchronized List<Annotation> getAnnotationsFromCached(int pageNo) {

		// Locks both this service and the cache. Null means the page has not been looked up.
		synchronized(this.pageAnnotationCache)
		{
			PageAnnotations pageAnnotations = this.pageAnnotationCache.get(pageNo);
			if(pageAnnotations == null)	return null;

			return pageAnnotations.getAllAnnotations();
		}
	}

	public synchronized PageAnnotations getPageAnnotationsFromCached(int pageNo) {

		// Reads the map under the service lock only, not the cache lock.
		return this.pageAnnotationCache.get(pageNo);
	}

	/**
	 * <p>주석 리스트 조회</p>
	 * @param pageNo
	 * @param filter
	 * @return
	 */
	public List<Annotation> getAnnotationsFromCached(int pageNo, String filter) {

		return this.getAnnotationsFromCached(pageNo, filter, null);
	}

	/**
	 * <p>주석 리스트 조회</p>
	 * @param pageNo
	 * @param filter
	 * @param classes
	 * @return
	 */
	public synchronized List<Annotation> getAnnotationsFromCached(int pageNo, String filter, List<Class<? extends Annotation>> classes) {

		// Null when the page is uncached or empty; otherwise a new list, possibly empty.
		List<Annotation> annotations = this.getAnnotationsFromCached(pageNo);
		if (AssignChecker.isEmpty(annotations))
			return null;

		List<Annotation> target = new ArrayList<Annotation>();

		annotationloop:
			for (Annotation annotation : annotations)
			{
				// An empty filter matches everything. Otherwise matchesText runs a
				// case-insensitive search of subject, author and contents.
				if (AssignChecker.isEmpty(filter) == false && this.matchesText(annotation, filter) == false)
					continue;

				if (classes != null)
				{
					boolean instanced = false;
					for (Class<? extends Annotation> clazz : classes)
					{
						// Exact class match: a subclass of a listed class does not pass.
						if (annotation.getClass() == clazz)
						{
							instanced = true;
							break;
						}
					}

					if (instanced == false)
						continue annotationloop;
				}

				target.add(annotation);
			}

		return target;
	}

	/**
	 * <p>주석 보유 페이지 목록</p>
	 * @return
	 */
	public synchronized List<Integer> getAnnotationPagesFromCached() {

		// Returns cached pages with at least one annotation, sorted ascending.
		List<Integer> pages = new ArrayList<Integer>();

		synchronized(this.pageAnnotationCache)
		{
			for (int i = 0 ; i < this.pageAnnotationCache.size() ; i++)
			{
				int key = this.pageAnnotationCache.keyAt(i);
				PageAnnotations annotations = this.pageAnnotationCache.get(key);

				if (annotations != null && annotations.hasAnnotations())
					pages.add(key);
			}
		}

		Collections.sort(pages);

		return pages;
	}

	/**
	 * <p>주석 보유 페이지 목록</p>
	 * @param filter
	 * @return
	 */
	public List<Integer> getAnnotationPagesFromCached(String filter) {

		return this.getAnnotationPagesFromCached(filter, null);
	}

	/**
	 * <p>주석 보유 페이지 목록</p>
	 * @param filter
	 * @param classes
	 * @return
	 */
	public synchronized List<Integer> getAnnotationPagesFromCached(String filter, List<Class<? extends Annotation>> classes) {

		List<Integer> target = this.getAnnotationPagesFromCached();

		// A page stays in the list if any one annotation passes both filters; the first match
		// continues with the next page.
		pageLoop:
			for (int i = 0 ; i < target.size() ; i++)
			{
				int page = target.get(i);
				List<Annotation> annotations = this.pageAnnotationCache.get(page).getAllAnnotations();

				if (AssignChecker.isAssigned(annotations))
				{
					annotationLoop:
						for (Annotation annotation : annotations)
						{
							if (AssignChecker.isEmpty(filter) == false && this.matchesText(annotation, filter) == false)
								continue;

							if (classes != null)
							{
								boolean instanced = false;
								for (Class<? extends Annotation> clazz : classes)
								{
									if (annotation.getClass() == clazz)
									{
										instanced = true;
										break;
									}
								}

								if (instanced == false)
									continue annotationLoop;
							}

							continue pageLoop;
						}
				}

				// Pages with no match are removed and the index is stepped back. From [2, 5, 7]
				// with 5 unmatched, index 1 is visited again and now holds 7.
				target.remove(i--);
			}

		return target;
	}

	/**
	 * <p>주석 보유 페이지 카운트</p>
	 * @return
	 */

	public int getAnnotationPageCountFromCached() {

		// Counts pages from the cache only; pages never looked up are not counted.
		return this.getAnnotationPagesFromCached().size();
	}

	/**
	 * <p>주석 보유 페이지 번호</p>
	 * @param index
	 * @return
	 */
	public int getAnnotationPageFromCached(int index) {

		// An index at or beyond the page count throws IndexOutOfBoundsException.
		return this.getAnnotationPagesFromCached().get(index);
	}

	/**
	 * <p>주석 보유 페이지 카운트</p>
	 * @param filter
	 * @return
	 */
	public int getAnnotationPageCountFromCached(String filter) {

		return this.getAnnotationPagesFromCached(filter).size();
	}

	/**
	 * <p>주석 보유 페이지 번호</p>
	 * @param index
	 * @param filter
	 * @return
	 */
	public int getAnnotationPageFromCached(int index, String filter) {

		return this.getAnnotationPagesFromCached(filter).get(index);
	}

	/**
	 * <p>주석 보유 페이지 카운트</p>
	 * @param filter
	 * @param classes
	 * @return
	 */
	public int getAnnotationPageCountFromCached(String filter, List<Class<? extends Annotation>> classes) {

		return this.getAnnotationPagesFromCached(filter, classes).size();
	}

	/**
	 * <p>주석 보유 페이지 번호</p>
	 * @param index
	 * @param filter
	 * @param classes
	 * @return
	 */
	public int getAnnotationPageFromCached(int index, String filter, List<Class<? extends Annotation>> classes) {

		return this.getAnnotationPagesFromCached(filter, classes).get(index);
	}

	/**
	 * <p>페이지 주석 조회 완료 여부</p>
	 * @param pageNo
	 * @return
	 */
	public boolean isAnnotationsLookupProcessed(int pageNo) {

		// Without a document or a state uid, nothing counts as looked up.
		if (this.pdf == null) return false;

		String purgedUid = this.pdf.getUnsafeUidForCurrentStateCaching();

		if (purgedUid == null) return false;

		if (this.pageAnnotationCache == null) return false;

		// A changed state uid clears the cache here too, so every caller sees a fresh cache after
		// the state changes.
		if (this.pdf.getUnsafeUidForCurrentStateCaching().equals(this.cachedStateUid) == false)
		{
			synchronized(this.pageAnnotationCache)
			{
				this.pageAnnotationCache.clear();
			}

			this.cachedStateUid = this.pdf.getUnsafeUidForCurrentStateCaching();
		}

		PageAnnotations pageAnnotations = this.pageAnnotationCache.get(pageNo);

		if (pageAnnotations == null)
			return false;

		// An entry counts only when its lookup is complete.
		return pageAnnotations.isCompleteLookup();
	}

	/**
	 * <p>페이지 주석 캐시 취소</p>
	 * @param annotation
	 */
	private void uncacheAnnotation(Annotation annotation) {

		if (annotation == null)
			return;

		// Locks the cache and then the page entry, the same order cacheAnnotation uses.
		synchronized(this.pageAnnotationCache)
		{
			PageAnnotations pageAnnotations = this.pageAnnotationCache.get(annotation.getPage());

			if (pageAnnotations != null)
			{
				synchronized(pageAnnotations)
				{
					pageAnnotations.remove(annotation);
				}
			}
		}
	}

	/**
	 * <p>참조 번호를 갖는 주석 탐색하기</p>
	 * @param pageNo : 페이지 번호
	 * @param refNo : 탐색하고자 하는 참조 번호
	 * @return 존재하는 주석, 없는 주석이면 null을 반환한다.
	 */
	public Annotation findFromLookuped(int pageNo, int refNo) {

		List<Annotation> annotations = this.getAnnotationsFromCached(pageNo);
		if (AssignChecker.isAssigned(annotations))
		{
			for (Annotation annotation : annotations)
			{
				// Searches only the cached page; the page check also guards against entries whose
				// page changed.
				if (annotation.getPage() == pageNo && annotation.getRefNo() == refNo)
					return annotation;
			}
		}

		return null;
	}

	/**
	 * <p>이름을 갖는 주석 탐색하기</p>
	 * @param pageNo : 페이지 번호
	 * @param nm : 탐색하고자 하는 이름
	 * @return 존재하는 주석, 없는 주석이면 null을 반환한다.
	 */
	public Annotation findFromLookuped(int pageNo, String nm) {

		List<Annotation> annotations = this.getAnnotationsFromCached(pageNo);
		if (AssignChecker.isAssigned(annotations))
		{
			for (Annotation annotation : annotations)
			{
				// nm must not be null, since equals is called on it.
				if (annotation.getPage() == pageNo && nm.equals(annotation.getNm()))
					return annotation;
			}
		}

		return null;
	}

	/**
	 * <p>이름을 갖는 주석 삭제</p>
	 * @param pageNo : 페이지 번호
	 * @param nm : 삭제하고자 하는 이름
	 */
	public void removeAnnotation(int pageNo, String nm) {

		// Tries the cache first, then the document, so annotations on pages never looked up can
		// still be removed.
		Annotation removeTarget = this.findFromLookuped(pageNo, nm);

		// 캐시에 없으면 문서에서 조회
		if (removeTarget == null)
			removeTarget = this.pdf.getAnnotation(pageNo, nm);

		if (removeTarget != null)
			this.removeAnnotation(removeTarget);
	}

	/**
	 * <p>페이지 주석 삭제</p>
	 * @param pageNo : 페이지 번호
	 * @param skipLookup : 캐쉬생성안함
	 * @param updateServer : 서버업데이트
	 */
	public void removeAllAnnotations(int pageNo, boolean skipLookup, boolean updateServer) {
		// Null author means every removable annotation on the page is removed.
		this.removeAllAnnotations(pageNo, null, skipLookup, updateServer);
	}

	/**
	 * <p>페이지 주석 삭제</p>
	 * @param pageNo : 페이지 번호
	 * @param author : 특정 작성자일때만 삭제함, null, empty일 경우 무조건삭제
	 * @param skipLookup : 캐쉬생성안함
	 * @param updateServer : 서버업데이트
	 */
	public void removeAllAnnotations(int pageNo, String author, boolean skipLookup, boolean updateServer) {

		// 페이지 캐시 없으면 조회
		if (skipLookup == false && this.isAnnotationsLookupProcessed(pageNo) == false)
			this.lookupAnnotations(pageNo);

		// 페이지 캐시 있으면 삭제
		List<Annotation> annotations = this.getAnnotationsFromCached(pageNo);

		// Unless skipLookup is set, the page is looked up first; with skipLookup an uncached page
		// removes nothing.
		if (AssignChecker.isEmpty(annotations) == false)
		{
			// 이벤트 수신 대상
			List<Annotation> targets = new ArrayList<Annotation>();

			// Holds the page list's lock while walking it from the end.
			synchronized(annotations)
			{
				for (int i = annotations.size() - 1 ; i >= 0 ; i--)
				{
					Annotation annotation = annotations.get(i);

					// Annotations that are not removable are left in place.
					if (annotation.isRemovable() == false)
						continue;

					// With an author given, only annotations whose author is exactly equal are
					// removed.
					if (AssignChecker.isEmpty(author) == false && author.equals(annotation.getAuthor()) == false)
						continue;

					if (annotation == this.selectedAnnotation)
						this.deselect();

					this.uncacheAnnotation(annotation);

					this.pdf.removeAnnotation(annotation);

					// When updateServer is false, each removed annotation is tagged with user data
					// update_server=false, so listeners receiving the removal can see it.
					if (!updateServer) {
						annotation.setUserData("update_server", false);
					}

					targets.add(annotation);
				}
			}

			// One removed event and one save cover all removals on the page; nothing happens when
			// none matched.
			if (AssignChecker.isAssigned(targets))
			{
				AnnotationEvent event = new AnnotationEvent();
				event.currents = targets;

				this.fireAnnotationRemoved(event);

				if (LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY)
					this.saveDocument();
			}
		}
	}

	/**
	 * <p>모든 주석 삭제</p>
	 * @param skipLookup : 캐쉬생성안함
	 * @param updateServer : 서버업데이트
	 */
	public void removeAllAnnotations(boolean skipLookup, boolean updateServer) {
		this.removeAllAnnotations(null, skipLookup, updateServer);
	}

	/**
	 * <p>모든 주석 삭제</p>
	 * @param author : 특정 작성자일때만 삭제함, null, empty일 경우 무조건삭제
	 * @param skipLookup : 캐쉬생성안함
	 * @param updateServer : 서버업데이트
	 */
	public void removeAllAnnotations(String author, boolean skipLookup, boolean updateServer) {

		// Gathers all pages' annotations first, then removes them in one pass with one event and
		// one save.
		List<Annotation> annotations = new ArrayList<Annotation>();

		int pages = this.pdf.getPageCount();
		for (int i = 1 ; i <= pages ; i++)
		{
			// 페이지 캐시 없으면 조회
			if (skipLookup == false && this.isAnnotationsLookupProcessed(i) == false)
				this.lookupAnnotations(i);

			// 페이지 캐시 있으면 삭제
			List<Annotation> pageAnnotations = this.getAnnotationsFromCached(i);

			if (AssignChecker.isEmpty(pageAnnotations) == false)
				annotations.addAll(pageAnnotations);
		}

		if (AssignChecker.isEmpty(annotations)) return;

		List<Annotation> targets = new ArrayList<Annotation>();

		for (Annotation annotation : annotations)
		{
			if (annotation.isRemovable() == false)
				continue;

			if (AssignChecker.isEmpty(author) == false && author.equals(annotation.getAuthor()) == false)
				continue;

			if (annotation == this.selectedAnnotation)
				this.deselect();

			this.uncacheAnnotation(annotation);

			this.pdf.removeAnnotation(annotation);

			if (!updateServer) {
				annotation.setUserData("update_server", false);
			}

			targets.add(annotation);
		}

		if (AssignChecker.isAssigned(targets))
		{
			AnnotationEvent event = new AnnotationEvent();
			event.currents = targets;

			this.fireAnnotationRemoved(event);

			if (LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY)
				this.saveDocument();
		}
	}

	/**
	 * <p>모든 마크업 주석 화면 비표시</p>
	 */
	public void offscreenAllMarkupAnnotations() {

		// An always-false filter hides every markup annotation.
		this.setMarkupAnnotationScreenFilter(new MarkupAnnotationScreenFilter() {

			@Override
			public boolean isDisplayed(MarkupAnnotation annotation) {

				return false;
			}
		});
	}

	/**
	 * <p>모든 마크업 주석 화면 표시</p>
	 */
	public void onscreenAllMarkupAnnotations() {

		// A null filter shows all markup annotations again.
		this.setMarkupAnnotationScreenFilter(null);
	}

	/*
	 * selection service
	 */

	/**
	 * <p>선택 주석 조회</p>
	 * @return
	 */
	public Annotation getSelected() {

		return selectedAnnotation;
	}

	/**
	 * <p>가장 최근 사각형 영역 선택 주석 얻기</p>
	 * @param pageNo
	 * @return
	 */
	public AreaSelectionAnnotation getAreaSelection(int pageNo) {

		PageAnnotations pageAnnots = this.getPageAnnotationsFromCached(pageNo);
		if (pageAnnots != null)
		{
			List<InstantAnnotation> instants = pageAnnots.getInstantAnnotations();
			if (AssignChecker.isAssigned(instants))
			{
				for (Annotation instant : instants)
				{
					// Returns the first area selection found among the page's instants;
					// addSquareAreaSelectionStart keeps at most one.
					if (instant instanceof AreaSelectionAnnotation)
						return (AreaSelectionAnnotation)instant;
				}
			}
		}

		return null;
	}

	/**
	 * <p>주석 선택</p>
	 * @param annotation
	 */
	public void select(Annotation annotation) {

		// Reselecting the same annotation, including null when nothing is selected, does nothing.
		if (this.getSelected() == annotation)
			return;

		// Details are loaded before listeners see the candidate.
		if (annotation != null && annotation.isDetailLookuped() == false)
			this.lookupAnnotationDetail(annotation);

		AnnotationEvent event = new AnnotationEvent();
		event.prev = this.selectedAnnotation;
		event.current = annotation;

		// A listener returning true vetoes the change; later listeners are not asked and the
		// selection stays.
		for (AnnotationListener listener : this.listeners)
			if (listener.onSelectedAnnotationChanging(event) == true)
				return; // 리스너가 선택 변경을 중지시킬 수 있다.

		// The changed event reuses the same prev and current as the changing event.
		this.selectedAnnotation = annotation;

		for (AnnotationListener listener : this.listeners)
			listener.onSelectedAnnotationChanged(event);
	}

	/**
	 * <p>주석 선택 해지</p>
	 */
	public void deselect() {

		// Deselect goes through select(null), so listeners may veto it too.
		if (this.isSelected() == false)
			return;

		this.select(null);
	}

	/**
	 * <p>주석 선택 여부</p>
	 * @return
	 */
	public boolean isSelected() {

		return this.getSelected() != null;
	}

	/**
	 * <p>사각형 영역 선택 주석 존재 여부</p>
	 * @return
	 */
	public boolean isAreaSelectionExists(int pageNo) {

		return this.getAreaSelection(pageNo) != null;
	}

	/**
	 * <p>사각형 영역 선택 주석 제거</p>
	 * @param pageNo
	 */
	public void removeAreaSelection(int pageNo) {

		// An area selection is deselected if selected, then removed from the cache; it has no
		// native counterpart.
		AreaSelectionAnnotation areaSelection = this.getAreaSelection(pageNo);
		if (areaSelection != null && this.selectedAnnotation == areaSelection)
			this.deselect();

		if (areaSelection != null)
			this.uncacheAnnotation(areaSelection);
	}

	/*
	 * etc Service
	 */

	/**
	 * <p>주석 타입명</p>
	 * @param pageNo
	 * @param name
	 * @return
	 */
	public String getAnnotationType(int pageNo, String name) {

		return this.pdf.getAnnotationType(pageNo, name);
	}

	/**
	 * <p>주석 주제</p>
	 * @param pageNo
	 * @param name
	 * @return
	 */
	public String getAnnotationSubject(int pageNo, String name) {

		return this.pdf.getAnnotationSubject(pageNo, name);
	}

	/**
	 * 폼 필드 타이틀
	 * @param pageNo
	 * @param name
	 * @return
	 */
	public String getFormFieldTitleFromAnnotation(int pageNo, String name){
		// Null unless forms are enabled and the named annotation is a form field.
		if(!LibConfiguration.USE_FORM) return null;

		Annotation annotation = this.pdf.getAnnotation(pageNo, name);
		if(annotation != null && annotation instanceof FormFieldWidget){
			return ((FormFieldWidget)annotation).getField().getTitle();
		}

		return null;
	}

	/**
	 * <p>주석 투명도</p>
	 * @param pageNo
	 * @param name
	 * @return
	 */
	public int getAnnotationTransparency(int pageNo, String name) {

		return this.pdf.getAnnotationTransparency(pageNo, name);
	}

	/**
	 * <p>주석 작성자</p>
	 * @param pageNo
	 * @param name
	 * @return
	 */
	public String getAnnotationAuthor(int pageNo, String name) {

		return this.pdf.getAnnotationAuthor(pageNo, name);
	}

	/**
	 * <p>주석 내용</p>
	 * @param pageNo
	 * @param name
	 * @return
	 */
	public String getAnnotationContents(int pageNo, String name) {

		return this.pdf.getAnnotationContents(pageNo, name);
	}

	/**
	 * <p>주석 사용자 정의 변수</p>
	 * @param pageNo
	 * @param name
	 * @return
	 */
	public Map<String, Object> getAnnotationUserDataList(int pageNo, String name){
		// Reads user data from a freshly fetched native annotation, not the cached object.
		return this.pdf.getAnnotation(pageNo, name).getUserDataList();
	}

	/**
	 * <p>주석 생성일자</p>
	 * @param pageNo
	 * @param name
	 * @return
	 */
	public Date getAnnotationCreationDate(int pageNo, String name) {

		return this.pdf.getAnnotationCreationDate(pageNo, name);
	}

	/**
	 * <p>주석 수정일자</p>
	 * @param pageNo
	 * @param name
	 * @return
	 */
	public Date getAnnotationModifyDate(int pageNo, String name) {

		return this.pdf.getAnnotationModifyDate(pageNo, name);
	}

	/**
	 * <p>주석 색상(alpha 포함)</p>
	 * @param pageNo
	 * @param name
	 * @return
	 */
	public Integer getAnnotationColor(int pageNo, String name) {

		return this.pdf.getAnnotationColor(pageNo, name);
	}

	/**
	 * <p>주석 내부 채색 색상(alpha 포함)</p>
	 * @param pageNo
	 * @param name
	 * @return
	 */
	public Integer getAnnotationInnerColor(int pageNo, String name) {

		return this.pdf.getAnnotationInnerColor(pageNo, name);
	}

	/**
	 * <p>주석 경계 선 영역</p>
	 * @param pageNo
	 * @param name
	 * @param zoom
	 * @return
	 */
	public RectF getAnnotationBounds(int pageNo, String name, float zoom) {

		return this.pdf.getAnnotationBounds(pageNo, name, zoom);
	}

	/**
	 * <p>주석에 대한 상세 정보 조회 요청</p>
	 * @param annotation
	 */
	public void lookupAnnotationDetail(Annotation annotation) {

		// Detail loading pairs with releaseAnnotationDetail. Temporary readers release only when
		// the detail was not already loaded, leaving earlier state unchanged.
		this.pdf.lookupAnnotationDetail(annotation);
	}

	/**
	 * <p>주석 상세정보 해제 요청</p>
	 * @param annotation
	 */
	public void releaseAnnotationDetail(Annotation annotation) {

		this.pdf.releaseAnnotationDetail(annotation);
	}

	/**
	 * <p>주석 필터 조회</p>
	 * @return
	 */
	public AnnotationLookupFilter getAnnotationLookupFilter() {

		return this.lookupFilter;
	}

	/**
	 * <p>주석 필터 설정</p>
	 * @param filter
	 */
	public void setAnnotationLookupFilter(AnnotationLookupFilter filter) {

		// Affects only pages looked up after this call.
		this.lookupFilter = filter;
	}

	/**
	 * <p>연결 주석 여부</p>
	 * @param pageNo
	 * @return
	 */
	public boolean hasLinks(int pageNo) {

		// False when the page has no links or no cached annotations.
		return AssignChecker.isAssigned(this.getLinks(pageNo));
	}

	/**
	 * <p>이벤트 리스너 콜</p>
	 */
	public void fireAnnotationLookuped(AnnotationEvent event) {

		// Listeners are called in the order they were added.
		for (AnnotationListener listener : this.listeners)
			listener.onAnnotationLookuped(event);
	}

	private void fireAnnotationAdded(AnnotationEvent event) {

		for (AnnotationListener listener : this.listeners)
			listener.onAnnotationAdded(event);
	}

	private void fireAnnotationRemoved(AnnotationEvent event) {

		for (AnnotationListener listener : this.listeners)
			listener.onAnnotationRemoved(event);
	}

	public void fireAnnotationUpdated(AnnotationEvent event) {

		for (AnnotationListener listener : this.listeners)
			listener.onAnnotationUpdated(event);
	}

	public void fireAnnotationImported(AnnotationEvent event) {

		for (AnnotationListener listener : this.listeners)
			listener.onAnnotationImported(event);
	}

	private void fireAnnotationFlattened(AnnotationEvent event) {

		for (AnnotationListener listener : this.listeners)
			listener.onAnnotationFlattened(event);
	}

	public void fireAnnotationTapped(AnnotationEvent event, MotionEvent motionEvent) {

		for (AnnotationListener listener : this.listeners)
			listener.onAnnotationTapped(event, motionEvent);
	}

	public void fireAnnotationAppearenceChanged(AnnotationEvent event) {

		for (AnnotationListener listener : this.listeners)
			listener.onAnnotationAppearenceChanged(event);
	}

	public void firePredrawnAnnotationBitmapInvalidated(AnnotationEvent event) {

		for (AnnotationListener listener : this.listeners)
			listener.onPredrawnAnnotationBitmapInvalidated(event);
	}

	/**
	 * <p>리스너 제외</p>
	 * @param listener
	 */
	public void removeListener(AnnotationListener listener) {

		this.listeners.remove(listener);
	}

	/**
	 * <p>문서 저장</p>
	 */
	private void saveDocument() {

		// Called after changes whenever SAVE_ANNOTATION_IMMEDIATELY is on.
		this.pdf.save();
	}

	/**
	 * <p>주석 목록을 텍스트로 내보내기</p>
	 * @param annotations
	 * @return
	 */
	public String exportToPlainText(List<Annotation> annotations) {

		StringBuffer buffer = new StringBuffer();

		for (Annotation annotation : annotations)
		{
			// Details are loaded only for the export and released again at the end of each item.
			boolean detailLookuped = annotation.isDetailLookuped();

			if (detailLookuped == false)
				this.lookupAnnotationDetail(annotation);

			buffer.append("* * *\n\n");
			buffer.append((AssignChecker.isAssigned(annotation.getSubject()) ? annotation.getSubject() : "") + " ");
			// Subject "Note" on page 3 by author "A" gives "Note ( 3 page, A )"; missing values
			// become empty text.
			buffer.append("( " + annotation.getPage() + " page, " + (AssignChecker.isAssigned(annotation.getAuthor()) ? annotation.getAuthor() : "") + " )\n");

			String creationDate = annotation.getCreationDate();
			String modifiedDate = annotation.getM();

			// A date that fails to parse is logged and the rest of the block is still written.
			try
			{
				if (AssignChecker.isAssigned(creationDate) || AssignChecker.isAssigned(modifiedDate))
				{
					if (AssignChecker.isAssigned(creationDate))
						buffer.append("created : " + PDFUtil.toDate(creationDate).toString() + " ");

					if (AssignChecker.isAssigned(modifiedDate))
						buffer.append("modified : " + PDFUtil.toDate(modifiedDate).toString());

					buffer.append("\n");
				}
			}
			catch (Exception e) { LogUtil.e(e); }

			if (AssignChecker.isAssigned(annotation.getContents()))
			{
				buffer.append("\n");
				buffer.append(annotation.getContents());
				buffer.append("\n");
			}

			// Markup annotations also list their marked text, joined without separators.
			if (annotation instanceof TextMarkupAnnotation)
			{
				List<String> texts = this.getMarkedText((TextMarkupAnnotation)annotation);

				if (AssignChecker.isAssigned(texts))
				{
					buffer.append("\n");
					for (String text : texts)
						buffer.append(text);
					buffer.append("\n");
				}
			}

			buffer.append("\n");

			if (detailLookuped == false)
				this.releaseAnnotationDetail(annotation);
		}

		return buffer.toString();
	}

	/**
	 * <p>주석 xml 생성</p>
	 * @param annotations
	 * @return
	 */
	public String exportToXFDF(List<Annotation> annotations) {

		try 
		{
			// Starts from the user data service's empty XFDF; any failure yields null.
			XMLManager manager = this.pdf.getUserDataService().newXFDF();

			this.exportToXFDF(manager, annotations);

			return manager.writeToString();
		} 
		catch (Exception e) 
		{ 
			LogUtil.e(e);
		}

		return null;
	}

	/**
	 * <p>답글 xml 생성</p>
	 * @param parent
	 * @param annotation
	 */
	private void exportReplies(Element parent, Annotation annotation) {

		// Replies are read fresh from the document.
		List<Reply> replies = this.instantLookupAnnotationReplies(annotation);

		if (AssignChecker.isEmpty(replies))
			return;

		for (Reply reply : replies)
			this.exportReply(parent, reply);
	}

	/**
	 * <p>답글 아이템 xml 생성</p>
	 * @param parent
	 * @param reply
	 */
	private void exportReply(Element parent, Reply reply) {

		// Every reply becomes a text element appended directly under annots.
		Element replyElement = parent.getOwnerDocument().createElement("text");
		parent.appendChild(replyElement);

		reply.exportToXFDF(this, replyElement);

		// recursive
		if (reply.hasReplies())
		{
			// Nested replies are written depth-first as siblings of their parent, not as children.
			List<Reply> replies = reply.getReplies();
			for (Reply child : replies)
				this.exportReply(parent, child);
		}
	}

	/**
	 * <p>주석 xml 생성</p>
	 * @param manager
	 * @param annotations
	 */
	public void exportToXFDF(XMLManager manager, List<Annotation> annotations) {

		// Exports the given list in order, appending new elements without replacing existing ones.
		Element parent = manager.getFirstElementByTagNameFromRootElement("annots");

		for (int i = 0 ; i < annotations.size() ; i++)
		{
			Annotation annotation = annotations.get(i);

			String tagName = annotation.getTypeName().toLowerCase();

			// skip, defaults
			if (annotation instanceof FormFieldWidget ||
					annotation instanceof StickerAnnotation ||
					annotation instanceof MediaAnnotation ||
					annotation instanceof LinkAnnotation ||
					annotation instanceof FileAttachmentAnnotation ||
					annotation instanceof UnknownAnnotation)
				continue;

			// Quiz layers and the listed types are never exported.
			if (annotation.isQuizToggleLayer()) // 퀴즈 레이어 제외
				continue;

			boolean detailLookuped = annotation.isDetailLookuped();

			if (detailLookuped == false)
				this.lookupAnnotationDetail(annotation);

			Element element = manager.getDocument().createElement(tagName);
			parent.appendChild(element);

			// A failing annotation is logged and the loop continues with the next one.
			try {
				annotation.exportToXFDF(this, element);
				this.exportReplies(parent, annotation);
			}
			catch (Exception e) { LogUtil.e(e); }

			if (detailLookuped == false)
				this.releaseAnnotationDetail(annotation);
		}
	}

	/**
	 * <p>주석 xml 생성 (필터 적용)</p>
	 * @param manager
	 * @param pages
	 * @param types
	 */
	public void exportToXFDF(XMLManager manager, int[] pages, String[] types) {

		this.exportToXFDF(manager, pages, types, null);
	}

	/**
	 * <p>주석 xml 생성 (필터 적용)</p>
	 * @param manager
	 * @param pages : 대상 페이지
	 * @param types : 대상 주석 타입
	 * @param authors : 대상 주석 작성자 
	 */
	public void exportToXFDF(XMLManager manager, int[] pages, String[] types, String[] authors) {

		// The immediate-save flag is saved, switched off during export and restored at the end.
		boolean saveAnnotationImmediatelySaved = LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY;

		// disable, prevent un-anticipate save document
		LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY = false;

		// An empty or null array means that filter is not applied.
		boolean filterPages = AssignChecker.isAssigned(pages);
		boolean filterTypes = AssignChecker.isAssigned(types);
		boolean filterAuthors = AssignChecker.isAssigned(authors);

		// 전체 페이지 조회
		if (LibConfiguration.XFDF_EXPORTTIME_DONT_LOOKUP_ANNOTATIONS_WITH_FASTOPEN == false || this.pdf.getOpenFrom() != PDF.OpenFrom.FastopenStream)
			this.lookupAllAnnotationsSync(false);

		// All pages are looked up first, except when the config says to skip this for documents
		// opened from a fast-open stream.
		Element parent = manager.getFirstElementByTagNameFromRootElement("annots");

		// 기존 엘리먼트 정리: 필터를 통과하고 캐시된 주석(답글 제외)에 해당하는 것만 남긴다
		Element[] childeren = XMLManager.getChildElements(parent);
		// Existing elements are pruned. An element survives only if it passes the filters and
		// matches a cached non-reply annotation by nm. Replies are always removed and regenerated
		// by exportReplies.
		if (AssignChecker.isAssigned(childeren))
		{
			for (Element child : childeren)
			{
				// Element pages are 0-based, like in importAnnotation.
				int page = Integer.parseInt(child.getAttribute("page")) + 1;

				boolean used = true;
				{
					// filter pages
					if (used && filterPages)
						used = AssignChecker.in(page, pages);

					// filter types
					if (used && filterTypes)
						used = AssignChecker.inSilently(child.getTagName(), types, false);

					// filter authors
					if (used && filterAuthors)
						used = AssignChecker.isEmpty(child.getAttribute("title")) == false && AssignChecker.inSilently(child.getAttribute("title"), authors);

					// cached annotation (not reply)
					if (used)
					{
						// Same reply test as importAnnotation.
						boolean isReply = child.getTagName().equalsIgnoreCase("Text") && AssignChecker.isAssigned(child.getAttribute("inreplyto")) && (AssignChecker.isEmpty(child.getAttribute("replyType")) || child.getAttribute("replyType").equals("reply"));
						String currentNM = child.getAttribute("name");

						used = AssignChecker.isEmpty(currentNM) == false && this.findFromLookuped(page, currentNM) != null && isReply == false;
					}
				}

				if (used == false)
					parent.removeChild(child);
			}
		}

		// collection and cache element by type
		Map<String, Element[]> elementsByType = new HashMap<String, Element[]>();

		// export
		int pageCount = this.pdf.getPageCount();
		// Walks pages in order, skipping those outside the page filter.
		for (int page = 1 ; page <= pageCount ; page++)
		{
			if (filterPages && AssignChecker.in(page, pages) == false)
				continue;

			List<Annotation> annotations = this.getAnnotationsFromCached(page);

			if (AssignChecker.isEmpty(annotations))
				continue;

			for (int i = 0 ; i < annotations.size() ; i++)
			{
				Annotation annotation = annotations.get(i);

				// Instant annotations such as area selections are skipped in this export, along
				// with the types skipped by the list export.
				String tagName = annotation.getTypeName().toLowerCase();

				// skip, defaults
				if (annotation instanceof InstantAnnotation || 
						annotation instanceof FormFieldWidget ||
						annotation instanceof StickerAnnotation ||
						annotation instanceof MediaAnnotation ||
						annotation instanceof LinkAnnotation ||
						annotation instanceof FileAttachmentAnnotation ||
						annotation instanceof UnknownAnnotation)
					continue;

				if (annotation.isQuizToggleLayer())
					continue; // 퀴즈 레이어 제외

				// filter types
				if (filterTypes && AssignChecker.inSilently(tagName, types, false) == false)
					continue;

				// Details are loaded before the author filter, because the author is a detail
				// field.
				boolean detailLookuped = annotation.isDetailLookuped();

				if (detailLookuped == false)
					this.lookupAnnotationDetail(annotation);

				// filter authors
				if (filterAuthors)
				{
					// annotation is no any author
					if (AssignChecker.isEmpty(annotation.getAuthor()))
					{
						if (detailLookuped == false)
							this.releaseAnnotationDetail(annotation);
						continue;
					}

					// annotation is other author
					if (AssignChecker.inSilently(annotation.getAuthor(), authors) == false)
					{
						if (detailLookuped == false)
							this.releaseAnnotationDetail(annotation);
						continue;
					}
				}

				// one in
				Element target = null;
				{
					// current annotation affected elements
					Element[] elements = elementsByType.get(tagName);

					// Each tag's existing elements are collected once and reused for later
					// annotations of the same type.
					if (elements == null)
					{
						// collect and cache
						elements = XMLManager.getChildElementsByTagName(parent, tagName);

						if (elements == null)
							elements = new Element[] {};

						elementsByType.put(tagName, elements);
					}

					if (AssignChecker.isAssigned(elements))
					{
						// has already exist, overwrite
						for (int j = 0 ; j < elements.length ; j++)
						{
							Element element = elements[j];

							// An existing element with the same name is overwritten in place;
							// otherwise a new element is appended.
							if (AssignChecker.isAssigned(annotation.getNm()) && annotation.getNm().equals(element.getAttribute("name")))
							{
								target = element;
								break;
							}
						}
					}
				}

				// not found, create and append(if already exist, overwrite)
				if (target == null)
				{
					target = manager.getDocument().createElement(tagName);
					parent.appendChild(target);
				}

				try 
				{ 
					annotation.exportToXFDF(this, target);
					this.exportReplies(parent, annotation);
				}
				catch (Exception e) { LogUtil.e(e); }

				if (detailLookuped == false)
					this.releaseAnnotationDetail(annotation);
			}
		}

		// return again
		LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY = saveAnnotationImmediatelySaved;

		// When the document reports it is corrupted after a save, it is saved again.
		if (this.pdf.isCorruptedAfterSave())
			this.pdf.save();
	}

	/**
	 * <p>주석 적용</p>
	 * @param manager
	 */
	public void importFromXFDF(XMLManager manager) {

		Element[] childeren = XMLManager.getChildElements(manager.getFirstElementByTagNameFromRootElement("annots"));

		if (AssignChecker.isAssigned(childeren))
		{
			// Immediate save is off while importing, so each element's native updates don't each
			// save the document.
			boolean saveAnnotationImmediatelySaved = LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY;

			// disable, prevent un-anticipate save document
			LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY = false;

			// xml to annotations
			List<Annotation> annotations = new ArrayList<Annotation>(childeren.length);

			for (Element child : childeren)
			{
				// Each element is isolated: a failure is logged and the rest still import.
				try
				{
					Annotation annotation = this.importAnnotation(child);
					if (annotation != null)
						annotations.add(annotation);
				}
				catch (Exception e)
				{
					LogUtil.e(e);
				}
			}

			LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY = saveAnnotationImmediatelySaved;

			// event - notify
			AnnotationEvent event = new AnnotationEvent();
			// One imported event carries all successfully imported annotations.
			event.currents = annotations;

			this.fireAnnotationImported(event);

			// A single save follows the import when immediate save was on.
			if (LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY)
				this.saveDocument();
		}
	}

	/**
	 * <p>주석 답글 적용</p>
	 * @param page
	 * @param nm
	 * @param nmReplyTo
	 * @param creationDateOfXML
	 * @return
	 */
	private Reply importReply(int page, String nm, String nmReplyTo, String creationDateOfXML) {

		// The parent's refNo is found from its nm, then its existing replies are fetched.
		int refNoOfReplyTo = this.pdf.annotGetRefNumFromNm(page, nmReplyTo);
		List<Reply> replies = this.pdf.getAnnotationReplies(page, refNoOfReplyTo, true);
		boolean hasAnyReplies = AssignChecker.isAssigned(replies);

		Reply reply = null;

		// try findout
		if (hasAnyReplies)
		{
			// try by nm
			for (Reply itm : replies)
			{
				// A reply already carrying this nm is reused.
				reply = itm;

				if (nm.equals(reply.getNm()) == false)
					reply = null;
				else
					break;
			}

			// try by creation date: insert before the first later reply
			if (reply == null)
			{
				try
				{
					for (Reply itm : replies)
					{
						// Otherwise the new reply goes before the first reply created later than
						// the XML's date. Replies at 10:00 and 12:00 and an 11:00 entry place it
						// before 12:00; equal dates place it after.
						long creationLong = PDFUtil.toDate(creationDateOfXML).getTime();
						long creationLong2 = PDFUtil.toDate(itm.getCreationDate()).getTime();

						if (creationLong2 <= creationLong)
							continue;

						// A date parse failure is logged and falls through to appending at the
						// end.
						reply = this.insertReplyBefore(page, refNoOfReplyTo, itm.getRefNo(), null, null, null);
						break;
					}
				}
				catch (Exception e) { LogUtil.e(e); }
			}
		}

		// not found, create and append
		if (reply == null)
		{
			// Appended with no author, contents or context, so defaults are unchanged; fields come
			// from the XML later.
			reply = this.addReply(page, refNoOfReplyTo, null, null, null);
		}

		if (reply != null)
		{
			// The XML's nm is written so later imports find this reply.
			reply.setNm(nm);
			this.pdf.updateAnnotationNM(reply);
		}

		return reply;
	}

	/**
	 * <p>주석 답글 생성</p>
	 * @param page
	 * @param refNoAnnotation
	 * @param refNoReply
	 * @param author
	 * @param contents
	 * @return
	 */
	public Reply insertReplyAfter(int page, int refNoAnnotation, int refNoReply, String author, String contents, Context context) {

		// Same as addReply but positions the new reply after refNoReply.
		Reply reply = new Reply(this.pdf, page);

		this.initNewAnnotation(reply);

		reply.setAuthor(author);
		reply.setContents(contents);

		if (this.pdf.insertReplyAfter(page, refNoAnnotation, reply, refNoReply) == false)
			return null;

		if (context != null)
		{
			LibConfiguration.ANNOTATION_AUTHOR = author;
			LibConfiguration.updateLocalSetting(context, LibConstant.GLOBAL_CONFKEY_ANNOTATION_AUTHOR, LibConfiguration.ANNOTATION_AUTHOR);
		}

		if (LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY)
			this.saveDocument();

		return reply;
	}

	/**
	 * <p>주석 답글 생성</p>
	 * @param page
	 * @param refNoAnnotation
	 * @param refNoReply
	 * @param author
	 * @param contents
	 * @return
	 */
	public Reply insertReplyBefore(int page, int refNoAnnotation, int refNoReply, String author, String contents, Context context) {

		Reply reply = new Reply(this.pdf, page);

		this.initNewAnnotation(reply);

		reply.setAuthor(author);
		reply.setContents(contents);
		// Same as addReply but positions the new reply before refNoReply.
		if (this.pdf.insertReplyBefore(page, refNoAnnotation, reply, refNoReply) == false)
			return null;

		if (context != null)
		{
			LibConfiguration.ANNOTATION_AUTHOR = author;
			LibConfiguration.updateLocalSetting(context, LibConstant.GLOBAL_CONFKEY_ANNOTATION_AUTHOR, LibConfiguration.ANNOTATION_AUTHOR);
		}

		if (LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY)
			this.saveDocument();

		return reply;
	}

	/**
	 * <p>즉시 주석 답글 조회</p>
	 * @param annotation
	 * @return
	 */
	public List<Reply> instantLookupAnnotationReplies(Annotation annotation) {

		// Replies are read directly from the document each time, with no caching.
		return this.pdf.getAnnotationReplies(annotation, false);
	}

	/**
	 * <p>즉시 주석 리스트 조회</p>
	 * @param filters : 제외할 주석
	 * @param filterClasses : 포함할 주석 클래스 (일치하면 텍스트 필터 없이 포함)
	 * @param filter : 텍스트 필터
	 * @return
	 */
	public List<Annotation> instantGetAnnotations(List<Annotation> filters, List<Class<? extends Annotation>> filterClasses, String filter) {

		// Reads each page natively, bypassing the cache.
		List<Annotation> list = new ArrayList<Annotation>();
		int pages = this.pdf.getPageCount();

		for (int i = 1 ; i <= pages ; i++)
		{
			List<Annotation> annotations = this.pdf.getAnnotations(i);

			if (AssignChecker.isEmpty(annotations) == false)
			{
				annotationloop:
				for (int j = annotations.size() - 1 ; j >= 0 ; j--)
				{
					// Walks backwards so removing the current element doesn't shift those not yet
					// visited.
					Annotation annotation = annotations.get(j);

					// filter instance
					if (AssignChecker.isAssigned(filters))
					{
						boolean exist = false;
						for (int k = 0 ; k < filters.size() ; k++)
						{
							// Any annotation whose refNo matches one in filters is excluded.
							if (annotation.getRefNo() == filters.get(k).getRefNo())
							{
								exist = true;
								break;
							}
						}

						if (exist)
						{
							annotations.remove(annotation);
							continue;
						}
					}

					// filter class
					if (AssignChecker.isAssigned(filterClasses))
					{
						// With classes given, an exact class match keeps the annotation and skips
						// the text filter; a non-match is removed.
						for (int k = 0 ; k < filterClasses.size() ; k++)
						{
							if (annotation.getClass() == filterClasses.get(k))
								continue annotationloop;
						}

						annotations.remove(annotation);
					}

					// filter text
					if (filter != null && this.matchesText(annotation, filter) == false)
						annotations.remove(annotation);

				}

				// Text filtering uses matchesText; an empty filter matches all, since indexOf of
				// "" is 0.
				if (AssignChecker.isAssigned(annotations))
					list.addAll(annotations);
			}
		}

		return list;
	}

	/**
	 * <p>문자열 매칭 여부 (주제, 작성자, 내용)</p>
	 * @param annotation
	 * @param filter
	 * @return
	 */
	private boolean matchesText(Annotation annotation, String filter) {

		// Details are loaded only for the check and released afterwards if they were not loaded
		// before.
		boolean detailLookuped = annotation.isDetailLookuped();

		if (detailLookuped == false)
			this.lookupAnnotationDetail(annotation);

		filter = filter.toLowerCase();

		// Case-insensitive substring search: filter "Rev" matches subject "review".
		boolean matching =
				(annotation.getSubject() != null && annotation.getSubject().toLowerCase().indexOf(filter) >= 0) ||
				(annotation.getAuthor() != null && annotation.getAuthor().toLowerCase().indexOf(filter) >= 0) ||
				(annotation.getContents() != null && annotation.getContents().toLowerCase().indexOf(filter) >= 0);

		if (detailLookuped == false)
			this.releaseAnnotationDetail(annotation);

		return matching;
	}

	/**
	 * <p>주석 초기 설정</p>
	 * @param annotation
	 */
	private static void initNewAnnotation(Annotation annotation) {

		// The detail flag is set because every detail field is filled in here.
		annotation.setDetailLookuped(true);
		// The subject defaults to the displayed type name.
		annotation.setSubject(annotation.getDisplayedTypeName());
		// A random UUID nm makes the annotation findable in cache, history and XFDF.
		annotation.setNm(UUID.randomUUID().toString());
		annotation.setAuthor(LibConfiguration.ANNOTATION_AUTHOR);
	}

	/**
	 * <p>주석 페이지 이동</p>
	 * @param current : 이동하고자 하는 주석
	 * @param goPage : 이동하고자 하는 페이지 번호
	 */
	private void moveAnnotationToPage(Annotation current, int goPage) {

		// Must run before the page changes, since uncacheAnnotation finds the entry by page.
		this.uncacheAnnotation(current); // uncache old page collection

		// Instant annotations exist only in the cache, so only their page field changes; others
		// are moved natively.
		if (current instanceof InstantAnnotation)
			current.setPage(goPage); // set already cached page
		else
			this.pdf.updateAnnotationPage(current, goPage); // native move for persist page number

		// Caches under the new page and fires updated.
		this.cacheAnnotation(current); // cache new page collection

		AnnotationEvent event = new AnnotationEvent();
		event.current = current;
		this.fireAnnotationUpdated(event);
	}

	/**
	 * <p>주석 캐시</p>
	 * @param annotation : annotation to cache
	 */
	private void cacheAnnotation(Annotation annotation) {

		synchronized(this.pageAnnotationCache)
		{
			// 문서 스테이트가 바뀌었음
			if (this.pdf.getUnsafeUidForCurrentStateCaching().equals(this.cachedStateUid) == false)
			{
				// A changed state invalidates the cache before the annotation is added.
				this.pageAnnotationCache.clear();
				this.cachedStateUid = this.pdf.getUnsafeUidForCurrentStateCaching();
			}

			// if page does not cached yet, cache page of annotations.
			if (this.isAnnotationsLookupProcessed(annotation.getPage()) == false)
				this.lookupAnnotations(annotation.getPage(), false);

			// get cached page
			PageAnnotations pageAnnotations = this.pageAnnotationCache.get(annotation.getPage());

			// If there is still no entry, an empty all-annotations entry is created for the page.
			if (pageAnnotations == null)
			{
				pageAnnotations = new PageAnnotations(PageAnnotations.LOOKUP_FLAG_INCLUDE_ALL_ANNOTATIONS);
				this.pageAnnotationCache.put(annotation.getPage(), pageAnnotations);
			}

			// addIfValid decides whether the annotation is accepted.
			synchronized(pageAnnotations)
			{
				// add current
				pageAnnotations.addIfValid(annotation);
			}
		}
	}

	/**
	 * <p>closed figure 등록</p>
	 * @param intent
	 */
	private void registerClosedFigure(ClosedFigureAnnotation intent) {

		// Shared setup for closed figures: defaults first, then cache.
		this.initNewAnnotation(intent);
		this.cacheAnnotation(intent);
	}

	/**
	 * A new state uid clears the cache; an unchanged one keeps it.
	 */
	@Override
	public void onOpen(PDFEvent event) {

		// if pdf statecaching-uid does not changed, skip
		if (this.pdf.getUnsafeUidForCurrentStateCaching().equals(this.cachedStateUid) == false)
		{
			synchronized(this.pageAnnotationCache)
			{
				this.pageAnnotationCache.clear();
			}

			this.cachedStateUid = this.pdf.getUnsafeUidForCurrentStateCaching();
		}

		// Link highlights and undo history are reset on every open; history stays off until
		// instantHistoryInit.
		this.highlightedPages.clear();
		this.instantHistoryClear();
	}

	@Override
	public void onPDFReady(PDFEvent event)
	{

	}

	/**
	 * A page change drops the selection.
	 */
	@Override
	public void onStatusChanging(PDFEvent event) {

		// 페이지가 바뀌면 선택 해지
		if (event.pageEvented == true)
		{
			if (this.isSelected())
				this.deselect();
		}
	}

	@Override
	public void onStatusChanged(PDFEvent event)
	{

	}

	@Override
	public void onMemoryLack(PDFEvent event)
	{

	}

	@Override
	public void onClose(PDFEvent event)
	{

	}

	/**
	 * <p>주석 대상 MarkupAnnotation 스크린 비노출 여부</p>
	 * @param annotation
	 * @return
	 */
	public boolean isOffscreenMarkupAnnotation(Annotation annotation) {

		// True only for markup annotations the screen filter hides.
		return annotation instanceof MarkupAnnotation && this.isScreenDisplayed((MarkupAnnotation)annotation) == false;
	}

	/**
	 * <p>페이지 주석 스크린 표시 필터 설정</p>
	 * @param filter
	 */
	public void setMarkupAnnotationScreenFilter(MarkupAnnotationScreenFilter filter) {

		this.markupScreenFilter = filter;

		// Builds page numbers 1 to the page count.
		int[] pages = new int[this.pdf.getPageCount()];
		for (int i = 0 ; i < pages.length ; i++)
			pages[i] = i + 1; // 1base

		List<Annotation> annotations = new ArrayList<Annotation>();
		for (int page : pages)
		{
			// 캐시된 마크업 주석에만 적용
			PageAnnotations pageAnnotations = this.getPageAnnotationsFromCached(page);

			if (pageAnnotations != null)
			{
				// Only cached pages are affected; pages looked up later use the filter at draw
				// time.
				List<Annotation> markupAnnotations = pageAnnotations.getMarkupAnnotations();
				if (AssignChecker.isAssigned(markupAnnotations))
				{
					for (Annotation annotation : markupAnnotations)
					{
						// Delegated-draw annotations get an editable flag equal to their offscreen
						// state.
						if (annotation.isDelegatedDraw())
							this.pdf.annotSetEditable(annotation, this.isOffscreenMarkupAnnotation(annotation));
					}

					annotations.addAll(markupAnnotations);
				}
			}
		}

		// One appearance event covers all cached markup annotations.
		if (AssignChecker.isAssigned(annotations))
		{
			AnnotationEvent event = new AnnotationEvent();
			event.currents = annotations;

			this.fireAnnotationAppearenceChanged(event);
		}
	}

	/**
	 * <p>페이지 주석 표시 필터 설정</p>
	 * <p>해당 작성자 주석만 표시</p>
	 * @param authorName
	 */
	public void setMarkupAnnotationScreenFilterForAuthor(final String authorName) {

		this.setMarkupAnnotationScreenFilter(new MarkupAnnotationScreenFilter() {

			@Override
			public boolean isDisplayed(MarkupAnnotation annotation) {

				// Details are loaded, and not released, because the author is needed.
				if (annotation.isDetailLookuped() == false)
					lookupAnnotationDetail(annotation);

				// A null author shows every annotation; otherwise only exact author matches are
				// shown.
				return authorName == null || authorName.equals(annotation.getAuthor());
			}
		});
	}

	/**
	 * <p>페이지 주석 표시 필터 설정</p>
	 * <p>해당 작성자 주석만 표시</p>
	 * @param authors
	 */
	public void setMarkupAnnotationScreenFilterForAuthors(final String[] authors) {

		this.setMarkupAnnotationScreenFilter(new MarkupAnnotationScreenFilter() {

			@Override
			public boolean isDisplayed(MarkupAnnotation annotation) {

				if (annotation.isDetailLookuped() == false)
					lookupAnnotationDetail(annotation);

				// A null array shows all; otherwise the author must be in the list.
				return authors == null || AssignChecker.inSilently(annotation.getAuthor(), authors);
			}
		});
	}

	/**
	 * <p>주석 스크린 표시 여부</p>
	 * @param annotation
	 * @return
	 */
	public boolean isScreenDisplayed(MarkupAnnotation annotation) {

		try
		{
			// Quiz toggle layers and stickers are always shown when isEdupdf is true. An exception
			// here also means shown.
			if(this.pdf.isEdupdf() && (annotation.isQuizToggleLayer() || annotation instanceof StickerAnnotation)) {
				return true;
			}
		}
		catch(Exception e)
		{
			LogUtil.e(e);
			return true;
		}

		// 폼 위젯은 항상 표시
		if (annotation instanceof FormFieldWidget)
			return true;

		// Form widgets are always shown. A filter that throws is logged and the annotation is
		// shown.
		try
		{
			return this.markupScreenFilter == null || this.markupScreenFilter.isDisplayed(annotation);
		}
		catch (Exception e)
		{
			LogUtil.e(e);
		}

		return true;
	}

	public boolean updatePosterSwitching(Annotation annotation, boolean sticker, boolean changed) {

		// Acts only when the annotation's boolean toggle-poster value is set; otherwise returns
		// false.
		if (this.pdf.getAnnotationBooleanValue(annotation, "EZPDF_SCREEN_TOGGLE_POSTER", false)) {

			// The annotation is editable when sticker is false and not editable when it is true.
			if(!sticker)
				this.pdf.annotSetEditable(annotation, true);
			else
				this.pdf.annotSetEditable(annotation, false);


			// Appearance "N" is the default and "N1" is used when changed is true. It is
			// reselected only if it differs.
			String name = "N";	// 기본값

			if(changed)
				name = "N1";

			if(!name.equals(annotation.getApperanceName()))
			{
				annotation.setApperanceName(name);
				this.pdf.annotSelectAppearance(annotation, name, false);
			}

			// An appearance event follows and true reports the toggle was handled.
			AnnotationEvent event = new AnnotationEvent();
			event.current = annotation;

			this.fireAnnotationAppearenceChanged(event);

			return true;
		}

		return false;
	}

	private static void restoreUserData(TextAnnotation annotation, Element custom, String property) {
		// Reads the child element named after the property.
		Element element = XMLManager.getFirstChildElementByTagName(custom, property);

		if (AssignChecker.isAssigned(element))
		{
			// Converts the text using the type attribute; the value is set only when conversion
			// yields one.
			Object object = TextAnnotationUserData.convertToObjectWithType(element.getAttribute("type"), element.getTextContent());

			if (AssignChecker.isAssigned(object))
				annotation.setUserData(property, object);
		}
	}
}
