/*
 * Stand-in for the PDF viewer engine's PDFView (udk.android.reader.view.pdf), whose native renderer
 * is not available. A FrameLayout that shows the pages the engine core (udk.android.reader.pdf.PDF,
 * backed by pdfbox-android) renders; only the members the app and the engine's Java classes call.
 */
package udk.android.reader.view.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;

import java.util.ArrayList;
import java.util.List;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.TextSearchService;
import udk.android.reader.pdf.action.PlayableMediaInfo;
import udk.android.reader.pdf.annotation.AnnotationService;
import udk.android.reader.view.PDFMediaPlayerView;
import udk.android.util.Workable;
import udk.android.util.xml.XMLManager;

public class PDFView extends FrameLayout {

	/** How the document is shown: as PDF pages or as reflowed text. */
	public enum ViewMode { PDF, TEXT_REFLOW }

	/** Hears media of the document being activated, deactivated and its play state. */
	public interface MediaPlayStateListener {
		void onActivate(boolean playing);

		void onDeactivate();

		void onPlayStateChanged();
	}

	/** Asked to show a video full screen. */
	public interface OnFullScreenVideoListener {
		void onFullScreenVideoStart(Uri media);
	}

	/** One outline (bookmark tree) entry; its id is the path of child indexes, e.g. "0/2". */
	public static class Outline {
		private final String id;
		private final String title;
		private final boolean hasKids;

		Outline(String id, String title, boolean hasKids) {
			this.id = id;
			this.title = title;
			this.hasKids = hasKids;
		}

		public String getId() { return id; }

		public String getTitle() { return title; }

		public boolean isHasKids() { return hasKids; }
	}

	private final PDF pdf = new PDF();
	private final PDFViewSurface inner;
	private final InteractionState interactionState = new InteractionState();
	private final InteractionService interactionService = new InteractionService();
	private final RenderedSurface renderedSurface = new RenderedSurface();
	private final RenderedPDF renderedPDF;
	private final ZoomService zoomService;
	private final MediaControlService mediaControlService = new MediaControlService();
	private final GestureDetector gestures;
	private final Renderer fallbackRenderer;

	private PDFViewListener listener;
	private MediaPlayStateListener mediaPlayStateListener;
	private OnFullScreenVideoListener onFullScreenVideoListener;
	private Runnable continuousAudioPlayCompleted;
	private boolean continuousAudioPlayMode;
	private boolean doublePageViewing;
	private boolean innerAvailable;
	private ViewMode viewMode = ViewMode.PDF;
	private PDFMediaPlayerView activeMedia;
	private volatile boolean closing;
	private int stateSerial;

	public PDFView(Context context) {
		this(context, null);
	}

	public PDFView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		this.renderedPDF = new RenderedPDF(this);
		this.zoomService = new ZoomService(this, renderedSurface);
		this.inner = new PDFViewSurface(this);
		this.fallbackRenderer = new Renderer(inner);
		addView(inner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		this.gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if (listener != null) listener.onSingleTapUp(new PDFViewEvent(getPage(), e));
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (listener != null) listener.onDoubleTapUp(new PDFViewEvent(getPage(), e));
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				if (listener != null) listener.onLongPress(new PDFViewEvent(getPage(), e));
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				if (Math.abs(vx) < Math.abs(vy)) return false;
				boolean forward = (vx < 0) != isBookReadDirectionR2L();
				if (forward) nextPage(); else prevPage();
				return true;
			}
		});
	}

	// ---- document ----

	/** Opens the file and shows the given 1-based page; listeners hear onOpenCompleted. */
	public void openPDF(String path, int page) throws Exception {
		closing = false;
		pdf.open(getContext(), path);
		stateSerial++;
		renderedPDF.clear();
		zoomService.reset();
		pdf.setPage(pdf.isValidPage(page) ? page : 1);
		refresh();
		if (listener != null) listener.onOpenCompleted(new PDFViewEvent(pdf.getPage(), null));
	}

	public void closePDF() {
		closing = true;
		mediaStop();
		renderedPDF.clear();
		pdf.close();
		stateSerial++;
	}

	public boolean isClosedOrReadyForClose() {
		return closing || !pdf.isOpened();
	}

	public PDF getPDF() {
		return pdf;
	}

	public int getPage() {
		return pdf.getPage();
	}

	public int getPageCount() {
		return pdf.getPageCount();
	}

	public boolean isBookReadDirectionR2L() {
		return pdf.isBookReadDirectionR2L();
	}

	/** Shows the page; listeners hear onPageChanged when the page differs. Invalid pages are ignored. */
	public void page(int page) {
		if (!pdf.isOpened() || !pdf.isValidPage(page)) return;
		if (page == pdf.getPage()) return;
		pdf.setPage(page);
		zoomService.reset();
		inner.clearPrevRenderPage();
		refresh();
		if (listener != null) listener.onPageChanged(new PDFViewEvent(page, null));
	}

	private int pageStep() {
		return isDoublePageViewing() ? 2 : 1;
	}

	public void nextPage() {
		int target = pdf.getPage() + pageStep();
		if (!pdf.isValidPage(target)) target = pdf.getPage() + 1;
		page(target);
	}

	public void prevPage() {
		int target = pdf.getPage() - pageStep();
		if (!pdf.isValidPage(target)) target = pdf.getPage() - 1;
		page(target);
	}

	public void setDoublePageViewing(boolean doublePageViewing) {
		this.doublePageViewing = doublePageViewing;
		renderedPDF.clear();
		refresh();
	}

	boolean isDoublePageViewing() {
		return LibConfiguration.USE_DOUBLE_PAGE_VIEWING && doublePageViewing;
	}

	/** A key that changes whenever another document (or none) is open, for caches of page images. */
	public String getUnsafeUidForCurrentStateCaching() {
		return pdf.getFilePath() + "#" + stateSerial;
	}

	/** The page's image, fitted into a square of the given size. */
	public Bitmap getThumbnailedBitmap(int page, int size) {
		if (!pdf.isOpened() || !pdf.isValidPage(page)) return null;
		float w = pdf.getPageWidth(page, 1f), h = pdf.getPageHeight(page, 1f);
		if (w <= 0 || h <= 0) return null;
		return pdf.renderPage(page, size / Math.max(w, h));
	}

	public void removeBookmarkAtPage(int page) {
		// the stand-in core keeps no bookmarks of its own; the host keeps them
		refresh();
	}

	// ---- outline ----

	private PDOutlineNode outlineNode(String id) {
		PDDocument doc = pdf.getDocument();
		if (doc == null) return null;
		PDDocumentOutline root = doc.getDocumentCatalog().getDocumentOutline();
		if (root == null) return null;
		PDOutlineNode node = root;
		if (id == null || id.length() == 0) return node;
		for (String part : id.split("/")) {
			int index = Integer.parseInt(part);
			PDOutlineItem child = node.getFirstChild();
			for (int i = 0; child != null && i < index; i++) child = child.getNextSibling();
			if (child == null) return null;
			node = child;
		}
		return node;
	}

	/** Titles of the children of the entry (null = the top level), or null when there are none. */
	public String[] outlineGetKids(String id) {
		List<Outline> kids = outlineKids(id);
		if (kids.isEmpty()) return null;
		String[] titles = new String[kids.size()];
		for (int i = 0; i < titles.length; i++) titles[i] = kids.get(i).getTitle();
		return titles;
	}

	public List<Outline> outlineGetKidObjects(Outline parent) {
		return outlineKids(parent == null ? null : parent.getId());
	}

	private List<Outline> outlineKids(String id) {
		List<Outline> list = new ArrayList<Outline>();
		PDOutlineNode node = outlineNode(id);
		if (node == null) return list;
		int i = 0;
		for (PDOutlineItem item : node.children()) {
			String childId = (id == null || id.length() == 0) ? String.valueOf(i) : id + "/" + i;
			list.add(new Outline(childId, item.getTitle(), item.hasChildren()));
			i++;
		}
		return list;
	}

	/** The 1-based page the entry points at, or 0 when it has none. */
	public int outlineGetDestPage(String id) {
		try {
			PDOutlineNode node = outlineNode(id);
			if (!(node instanceof PDOutlineItem)) return 0;
			com.tom_roush.pdfbox.pdmodel.PDPage target = ((PDOutlineItem) node).findDestinationPage(pdf.getDocument());
			if (target == null) return 0;
			return pdf.getDocument().getPages().indexOf(target) + 1;
		} catch (Exception e) {
			return 0;
		}
	}

	// ---- services ----

	public TextSearchService getTextSearchService() {
		return pdf.getTextSearchService();
	}

	public AnnotationService getAnnotationService() {
		return pdf.getAnnotationService();
	}

	/** Imports the annotations of an XFDF document into the open document and redraws. */
	public void importXFDF(XMLManager xfdf) {
		pdf.getAnnotationService().importFromXFDF(xfdf);
		renderedPDF.clear();
		refresh();
	}

	public RenderedPDF getRenderedPDF() {
		return renderedPDF;
	}

	public RenderedSurface getRenderedSurface() {
		return renderedSurface;
	}

	public InteractionState getInteractionState() {
		return interactionState;
	}

	public InteractionService getInteractionService() {
		return interactionService;
	}

	public ZoomService getZoomService() {
		return zoomService;
	}

	public float getZoom() {
		return renderedPDF.getZoom();
	}

	public void zoomToBasic() {
		zoomService.reset();
		refresh();
	}

	void onZoomChanged() {
		refresh();
		if (listener != null) listener.onZoomChanged(new PDFViewEvent(getPage(), null));
	}

	public ViewMode getViewMode() {
		return viewMode;
	}

	public void changeViewMode(ViewMode mode) {
		this.viewMode = mode;
		refresh();
	}

	/** Maps a rectangle in page coordinates at the current zoom to view coordinates. */
	public RectF convertPageBoundsToViewBounds(RectF pageRect) {
		RectF b = renderedPDF.getBounds();
		RectF r = new RectF(pageRect);
		r.offset(b.left, b.top);
		return r;
	}

	/** Shows the page with the given view point kept in view. */
	public void updateFitDirectly(int page, PointF viewPoint) {
		page(page);
		zoomService.centerAt(viewPoint.x, viewPoint.y);
	}

	/** Shows the page at the zoom, with the area (page coordinates) in view. */
	public void updateDirectly(int page, float zoom, RectF area) {
		page(page);
		zoomService.zoomTo(zoom, area);
	}

	public void innerPadding(int left, int top, int right, int bottom) {
		inner.setPadding(left, top, right, bottom);
		LayoutParams lp = (LayoutParams) inner.getLayoutParams();
		lp.setMargins(left, top, right, bottom);
		inner.setLayoutParams(lp);
	}

	void setInnerAvailable(boolean available) {
		this.innerAvailable = available;
		if (available) postInvalidate();
	}

	// ---- media ----

	public void setPDFViewListener(PDFViewListener listener) {
		this.listener = listener;
	}

	public void setMediaPlayStateListener(MediaPlayStateListener listener) {
		this.mediaPlayStateListener = listener;
	}

	public OnFullScreenVideoListener getOnFullScreenVideoListener() {
		return onFullScreenVideoListener;
	}

	public void setContinuousAudioPlayCompleted(Runnable r) {
		this.continuousAudioPlayCompleted = r;
	}

	public void setContinuousAudioPlayMode(boolean mode) {
		this.continuousAudioPlayMode = mode;
	}

	public boolean isContinuousAudioPlayMode() {
		return continuousAudioPlayMode;
	}

	/** Delivers the document's playable media to the worker on another thread. */
	public void asyncGetMultimediaList(final Workable worker) {
		new Thread() {
			@Override
			public void run() {
				worker.work(mediaPlayingList());
			}
		}.start();
	}

	/** The document's playable media (sound, movie, screen); the stand-in core finds none. */
	public PlayableMediaInfo[] mediaPlayingList() {
		return new PlayableMediaInfo[0];
	}

	/** Plays the first sound on the page; does nothing when the page has none. */
	public void playFirstAudioFromPage(int page) {
		for (PlayableMediaInfo info : mediaPlayingList()) {
			if (info.getPage() == page) return; // a player for it would be created by the core
		}
	}

	public boolean isMediaActivatedAsPlaying() {
		return activeMedia != null && activeMedia.isMediaActivated() && activeMedia.isPlaying();
	}

	public boolean isMediaActivatedAsPausing() {
		return activeMedia != null && activeMedia.isMediaActivated() && !activeMedia.isPlaying();
	}

	public void mediaStop() {
		PDFMediaPlayerView media = activeMedia;
		if (media == null) return;
		activeMedia = null;
		media.stop();
		removeView(media);
		if (mediaPlayStateListener != null) mediaPlayStateListener.onDeactivate();
		if (continuousAudioPlayMode && continuousAudioPlayCompleted != null) continuousAudioPlayCompleted.run();
	}

	public void mediaPause() {
		if (activeMedia != null) activeMedia.pause();
	}

	public void mediaResume() {
		if (activeMedia != null) activeMedia.resume();
	}

	public void fireMediaActivated(PDFMediaPlayerView media) {
		this.activeMedia = media;
		if (mediaPlayStateListener != null) mediaPlayStateListener.onActivate(media.isPlaying());
	}

	public void fireMediaDeactivated(PDFMediaPlayerView media) {
		if (activeMedia == media) activeMedia = null;
		if (mediaPlayStateListener != null) mediaPlayStateListener.onDeactivate();
	}

	public void fireMediaPlayStateChanged() {
		if (mediaPlayStateListener != null) mediaPlayStateListener.onPlayStateChanged();
	}

	public void invokeLinkedAnimationObject(Object target) {
		refresh();
	}

	public void requestRenderingInner() {
		if (inner.isValidSurface()) {
			inner.requestRender(new Workable<Canvas>() {
				@Override
				public void work(Canvas canvas) {
					inner.renderFrameForCurrentPage(canvas, false);
				}
			});
		} else {
			postInvalidate();
		}
	}

	// ---- view ----

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		renderedSurface.width = w;
		renderedSurface.height = h;
		renderedPDF.clear();
		if (listener != null && pdf.isOpened()) listener.onViewUpdated(new PDFViewEvent(getPage(), null));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Without a live surface (no window surface, e.g. off screen) the frame is drawn here.
		if (!inner.isValidSurface()) fallbackRenderer.renderFrameForCurrentPage(canvas, false);
	}

	/** Redraws: on the live surface when there is one, else through onDraw. */
	void refresh() {
		postInvalidate();
		if (inner.isValidSurface() && innerAvailable) {
			post(new Runnable() {
				@Override
				public void run() {
					requestRenderingInner();
				}
			});
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		interactionState.x1 = event.getX();
		interactionState.y1 = event.getY();
		if (interactionService.isProhibited()) return true;
		return gestures.onTouchEvent(event) || super.onTouchEvent(event);
	}

	/** Runs the animation linked to an annotation (added by pdflib for PresenterService). */
	public void invokeLinkedAnimationObject(int page, int refNo) {
		invokeLinkedAnimationObject(pdf.getAnnotationService().findFromLookuped(page, refNo));
	}

	/** Shows the page zoomed so the area (page coordinates at zoom 1) fills the view (added by pdflib). */
	public void updateFitAreaDirectly(int page, RectF area) {
		if (area == null || area.width() <= 0 || area.height() <= 0 || getWidth() <= 0 || getHeight() <= 0) {
			page(page);
			return;
		}
		float zoom = Math.min(getWidth() / area.width(), getHeight() / area.height());
		RectF scaled = new RectF(area.left * zoom, area.top * zoom, area.right * zoom, area.bottom * zoom);
		updateDirectly(page, zoom, scaled);
	}
}
