package udk.android.reader.pdf;

/*
 * Stand-in for the native core of the ezPDF reader engine (udk.android.reader.pdf.PDF, a JNI
 * class whose library is not served anywhere). What the core would do is done here: opening,
 * page count and sizes, document info, text extraction and search geometry go through
 * pdfbox-android (com.tom_roush.pdfbox); the document's links and form fields are read from the
 * file; annotations, replies, form values and user data are then kept in memory per open
 * document. Coordinates: page points have their origin at the bottom-left (y up); view points
 * at a zoom are page points times zoom with the origin at the top-left (y down).
 */

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.cos.COSArray;
import com.tom_roush.pdfbox.cos.COSBase;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.cos.COSString;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDDocumentInformation;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.interactive.action.PDAction;
import com.tom_roush.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import com.tom_roush.pdfbox.pdmodel.interactive.action.PDActionURI;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationMarkup;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationTextMarkup;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDAcroForm;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDButton;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDCheckBox;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDChoice;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDComboBox;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDField;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDNonTerminalField;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDPushButton;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDRadioButton;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDSignatureField;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDTerminalField;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDTextField;
import com.tom_roush.pdfbox.rendering.PDFRenderer;
import com.tom_roush.pdfbox.text.PDFTextStripper;
import com.tom_roush.pdfbox.text.TextPosition;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.annotation.Annotation;
import udk.android.reader.pdf.annotation.AnnotationService;
import udk.android.reader.pdf.annotation.ButtonWidgetAnnotation;
import udk.android.reader.pdf.annotation.CheckWidgetAnnotation;
import udk.android.reader.pdf.annotation.CircleAnnotation;
import udk.android.reader.pdf.annotation.ClosedFigureAnnotation;
import udk.android.reader.pdf.annotation.ComboWidgetAnnotation;
import udk.android.reader.pdf.annotation.FileAttachmentAnnotation;
import udk.android.reader.pdf.annotation.FreeTextAnnotation;
import udk.android.reader.pdf.annotation.HighlightAnnotation;
import udk.android.reader.pdf.annotation.ImageAnnotation;
import udk.android.reader.pdf.annotation.InkAnnotation;
import udk.android.reader.pdf.annotation.LineAnnotation;
import udk.android.reader.pdf.annotation.LinkAnnotation;
import udk.android.reader.pdf.annotation.MarkupAnnotation;
import udk.android.reader.pdf.annotation.PolygonAnnotation;
import udk.android.reader.pdf.annotation.PushButtonWidgetAnnotation;
import udk.android.reader.pdf.annotation.RadioWidgetAnnotation;
import udk.android.reader.pdf.annotation.Reply;
import udk.android.reader.pdf.annotation.ScreenAnnotation;
import udk.android.reader.pdf.annotation.SquareAnnotation;
import udk.android.reader.pdf.annotation.StrikeOutAnnotation;
import udk.android.reader.pdf.annotation.TextAnnotation;
import udk.android.reader.pdf.annotation.TextMarkupAnnotation;
import udk.android.reader.pdf.annotation.TextWidgetAnnotation;
import udk.android.reader.pdf.annotation.UnderlineAnnotation;
import udk.android.reader.pdf.annotation.UnknownAnnotation;
import udk.android.reader.pdf.annotation.WidgetAnnotation;
import udk.android.reader.pdf.form.AcroForm;
import udk.android.reader.pdf.form.ButtonField;
import udk.android.reader.pdf.form.ChoiceField;
import udk.android.reader.pdf.form.ComboField;
import udk.android.reader.pdf.form.FormField;
import udk.android.reader.pdf.form.FormFieldOption;
import udk.android.reader.pdf.form.FormFieldWidget;
import udk.android.reader.pdf.form.FormService;
import udk.android.reader.pdf.form.PDFSignData;
import udk.android.reader.pdf.form.PushButtonField;
import udk.android.reader.pdf.form.SignField;
import udk.android.reader.pdf.form.TextField;
import udk.android.reader.pdf.selection.QuadrangleSelection;
import udk.android.reader.pdf.selection.RectangleSelection;
import udk.android.util.KeyValuePair;
import udk.android.util.PDFUtil;
import udk.android.util.xml.XMLManager;

public class PDF {

	/**
	 * How the document was opened.
	 */
	public enum OpenFrom {
		File, Stream, FastopenStream
	}

	/**
	 * The view showing the document, for requests the core makes of it.
	 */
	public interface Viewer {
		void directFocusRectInPage(RectF rect);
	}

	/**
	 * Per-document view of the global settings.
	 */
	public static class MultiplConfigurationService {
		public boolean get_DOUBLE_PAGE_VIEWING() { return LibConfiguration.USE_DOUBLE_PAGE_VIEWING; }
		public int get_DEFAULT_BACKGROUND_COLOR_R() { return LibConfiguration.DEFAULT_BACKGROUND_COLOR_R; }
		public int get_DEFAULT_BACKGROUND_COLOR_G() { return LibConfiguration.DEFAULT_BACKGROUND_COLOR_G; }
		public int get_DEFAULT_BACKGROUND_COLOR_B() { return LibConfiguration.DEFAULT_BACKGROUND_COLOR_B; }
	}

	/**
	 * Renders annotation appearances into bitmaps; the stand-in has no appearance renderer, so
	 * every request reports failure (-1) and callers draw the annotation themselves.
	 */
	public static class PDFBitmapMultiThreadRenderer {
		public int getRenderRenderAnnotSlice(int srcX, int srcY, int srcWidth, int srcHeight, double zoom, Bitmap bitmap,
				int bitmapX, int bitmapY, int bitmapWidth, int bitmapHeight) {
			return -1;
		}
	}

	/**
	 * Builds the XFDF documents annotations and form data are exchanged in.
	 */
	public class UserDataService {
		public XMLManager newXFDF() throws Exception {
			String href = filePath != null ? new File(filePath).getName() : "";
			return new XMLManager("<?xml version=\"1.0\" encoding=\"UTF-8\"?><xfdf xmlns=\"http://ns.adobe.com/xfdf/\" xml:space=\"preserve\">"
					+ "<annots/><fields/><f href=\"" + href.replace("&", "&amp;").replace("\"", "&quot;") + "\"/></xfdf>", "UTF-8");
		}
	}

	/** A word of a page: its text and the page-point box of each character {x0,y0,x1,y1}. */
	private static class Word {
		String text;
		List<float[]> boxes = new ArrayList<float[]>();
		int paragraph;
	}

	private final List<PDFListener> listeners = new ArrayList<PDFListener>();
	private final MultiplConfigurationService configurationService = new MultiplConfigurationService();
	private final PDFBitmapMultiThreadRenderer renderer = new PDFBitmapMultiThreadRenderer();
	private final UserDataService userDataService = new UserDataService();

	private PDDocument document;
	private String filePath;
	private OpenFrom openFrom;
	private boolean closing;
	private int page;
	private float zoom = 1F;
	private Viewer viewer;
	private String stateUid = UUID.randomUUID().toString();
	private int nextRefNo;

	private Map<Integer, List<Annotation>> annotations = new HashMap<Integer, List<Annotation>>();
	private Map<Integer, List<Word>> pageWords = new HashMap<Integer, List<Word>>();
	private Map<Integer, String> pageTexts = new HashMap<Integer, String>();
	private Map<String, byte[]> userData = new HashMap<String, byte[]>();
	private AcroForm acroForm;
	private List<FormField> terminalFields = new ArrayList<FormField>();
	private Map<FormField, List<Annotation>> fieldWidgets = new HashMap<FormField, List<Annotation>>();
	private Map<Integer, Map<String, Object>> fieldAttributes = new HashMap<Integer, Map<String, Object>>();

	private AnnotationService annotationService;
	private FormService formService;
	private BookmarkService bookmarkService;
	private DocInfoService docInfoService;
	private TextService textService;
	private TextSearchService textSearchService;

	public PDF() {
	}

	// ------------------------------------------------------------------ life cycle

	/**
	 * Opens a PDF file (password may be null) and tells the listeners. Returns false when the
	 * file cannot be read.
	 */
	public synchronized boolean open(Context context, String filePath, String password) {
		if (context != null && !PDFBoxResourceLoader.isReady()) {
			PDFBoxResourceLoader.init(context.getApplicationContext());
		}
		close();
		try {
			document = password != null ? PDDocument.load(new File(filePath), password) : PDDocument.load(new File(filePath));
		} catch (Exception e) {
			return false;
		}
		this.filePath = filePath;
		this.openFrom = OpenFrom.File;
		this.closing = false;
		this.page = 1;
		this.stateUid = UUID.randomUUID().toString();
		readDocumentAnnotations();
		PDFEvent event = new PDFEvent();
		for (PDFListener l : new ArrayList<PDFListener>(listeners)) l.onOpen(event);
		for (PDFListener l : new ArrayList<PDFListener>(listeners)) l.onPDFReady(event);
		return true;
	}

	/**
	 * Opens a PDF file without password; fails with PDFException when it cannot be read.
	 */
	public void open(Context context, String filePath) throws PDFException {
		if (!open(context, filePath, null)) {
			throw new PDFException("cannot open " + filePath);
		}
	}

	/**
	 * The pdfbox document behind the open file, or null.
	 */
	public PDDocument getDocument() {
		return document;
	}

	/**
	 * Renders a page at zoom (1 = one pixel per page point) through pdfbox; null on failure.
	 */
	public synchronized Bitmap renderPage(int page, float zoom) {
		if (!isValidPage(page)) return null;
		try {
			return new PDFRenderer(document).renderImage(page - 1, zoom);
		} catch (Exception e) {
			return null;
		}
	}

	public synchronized TextSearchService getTextSearchService() {
		if (textSearchService == null) textSearchService = new TextSearchService(this);
		return textSearchService;
	}

	/**
	 * Values of the page-piece dictionary are not read; the default is returned.
	 */
	public boolean pagePieceInfoGetBooleanValue(int page, String application, String key, boolean defaultValue) {
		return defaultValue;
	}

	/**
	 * Closes the document (if open) and tells the listeners; all in-memory state is dropped.
	 */
	public synchronized void close() {
		if (document == null) {
			return;
		}
		closing = true;
		PDFEvent event = new PDFEvent();
		for (PDFListener l : new ArrayList<PDFListener>(listeners)) l.onClose(event);
		try {
			document.close();
		} catch (Exception ignored) {
		}
		document = null;
		filePath = null;
		annotations.clear();
		pageWords.clear();
		pageTexts.clear();
		userData.clear();
		acroForm = null;
		terminalFields.clear();
		fieldWidgets.clear();
		fieldAttributes.clear();
		stateUid = UUID.randomUUID().toString();
	}

	public boolean isOpened() {
		return document != null;
	}

	public boolean isClosedOrReadyForClose() {
		return document == null || closing;
	}

	public String getFilePath() {
		return filePath;
	}

	public OpenFrom getOpenFrom() {
		return openFrom;
	}

	public void addListener(PDFListener listener) {
		if (!listeners.contains(listener)) listeners.add(listener);
	}

	public void removeListener(PDFListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Changes identity whenever another document (state) is opened, so caches keyed by it are
	 * dropped.
	 */
	public String getUnsafeUidForCurrentStateCaching() {
		return stateUid;
	}

	/**
	 * Annotations, forms and user data live in memory; there is nothing to write.
	 */
	public void save() {
	}

	public boolean isCorruptedAfterSave() {
		return false;
	}

	public boolean isEdupdf() {
		return false;
	}

	public void registerHighPriorityWorkingThanRender(Object lock) {
	}

	public void unregisterHighPriorityWorkingThanRender(Object lock) {
	}

	public String describeRemainNativeCall() {
		return "none";
	}

	// ------------------------------------------------------------------ services

	public synchronized AnnotationService getAnnotationService() {
		if (annotationService == null) annotationService = new AnnotationService(this);
		return annotationService;
	}

	public synchronized FormService getFormService() {
		if (formService == null) formService = new FormService(this);
		return formService;
	}

	public synchronized BookmarkService getBookmarkService() {
		if (bookmarkService == null) bookmarkService = new BookmarkService(this);
		return bookmarkService;
	}

	public synchronized DocInfoService getDocInfoService() {
		if (docInfoService == null) docInfoService = new DocInfoService(this);
		return docInfoService;
	}

	public synchronized TextService getTextService() {
		if (textService == null) textService = new TextService(this);
		return textService;
	}

	public UserDataService getUserDataService() {
		return userDataService;
	}

	public MultiplConfigurationService getMultiplConfigurationService() {
		return configurationService;
	}

	public PDFBitmapMultiThreadRenderer getPDFBitmapMultiThreadRenderer() {
		return renderer;
	}

	public Viewer getViewer() {
		return viewer;
	}

	public void setViewer(Viewer viewer) {
		this.viewer = viewer;
	}

	// ------------------------------------------------------------------ pages and geometry

	public int getPageCount() {
		return document != null ? document.getNumberOfPages() : 0;
	}

	public boolean isValidPage(int page) {
		return page >= 1 && page <= getPageCount();
	}

	public int getPage() {
		return page;
	}

	/**
	 * Moves to a page, telling the listeners before and after.
	 */
	public void setPage(int page) {
		if (!isValidPage(page) || page == this.page) {
			return;
		}
		PDFEvent event = new PDFEvent();
		event.pageEvented = true;
		event.page = page;
		for (PDFListener l : new ArrayList<PDFListener>(listeners)) l.onStatusChanging(event);
		this.page = page;
		for (PDFListener l : new ArrayList<PDFListener>(listeners)) l.onStatusChanged(event);
	}

	public boolean hasNextPage() {
		return isValidPage(page + 1);
	}

	public boolean hasPrevPage() {
		return isValidPage(page - 1);
	}

	public float getZoom() {
		return zoom;
	}

	public void setZoom(float zoom) {
		this.zoom = zoom;
	}

	private PDRectangle box(int page) {
		if (!isValidPage(page)) {
			return new PDRectangle(0, 0);
		}
		PDPage p = document.getPage(page - 1);
		return p.getCropBox() != null ? p.getCropBox() : p.getMediaBox();
	}

	/** Page width in page points. */
	public float getPageWidth100() {
		return box(page).getWidth();
	}

	/** Page height in page points. */
	public float getPageHeight100() {
		return box(page).getHeight();
	}

	/** The current page's width in view pixels at the current zoom. */
	public int getPageWidth() {
		return getPageWidth(page, zoom);
	}

	public int getPageHeight() {
		return getPageHeight(page, zoom);
	}

	public int getPageWidth(int page, float zoom) {
		return (int) (box(page).getWidth() * zoom);
	}

	public int getPageHeight(int page, float zoom) {
		return (int) (box(page).getHeight() * zoom);
	}

	public int getSinglePageWidth(int page, float zoom) {
		return getPageWidth(page, zoom);
	}

	/**
	 * 1 for right-to-left documents (viewer preference Direction R2L), otherwise 0.
	 */
	public int getBookDirection() {
		if (document == null) return 0;
		COSBase prefs = document.getDocumentCatalog().getCOSObject().getDictionaryObject(COSName.VIEWER_PREFERENCES);
		if (prefs instanceof com.tom_roush.pdfbox.cos.COSDictionary) {
			return "R2L".equals(((com.tom_roush.pdfbox.cos.COSDictionary) prefs).getNameAsString(COSName.DIRECTION)) ? 1 : 0;
		}
		return 0;
	}

	public boolean isBookReadDirectionR2L() {
		return getBookDirection() == 1;
	}

	/**
	 * In a two-page spread the first page stands alone when the document has a cover, so even
	 * pages are on the left; otherwise odd pages are.
	 */
	public boolean isLeftInDoublePageView(int page) {
		return LibConfiguration.DOUBLE_PAGE_COVER_EXISTS ? page % 2 == 0 : page % 2 == 1;
	}

	public int getOtherPageInDoublePageView(int page) {
		return isLeftInDoublePageView(page) ? page + 1 : page - 1;
	}

	/**
	 * Page points to view pixels at zoom (pairs x,y).
	 */
	public int[] devPts(int page, float zoom, double[] pgPts) {
		float h = box(page).getHeight();
		int[] r = new int[pgPts.length];
		for (int i = 0; i + 1 < pgPts.length; i += 2) {
			r[i] = (int) Math.round(pgPts[i] * zoom);
			r[i + 1] = (int) Math.round((h - pgPts[i + 1]) * zoom);
		}
		return r;
	}

	/**
	 * View pixels at zoom to page points (pairs x,y).
	 */
	public double[] pgPts(int page, float zoom, int[] devPts) {
		float h = box(page).getHeight();
		double[] r = new double[devPts.length];
		for (int i = 0; i + 1 < devPts.length; i += 2) {
			r[i] = devPts[i] / zoom;
			r[i + 1] = h - devPts[i + 1] / zoom;
		}
		return r;
	}

	/**
	 * A view rect at zoom to a page rect {left, bottom, right, top}.
	 */
	public double[] pgPts(int page, float zoom, RectF rect) {
		float h = box(page).getHeight();
		return new double[] { rect.left / zoom, h - rect.bottom / zoom, rect.right / zoom, h - rect.top / zoom };
	}

	// ------------------------------------------------------------------ document info

	public String lookupDocInfoSL(String key) {
		if (document == null) return null;
		PDDocumentInformation info = document.getDocumentInformation();
		return info != null ? info.getCOSObject().getString(key) : null;
	}

	public boolean isEncryptedSL() {
		return document != null && document.isEncrypted();
	}

	public String getEncryptFilterSL() {
		return document != null && document.getEncryption() != null ? document.getEncryption().getFilter() : null;
	}

	/**
	 * The first ID of the file trailer in hex, or null.
	 */
	public String lookupOriginalDocumentIDInTrailer() {
		if (document == null) return null;
		COSBase id = document.getDocument().getTrailer().getDictionaryObject(COSName.ID);
		if (id instanceof COSArray && ((COSArray) id).size() > 0 && ((COSArray) id).getObject(0) instanceof COSString) {
			return ((COSString) ((COSArray) id).getObject(0)).toHexString();
		}
		return null;
	}

	// ------------------------------------------------------------------ text

	private static final String PARAGRAPH_END = "\u2029";

	/**
	 * Extracts (once) the words of a page with their character boxes.
	 */
	private synchronized List<Word> words(final int page) {
		List<Word> cached = pageWords.get(page);
		if (cached != null || !isValidPage(page)) {
			return cached != null ? cached : Collections.<Word>emptyList();
		}
		final List<Word> words = new ArrayList<Word>();
		final float h = box(page).getHeight();
		try {
			PDFTextStripper stripper = new PDFTextStripper() {
				int paragraph;

				@Override
				protected void writeParagraphEnd() throws java.io.IOException {
					super.writeParagraphEnd();
					paragraph++;
				}

				@Override
				protected void writeString(String text, List<TextPosition> positions) throws java.io.IOException {
					super.writeString(text, positions);
					Word word = null;
					for (TextPosition tp : positions) {
						String u = tp.getUnicode();
						if (u == null || u.trim().isEmpty()) {
							word = null;
							continue;
						}
						if (word == null) {
							word = new Word();
							word.text = "";
							word.paragraph = paragraph;
							words.add(word);
						}
						word.text += u;
						float x = tp.getXDirAdj();
						float base = tp.getYDirAdj();
						word.boxes.add(new float[] { x, h - base, x + tp.getWidthDirAdj(), h - base + tp.getHeightDir() });
					}
				}
			};
			stripper.setSortByPosition(true);
			stripper.setStartPage(page);
			stripper.setEndPage(page);
			stripper.setParagraphEnd(PARAGRAPH_END);
			String text = stripper.getText(document);
			pageTexts.put(page, text);
		} catch (Exception e) {
			pageTexts.put(page, "");
		}
		pageWords.put(page, words);
		return words;
	}

	/**
	 * Plain text of a page, paragraphs separated by blank lines.
	 */
	public String getPageTextSL(int page) {
		words(page);
		String text = pageTexts.get(page);
		return text != null ? text.replace(PARAGRAPH_END, "\n").trim() : "";
	}

	/**
	 * The page's text as one TextBlock of Paragraph elements (paragraph text unescaped), or ""
	 * for a page without text.
	 */
	public String getPageTextAsXMLSL(int page) {
		words(page);
		String text = pageTexts.get(page);
		if (text == null || text.trim().isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Page><TextBlock fontsize=\"10\" color=\"0,0,0\">");
		for (String p : text.split(PARAGRAPH_END)) {
			String joined = p.replaceAll("\\s*[\\r\\n]+\\s*", " ").trim();
			if (joined.length() > 0) {
				sb.append("<Paragraph>").append(joined).append("</Paragraph>");
			}
		}
		return sb.append("</TextBlock></Page>").toString();
	}

	public int getWordCount(int page) {
		return words(page).size();
	}

	/**
	 * The word and character under a view point of a page at zoom (the nearest word when none is
	 * hit), or null for a page without text.
	 */
	public CaretPosition findCaretPos(int page, float zoom, float vx, float vy) {
		List<Word> words = words(page);
		if (words.isEmpty()) return null;
		float h = box(page).getHeight();
		float x = vx / zoom, y = h - vy / zoom;
		int best = 0;
		double bestDistance = Double.MAX_VALUE;
		for (int i = 0; i < words.size(); i++) {
			float[] b = bounds(words.get(i));
			double dx = x < b[0] ? b[0] - x : x > b[2] ? x - b[2] : 0;
			double dy = y < b[1] ? b[1] - y : y > b[3] ? y - b[3] : 0;
			double d = dx * dx + dy * dy;
			if (d < bestDistance) {
				bestDistance = d;
				best = i;
			}
		}
		Word w = words.get(best);
		int ci = 0;
		for (int i = 0; i < w.boxes.size(); i++) {
			if (x >= w.boxes.get(i)[0]) ci = i;
		}
		return new CaretPosition(best, ci);
	}

	private static float[] bounds(Word w) {
		float[] r = w.boxes.get(0).clone();
		for (float[] b : w.boxes) {
			r[0] = Math.min(r[0], b[0]);
			r[1] = Math.min(r[1], b[1]);
			r[2] = Math.max(r[2], b[2]);
			r[3] = Math.max(r[3], b[3]);
		}
		return r;
	}

	/**
	 * For each word between two carets (in either order): its first and last character index
	 * (inclusive) in the range.
	 */
	private List<int[]> range(int page, CaretPosition a, CaretPosition b) {
		List<int[]> r = new ArrayList<int[]>();
		List<Word> words = words(page);
		if (a == null || b == null || words.isEmpty()) return r;
		if (a.wordIndex > b.wordIndex || a.wordIndex == b.wordIndex && a.charIndex > b.charIndex) {
			CaretPosition t = a;
			a = b;
			b = t;
		}
		for (int wi = Math.max(0, a.wordIndex); wi <= Math.min(b.wordIndex, words.size() - 1); wi++) {
			int last = words.get(wi).boxes.size() - 1;
			int from = wi == a.wordIndex ? Math.min(a.charIndex, last) : 0;
			int to = wi == b.wordIndex ? Math.min(Math.max(b.charIndex - 1, from), last) : last;
			r.add(new int[] { wi, from, to });
		}
		return r;
	}

	private double[] quad(Word w, int from, int to) {
		float left = w.boxes.get(from)[0], right = w.boxes.get(to)[2];
		float bottom = Float.MAX_VALUE, top = -Float.MAX_VALUE;
		for (int i = from; i <= to; i++) {
			bottom = Math.min(bottom, w.boxes.get(i)[1]);
			top = Math.max(top, w.boxes.get(i)[3]);
		}
		return new double[] { left, top, right, top, left, bottom, right, bottom };
	}

	/**
	 * Quads of the text between two carets of the current page.
	 */
	public List<QuadrangleSelection> getHighlightInRange(CaretPosition a, CaretPosition b) {
		return getHighlightInRange(page, a, b);
	}

	/**
	 * Quads of the text between two carets of a page, one per word.
	 */
	public List<QuadrangleSelection> getHighlightInRange(int page, CaretPosition a, CaretPosition b) {
		List<QuadrangleSelection> r = new ArrayList<QuadrangleSelection>();
		List<Word> words = words(page);
		for (int[] w : range(page, a, b)) {
			r.add(new QuadrangleSelection(this, page, quad(words.get(w[0]), w[1], w[2])));
		}
		return r;
	}

	/**
	 * The text between two carets of a page, words separated by spaces.
	 */
	public String getTextInRange(int page, CaretPosition a, CaretPosition b) {
		StringBuilder sb = new StringBuilder();
		List<Word> words = words(page);
		for (int[] w : range(page, a, b)) {
			if (sb.length() > 0) sb.append(' ');
			sb.append(words.get(w[0]).text, w[1], Math.min(w[2] + 1, words.get(w[0]).text.length()));
		}
		return sb.toString();
	}

	/**
	 * One column per paragraph of the page.
	 */
	public List<TextColumn> getTextColumnListSL(int page) {
		List<TextColumn> columns = new ArrayList<TextColumn>();
		List<Word> words = words(page);
		Map<Integer, float[]> boundsByParagraph = new java.util.TreeMap<Integer, float[]>();
		for (Word w : words) {
			float[] b = bounds(w);
			float[] u = boundsByParagraph.get(w.paragraph);
			if (u == null) {
				boundsByParagraph.put(w.paragraph, b);
			} else {
				u[0] = Math.min(u[0], b[0]); u[1] = Math.min(u[1], b[1]); u[2] = Math.max(u[2], b[2]); u[3] = Math.max(u[3], b[3]);
			}
		}
		int i = 0;
		for (Map.Entry<Integer, float[]> e : boundsByParagraph.entrySet()) {
			TextColumn c = new TextColumn(this);
			c.setPage(page);
			c.setFlowIndex(e.getKey());
			c.setColumnIndex(i++);
			float[] b = e.getValue();
			c.setRectangleSelection(new RectangleSelection(this, page, new double[] { b[0], b[1], b[2], b[3] }));
			columns.add(c);
		}
		return columns;
	}

	public int getTextColumnRotationSL(int page, int flowIndex, int columnIndex) {
		return isValidPage(page) ? document.getPage(page - 1).getRotation() : 0;
	}

	private String columnText(TextColumn column) {
		StringBuilder sb = new StringBuilder();
		for (Word w : words(column.getPage())) {
			if (w.paragraph == column.getFlowIndex()) {
				if (sb.length() > 0) sb.append(' ');
				sb.append(w.text);
			}
		}
		return sb.toString();
	}

	public void lookupStyledTextInColumn(TextColumn column) {
		column.setStyledText(columnText(column));
	}

	public List<TextParagraph> getTextParagraphList(TextColumn column) {
		List<TextParagraph> r = new ArrayList<TextParagraph>();
		if (column != null) r.add(new TextParagraph(column.getPage(), columnText(column)));
		return r;
	}

	/**
	 * Image blocks are not located by the stand-in; the list is empty.
	 */
	public List<RectangleSelection> getImageBlockList(int page) {
		return new ArrayList<RectangleSelection>();
	}

	// ------------------------------------------------------------------ annotations

	private List<Annotation> list(int page) {
		List<Annotation> l = annotations.get(page);
		if (l == null) {
			l = new ArrayList<Annotation>();
			annotations.put(page, l);
		}
		return l;
	}

	/**
	 * Gives the annotation a reference number and dates and puts it on its page.
	 */
	private synchronized boolean register(Annotation a) {
		if (!isValidPage(a.getPage())) return false;
		a.setRefNo(++nextRefNo);
		String now = PDFUtil.toString(new Date());
		if (a.getCreationDate() == null) a.setCreationDate(now);
		if (a.getM() == null) a.setM(now);
		if (!(a instanceof Reply)) list(a.getPage()).add(a);
		return true;
	}

	/** A copy of the annotations of a page (replies not included). */
	public synchronized List<Annotation> getAnnotations(int page) {
		return new ArrayList<Annotation>(list(page));
	}

	public synchronized PageAnnotations getPageAnnotations(int page, int lookupFlag) {
		PageAnnotations r = new PageAnnotations(lookupFlag);
		for (Annotation a : list(page)) r.addIfValid(a);
		return r;
	}

	/** Next page from the given one with markup annotations, or 0. */
	public synchronized int findUserAnnotationPage(int fromPage) {
		for (int p = Math.max(1, fromPage); p <= getPageCount(); p++) {
			for (Annotation a : list(p)) if (a instanceof MarkupAnnotation) return p;
		}
		return 0;
	}

	public synchronized Annotation getAnnotation(int page, String nm) {
		for (Annotation a : all(page)) if (nm != null && nm.equals(a.getNm())) return a;
		return null;
	}

	/** The page's annotations and all their replies. */
	private List<Annotation> all(int page) {
		List<Annotation> r = new ArrayList<Annotation>();
		for (Annotation a : list(page)) addWithReplies(r, a);
		return r;
	}

	private static void addWithReplies(List<Annotation> r, Annotation a) {
		r.add(a);
		for (Reply reply : a.getReplies()) addWithReplies(r, reply);
	}

	private Annotation byRefNo(int page, int refNo) {
		for (Annotation a : all(page)) if (a.getRefNo() == refNo) return a;
		return null;
	}

	public synchronized int annotGetRefNumFromNm(int page, String nm) {
		Annotation a = getAnnotation(page, nm);
		return a != null ? a.getRefNo() : 0;
	}

	public String getAnnotationType(int page, String nm) {
		Annotation a = getAnnotation(page, nm);
		return a != null ? a.getTypeName() : null;
	}

	public String getAnnotationSubject(int page, String nm) {
		Annotation a = getAnnotation(page, nm);
		return a != null ? a.getSubject() : null;
	}

	public String getAnnotationAuthor(int page, String nm) {
		Annotation a = getAnnotation(page, nm);
		return a != null ? a.getAuthor() : null;
	}

	public String getAnnotationContents(int page, String nm) {
		Annotation a = getAnnotation(page, nm);
		return a != null ? a.getContents() : null;
	}

	public int getAnnotationTransparency(int page, String nm) {
		Annotation a = getAnnotation(page, nm);
		return a != null ? a.getAlpha() : 0;
	}

	public Integer getAnnotationColor(int page, String nm) {
		Annotation a = getAnnotation(page, nm);
		return a != null ? a.getArgb() : null;
	}

	public Integer getAnnotationInnerColor(int page, String nm) {
		Annotation a = getAnnotation(page, nm);
		return a != null && a.isHasInnerArgb() ? a.getInnerArgb() : null;
	}

	public Date getAnnotationCreationDate(int page, String nm) {
		return date(getAnnotation(page, nm), true);
	}

	public Date getAnnotationModifyDate(int page, String nm) {
		return date(getAnnotation(page, nm), false);
	}

	private static Date date(Annotation a, boolean creation) {
		try {
			return a != null ? PDFUtil.toDate(creation ? a.getCreationDate() : a.getM()) : null;
		} catch (Exception e) {
			return null;
		}
	}

	public RectF getAnnotationBounds(int page, String nm, float zoom) {
		Annotation a = getAnnotation(page, nm);
		return a != null ? a.area(zoom) : null;
	}

	public Object getAnnotationNameValue(int page, String nm, String key) {
		Annotation a = getAnnotation(page, nm);
		return a != null ? a.getUserData(key) : null;
	}

	public boolean getAnnotationBooleanValue(Annotation a, String key, boolean defaultValue) {
		Object v = a.getUserData(key);
		return v instanceof Boolean ? (Boolean) v : defaultValue;
	}

	/** Details are held in the annotation objects themselves. */
	public void lookupAnnotationDetail(Annotation a) {
		a.setDetailLookuped(true);
	}

	public void releaseAnnotationDetail(Annotation a) {
	}

	public boolean addNote(TextAnnotation a, float zoom, int x, int y) {
		return placeIcon(a, zoom, x, y);
	}

	public boolean addFileAttachment(FileAttachmentAnnotation a, float zoom, int x, int y, boolean hidden) {
		a.setVisible(!hidden);
		return placeIcon(a, zoom, x, y);
	}

	/** Puts an icon annotation (20 page points square) with its top-left at a view point. */
	private boolean placeIcon(Annotation a, float zoom, int x, int y) {
		double[] p = pgPts(a.getPage(), zoom, new int[] { x, y, x + (int) (20 * zoom), y + (int) (20 * zoom) });
		a.setPgPts(new double[] { p[0], p[3], p[2], p[1] });
		return register(a);
	}

	/** Fixes a drawn figure's box as its page rect. */
	private void fixDrawn(ClosedFigureAnnotation a) {
		if (a.getPgPts() == null && a.getDrawRect() != null) {
			RectF r = new RectF(a.getDrawRect());
			r.sort();
			a.setPgPts(pgPts(a.getPage(), 1F, r));
		}
	}

	public boolean addClosedFigure(ClosedFigureAnnotation a) {
		if (a instanceof LineAnnotation && ((LineAnnotation) a).getHeadPts() == null && a.getDrawRect() != null) {
			RectF d = a.getDrawRect();
			((LineAnnotation) a).setHeadPts(pgPts(a.getPage(), 1F, new int[] { (int) d.left, (int) d.top, (int) d.right, (int) d.bottom }));
		}
		fixDrawn(a);
		return register(a);
	}

	public boolean addImage(ImageAnnotation a) {
		fixDrawn(a);
		return register(a);
	}

	public boolean addPolygon(PolygonAnnotation a) {
		int[] path = a.getPathList();
		if (a.getPgPts() == null && path != null) {
			double[] vertices = pgPts(a.getPage(), a.getZoomState(), path);
			List<double[]> list = new ArrayList<double[]>();
			list.add(vertices);
			a.setPathList(list);
			a.setPgPts(boundsOf(vertices));
		}
		return register(a);
	}

	public boolean addInk(InkAnnotation a) {
		if (a.getLines() == null) {
			List<double[]> lines = new ArrayList<double[]>();
			for (List<android.graphics.PointF> line : a.getDrawingLines()) {
				int[] dev = new int[line.size() * 2];
				for (int i = 0; i < line.size(); i++) {
					dev[i * 2] = (int) line.get(i).x;
					dev[i * 2 + 1] = (int) line.get(i).y;
				}
				lines.add(pgPts(a.getPage(), 1F, dev));
			}
			updateInkAnnotationPoints(a, lines);
		}
		return register(a);
	}

	public boolean addTextMarkup(TextMarkupAnnotation a, CaretPosition posA, CaretPosition posB) {
		List<Word> words = words(a.getPage());
		List<int[]> range = range(a.getPage(), posA, posB);
		if (range.isEmpty()) {
			return false;
		}
		double[] quads = new double[range.size() * 8];
		for (int i = 0; i < range.size(); i++) {
			int[] w = range.get(i);
			System.arraycopy(quad(words.get(w[0]), w[1], w[2]), 0, quads, i * 8, 8);
		}
		updateTextMarkupAnnotationPoints(a, quads);
		return register(a);
	}

	public boolean addScreen(ScreenAnnotation a, File imageFile, String playOptionKey, Bitmap playOptionValue, int action,
			boolean hidden, RectangleSelection area) {
		a.setPgPts(area.getPgPts());
		a.setPosterPath(imageFile.getAbsolutePath());
		if (playOptionKey != null) a.setUserData(playOptionKey, playOptionValue);
		a.setVisible(!hidden);
		return register(a);
	}

	public synchronized boolean addReply(int page, int refNoAnnotation, Reply reply) {
		Annotation target = byRefNo(page, refNoAnnotation);
		if (target == null || !register(reply)) return false;
		reply.setReplyTo(target);
		target.getReplies().add(reply);
		return true;
	}

	public synchronized boolean insertReplyAfter(int page, int refNoAnnotation, Reply reply, int refNoReply) {
		return insertReply(page, refNoAnnotation, reply, refNoReply, 1);
	}

	public synchronized boolean insertReplyBefore(int page, int refNoAnnotation, Reply reply, int refNoReply) {
		return insertReply(page, refNoAnnotation, reply, refNoReply, 0);
	}

	private boolean insertReply(int page, int refNoAnnotation, Reply reply, int refNoReply, int offset) {
		Annotation target = byRefNo(page, refNoAnnotation);
		if (target == null) return false;
		List<Reply> replies = target.getReplies();
		for (int i = 0; i < replies.size(); i++) {
			if (replies.get(i).getRefNo() == refNoReply) {
				if (!register(reply)) return false;
				reply.setReplyTo(target);
				replies.add(i + offset, reply);
				return true;
			}
		}
		return false;
	}

	/** Direct replies (oldest first); each reply holds its own replies. */
	public synchronized List<Reply> getAnnotationReplies(int page, int refNo, boolean lookupDetail) {
		Annotation target = byRefNo(page, refNo);
		return target != null ? new ArrayList<Reply>(target.getReplies()) : new ArrayList<Reply>();
	}

	public List<Reply> getAnnotationReplies(Annotation annotation, boolean lookupDetail) {
		return new ArrayList<Reply>(annotation.getReplies());
	}

	/** Removes an annotation, or a reply from what it replies to. */
	public synchronized void removeAnnotation(Annotation a) {
		if (a instanceof Reply && ((Reply) a).getReplyTo() != null) {
			((Reply) a).getReplyTo().getReplies().remove(a);
		} else {
			list(a.getPage()).remove(a);
		}
	}

	/** Flattening merges an annotation into the page; it then no longer exists as annotation. */
	public void flattenAnnotation(Annotation a) {
		removeAnnotation(a);
	}

	public synchronized void updateAnnotationPage(Annotation a, int page) {
		list(a.getPage()).remove(a);
		a.setPage(page);
		list(page).add(a);
	}

	public void updateInkAnnotationPoints(InkAnnotation a, List<double[]> lines) {
		a.setLines(lines);
		double[] all = new double[0];
		for (double[] l : lines) {
			double[] n = new double[all.length + l.length];
			System.arraycopy(all, 0, n, 0, all.length);
			System.arraycopy(l, 0, n, all.length, l.length);
			all = n;
		}
		if (all.length >= 2) a.setPgPts(boundsOf(all));
	}

	public void updateTextMarkupAnnotationPoints(TextMarkupAnnotation a, double[] quadPoints) {
		a.setQuadPts(quadPoints);
		if (quadPoints.length >= 2) a.setPgPts(boundsOf(quadPoints));
	}

	public void updatePolygonAnnotationPoints(PolygonAnnotation a, List<double[]> points) {
		a.setPathList(points);
		if (!points.isEmpty() && points.get(0).length >= 2) a.setPgPts(boundsOf(points.get(0)));
	}

	/** {minX, minY, maxX, maxY} of x,y pairs. */
	private static double[] boundsOf(double[] pts) {
		double[] r = new double[] { pts[0], pts[1], pts[0], pts[1] };
		for (int i = 0; i + 1 < pts.length; i += 2) {
			r[0] = Math.min(r[0], pts[i]);
			r[1] = Math.min(r[1], pts[i + 1]);
			r[2] = Math.max(r[2], pts[i]);
			r[3] = Math.max(r[3], pts[i + 1]);
		}
		return r;
	}

	/**
	 * Applies the pending move and scale to the page rect and clears them.
	 */
	public void updateAnnotationTransformAdj(Annotation a) {
		double[] pts = a.getPgPts();
		if (pts != null && pts.length >= 4) {
			double left = pts[0] + a.getPositionXAdj();
			double top = pts[3] - a.getPositionYAdj();
			double w = (pts[2] - pts[0]) * a.getScaleXAdj();
			double h = (pts[3] - pts[1]) * a.getScaleYAdj();
			a.setPgPts(new double[] { left, top - h, left + w, top });
		}
		a.resetAdj();
	}

	public void updateInkAnnotationTransformAdj(InkAnnotation a) {
		if (a.getLines() != null) {
			List<double[]> moved = new ArrayList<double[]>();
			for (double[] l : a.getLines()) moved.add(translate(l, a.getPositionXAdj(), -a.getPositionYAdj()));
			a.setLines(moved);
		}
		updateAnnotationTransformAdj(a);
	}

	public void updateLineAnnotationTransformAdj(LineAnnotation a) {
		if (a.getHeadPts() != null) a.setHeadPts(translate(a.getHeadPts(), a.getPositionXAdj(), -a.getPositionYAdj()));
		updateAnnotationTransformAdj(a);
	}

	public void updatePolygonAnnotationTransformAdj(PolygonAnnotation a) {
		updateAnnotationTransformAdj(a);
	}

	private static double[] translate(double[] pts, double dx, double dy) {
		double[] r = pts.clone();
		for (int i = 0; i + 1 < r.length; i += 2) {
			r[i] += dx;
			r[i + 1] += dy;
		}
		return r;
	}

	/**
	 * The annotation objects are the stored annotations, so the property updates below only
	 * stamp the modification date.
	 */
	private void touch(Annotation a) {
		a.setM(PDFUtil.toString(new Date()));
	}

	public void updateAnnotationNM(Annotation a) {}
	public void updateAnnotationRect(Annotation a) { touch(a); }
	public void updateAnnotationRectWithCheck(FreeTextAnnotation a) { touch(a); }
	public void updateAnnotationSubject(Annotation a) { touch(a); }
	public void updateAnnotationContents(Annotation a) { touch(a); }
	public void updateAnnotationAuthor(Annotation a) { touch(a); }
	public void updateAnnotationColorAndTransparency(Annotation a) { touch(a); }
	public void updateAnnotationInnerColor(Annotation a) { touch(a); }
	public void updateAnnotationTransparency(Annotation a) {}
	public void updateAnnotationBorder(Annotation a) { touch(a); }
	public void updateAnnotationLocked(Annotation a) {}
	public void updateAnnotationTextColor(TextWidgetAnnotation a) {}
	public void updateFreeTextAnnotationFontSize(FreeTextAnnotation a) { touch(a); }
	public void updateTextAnnotationName(TextAnnotation a) { touch(a); }
	public void updateLineAnnotationHead(LineAnnotation a) { touch(a); }
	public void updateAnnotationCreationDate(Annotation a) {}
	public void updateAnnotationModifiedDate(Annotation a) {}

	public void updateAnnotationNameValue(Annotation a, String name, String value) {
		a.setUserData(name, value);
	}

	public void updateAnnotationStringValue(Annotation a, String onValue, String offValue) {
		a.setUserData("OnValue", onValue);
		a.setUserData("OffValue", offValue);
	}

	public void updateAnnotationVisible(Annotation a, boolean visible) {
		a.setVisible(visible);
	}

	public void updateAnnotationInstantNoDisplay(Annotation a, boolean noDisplay) {
		a.setVisible(!noDisplay);
	}

	public void annotSetEditable(Annotation a, boolean editable) {
		a.setLocked(!editable);
	}

	public void annotSelectAppearance(Annotation a, String name, boolean update) {
		a.setApperanceName(name);
	}

	/**
	 * The words under a markup's quads, one string per quad.
	 */
	public List<String> getMarkedText(TextMarkupAnnotation a) {
		List<String> r = new ArrayList<String>();
		double[] q = a.getQuadPts();
		if (q == null) return r;
		List<Word> words = words(a.getPage());
		for (int i = 0; i + 7 < q.length; i += 8) {
			double left = Math.min(q[i], q[i + 4]), right = Math.max(q[i + 2], q[i + 6]);
			double bottom = Math.min(q[i + 5], q[i + 7]), top = Math.max(q[i + 1], q[i + 3]);
			StringBuilder sb = new StringBuilder();
			for (Word w : words) {
				for (int c = 0; c < w.boxes.size(); c++) {
					float[] b = w.boxes.get(c);
					float cx = (b[0] + b[2]) / 2, cy = (b[1] + b[3]) / 2;
					if (cx >= left && cx <= right && cy >= bottom && cy <= top) sb.append(w.text.charAt(Math.min(c, w.text.length() - 1)));
				}
			}
			r.add(sb.toString());
		}
		return r;
	}

	/** Writes an image annotation's (or image button's) image as PNG. */
	public boolean getAnnotationImageData(Annotation a, OutputStream out) {
		Bitmap bitmap = null;
		if (a instanceof ImageAnnotation) {
			bitmap = ((ImageAnnotation) a).getSrc();
		} else if (a instanceof PushButtonWidgetAnnotation && ((PushButtonWidgetAnnotation) a).getImageIconPath() != null) {
			bitmap = android.graphics.BitmapFactory.decodeFile(((PushButtonWidgetAnnotation) a).getImageIconPath());
		}
		return bitmap != null && bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
	}

	public boolean isAnnotationHasImageData(Annotation a) {
		return getAnnotationImageData(a, new ByteArrayOutputStream());
	}

	// ------------------------------------------------------------------ user data

	public synchronized boolean putUserData(String marker, String type, InputStream in, boolean overwrite, boolean save) {
		if (!overwrite && userData.containsKey(marker)) return false;
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int r; (r = in.read(buf)) > 0;) bout.write(buf, 0, r);
			userData.put(marker, bout.toByteArray());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public synchronized boolean getUserData(String marker, String type, OutputStream out) {
		byte[] data = userData.get(marker);
		if (data == null) return false;
		try {
			out.write(data);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	// ------------------------------------------------------------------ forms

	public AcroForm getAcroFormTree() {
		return acroForm;
	}

	public int fieldGetNumFields() {
		return terminalFields.size();
	}

	public String fieldGetTitle(int index) {
		return index >= 0 && index < terminalFields.size() ? terminalFields.get(index).getTitle() : null;
	}

	private Map<String, Object> attributes(int index) {
		Map<String, Object> m = fieldAttributes.get(index);
		if (m == null) {
			m = new HashMap<String, Object>();
			fieldAttributes.put(index, m);
		}
		return m;
	}

	public boolean fieldGetBooleanValue(int index, String attr, boolean defaultValue) {
		Object v = attributes(index).get(attr);
		return v instanceof Boolean ? (Boolean) v : defaultValue;
	}

	public String fieldGetStringValue(int index, String attr) {
		Object v = attributes(index).get(attr);
		return v != null ? v.toString() : null;
	}

	public String fieldGetNameValue(int index, String attr) {
		return fieldGetStringValue(index, attr);
	}

	public double fieldGetRealValue(int index, String attr) {
		try {
			return Double.parseDouble(fieldGetStringValue(index, attr));
		} catch (Exception e) {
			return 0;
		}
	}

	public boolean fieldSetBooleanValue(int index, String attr, boolean value) {
		if (index < 0 || index >= terminalFields.size()) return false;
		attributes(index).put(attr, value);
		return true;
	}

	public boolean fieldSetStringValue(int index, String attr, String value) {
		if (index < 0 || index >= terminalFields.size()) return false;
		attributes(index).put(attr, value);
		return true;
	}

	/** Fields the document recalculates, in order, with their scripts; none are read. */
	public List<KeyValuePair<String, String>> getCalcurationOrder() {
		return new ArrayList<KeyValuePair<String, String>>();
	}

	public List<Annotation> getFieldAnnotations(FormField f) {
		List<Annotation> l = fieldWidgets.get(f);
		return l != null ? new ArrayList<Annotation>(l) : new ArrayList<Annotation>();
	}

	public List<Annotation> getFieldAnnotations(FormField f, int page) {
		List<Annotation> r = new ArrayList<Annotation>();
		for (Annotation a : getFieldAnnotations(f)) if (a.getPage() == page) r.add(a);
		return r;
	}

	public Annotation getFieldAnnotation(FormField f, int index) {
		List<Annotation> l = getFieldAnnotations(f);
		return index >= 0 && index < l.size() ? l.get(index) : null;
	}

	public int getFieldAnnotationCount(FormField f) {
		return getFieldAnnotations(f).size();
	}

	public List<Integer> getFieldAnnotationPages(FormField f) {
		List<Integer> r = new ArrayList<Integer>();
		for (Annotation a : getFieldAnnotations(f)) if (!r.contains(a.getPage())) r.add(a.getPage());
		return r;
	}

	public String getFieldTip(FormFieldWidget a) {
		FormField f = a.getField();
		return f != null ? (String) attributes(f.getIndex()).get("TU") : null;
	}

	public List<Annotation> updateTextField(TextField f, String value) {
		f.setValue(value);
		return getFieldAnnotations(f);
	}

	public List<Annotation> updateTextField(TextWidgetAnnotation a) {
		return getFieldAnnotations(a.getField());
	}

	/**
	 * Turns on the buttons whose export value is the value (all others off).
	 */
	public List<Annotation> updateButtonField(ButtonField f, String value) {
		f.setValue(value);
		for (Annotation a : getFieldAnnotations(f)) {
			if (a instanceof ButtonWidgetAnnotation) {
				ButtonWidgetAnnotation b = (ButtonWidgetAnnotation) a;
				b.setState(value != null && value.equals(b.getExportValue()) ? 1 : 0);
			}
		}
		return getFieldAnnotations(f);
	}

	public List<Annotation> updateButtonFieldState(ButtonWidgetAnnotation a, boolean checked) {
		FormField f = a.getField();
		String value = checked ? a.getExportValue() : "Off";
		if (f instanceof ButtonField) return updateButtonField((ButtonField) f, value);
		a.setState(checked ? 1 : 0);
		return getFieldAnnotations(f);
	}

	public List<Annotation> updateButtonFieldPush(ButtonWidgetAnnotation a) {
		return getFieldAnnotations(a.getField());
	}

	public List<Annotation> updateChoiceField(ChoiceField f, String value) {
		f.setValue(value);
		return getFieldAnnotations(f);
	}

	public List<Annotation> updateChoiceField(ComboField f, int index, String value) {
		return updateChoiceField(f, value);
	}

	public int[] getSelection(ChoiceField f) {
		List<FormFieldOption> options = f.getOptions();
		for (int i = 0; i < options.size(); i++) {
			if (options.get(i).getValue() != null && options.get(i).getValue().equals(f.getValue())) return new int[] { i };
		}
		return new int[0];
	}

	public List<Annotation> setChoiceFieldSelection(ChoiceField f, int[] indices) {
		if (indices != null && indices.length > 0 && indices[0] < f.getOptions().size()) {
			f.setValue(f.getOptions().get(indices[0]).getValue());
		}
		return getFieldAnnotations(f);
	}

	public List<Annotation> setChoiceFieldItems(ChoiceField f, String[] strings, String[] values) {
		f.getOptions().clear();
		for (int i = 0; i < strings.length; i++) {
			f.getOptions().add(new FormFieldOption(strings[i], values != null && i < values.length ? values[i] : strings[i]));
		}
		return getFieldAnnotations(f);
	}

	public List<Annotation> addChoiceFieldItem(ChoiceField f, String string, String value, int index) {
		FormFieldOption option = new FormFieldOption(string, value != null ? value : string);
		if (index < 0 || index > f.getOptions().size()) f.getOptions().add(option); else f.getOptions().add(index, option);
		return getFieldAnnotations(f);
	}

	public List<Annotation> removeChoiceFieldItem(ChoiceField f, int index) {
		if (index >= 0 && index < f.getOptions().size()) f.getOptions().remove(index);
		return getFieldAnnotations(f);
	}

	public List<Annotation> clearChoiceFieldItems(ChoiceField f) {
		f.getOptions().clear();
		return getFieldAnnotations(f);
	}

	public List<Annotation> updateFieldFlagReadOnly(FormField f, boolean readOnly) {
		f.setReadOnly(readOnly);
		return getFieldAnnotations(f);
	}

	public List<Annotation> updateFieldFlagRequired(FormField f, boolean required) {
		f.setRequired(required);
		return getFieldAnnotations(f);
	}

	public List<Annotation> updateFieldFlagPassword(TextField f, boolean password) {
		f.setPassword(password);
		return getFieldAnnotations(f);
	}

	public List<Annotation> updateFieldFlagHidden(FormField f, boolean hidden, boolean save) {
		List<Annotation> l = getFieldAnnotations(f);
		for (Annotation a : l) a.setVisible(!hidden);
		return l;
	}

	public boolean isBtnFieldCommandSetImage(PushButtonWidgetAnnotation a) {
		return a.getImageIconPath() != null;
	}

	public boolean setBtnFieldImage(PushButtonWidgetAnnotation a) {
		return a.getImageIconPath() != null && new File(a.getImageIconPath()).exists();
	}

	/** Field titles a reset or submit action names; actions are not read, so none. */
	public String[] getAnnotationActionTargetNames(Annotation a) {
		return new String[0];
	}

	public String getAnnotationActionDestURI(Annotation a) {
		return a instanceof LinkAnnotation ? ((LinkAnnotation) a).getDestURI() : null;
	}

	public boolean isAnnotationResetFormFlagsExclude(Annotation a) {
		return false;
	}

	public boolean isAnnotationSubmitFormFlagsExclude(Annotation a) {
		return false;
	}

	/** Signatures are not verified by the stand-in: no field counts as signed. */
	public boolean isSigned(SignField f) {
		return false;
	}

	public PDFSignData getSignData(SignField f) {
		return null;
	}

	public void releaseSignData(PDFSignData data) {
	}

	// ------------------------------------------------------------------ reading the file

	/**
	 * Reads links, markup annotations and the form (fields and their widgets) from the file.
	 */
	private void readDocumentAnnotations() {
		for (int p = 1; p <= getPageCount(); p++) {
			try {
				for (PDAnnotation pd : document.getPage(p - 1).getAnnotations()) {
					if (pd instanceof PDAnnotationWidget) continue;
					Annotation a = fromDocument(p, pd);
					if (a != null) register(a);
				}
			} catch (Exception ignored) {
			}
		}
		readForm();
	}

	private Annotation fromDocument(int page, PDAnnotation pd) throws Exception {
		PDRectangle r = pd.getRectangle();
		double[] rect = r != null ? new double[] { r.getLowerLeftX(), r.getLowerLeftY(), r.getUpperRightX(), r.getUpperRightY() } : null;
		String subtype = pd.getSubtype();
		Annotation a;
		if (pd instanceof PDAnnotationLink) {
			LinkAnnotation link = new LinkAnnotation(this, page, rect);
			PDAnnotationLink pl = (PDAnnotationLink) pd;
			PDDestination dest = pl.getDestination();
			PDAction action = pl.getAction();
			if (dest == null && action instanceof PDActionGoTo) dest = ((PDActionGoTo) action).getDestination();
			if (dest instanceof PDNamedDestination) dest = document.getDocumentCatalog().findNamedDestinationPage((PDNamedDestination) dest);
			if (dest instanceof PDPageDestination) link.setDestPage(((PDPageDestination) dest).retrievePageNumber() + 1);
			if (action instanceof PDActionURI) link.setDestURI(((PDActionURI) action).getURI());
			a = link;
		} else if ("Text".equals(subtype)) {
			a = new TextAnnotation(this, page, rect, "Note");
		} else if ("Square".equals(subtype)) {
			a = new SquareAnnotation(this, page, rect);
		} else if ("Circle".equals(subtype)) {
			a = new CircleAnnotation(this, page, rect);
		} else if ("FreeText".equals(subtype)) {
			a = new FreeTextAnnotation(this, page, rect);
		} else if (pd instanceof PDAnnotationTextMarkup) {
			float[] q = ((PDAnnotationTextMarkup) pd).getQuadPoints();
			double[] quads = null;
			if (q != null) {
				quads = new double[q.length];
				for (int i = 0; i < q.length; i++) quads[i] = q[i];
			}
			a = "Highlight".equals(subtype) ? new HighlightAnnotation(this, page, rect, quads)
					: "Underline".equals(subtype) ? new UnderlineAnnotation(this, page, rect, quads)
					: new StrikeOutAnnotation(this, page, rect, quads);
		} else if ("Popup".equals(subtype)) {
			return null;
		} else {
			a = new UnknownAnnotation(this, page, rect, subtype);
		}
		a.setNm(pd.getAnnotationName() != null ? pd.getAnnotationName() : UUID.randomUUID().toString());
		a.setContents(pd.getContents());
		a.setM(pd.getModifiedDate());
		if (pd.getColor() != null) {
			float[] c = pd.getColor().getComponents();
			if (c.length >= 3) a.setArgb(0xFF000000 | ((int) (c[0] * 255) << 16) | ((int) (c[1] * 255) << 8) | (int) (c[2] * 255));
		}
		if (pd instanceof PDAnnotationMarkup) {
			PDAnnotationMarkup m = (PDAnnotationMarkup) pd;
			a.setAuthor(m.getTitlePopup());
			a.setSubject(m.getSubject());
			a.setAlpha((int) (m.getConstantOpacity() * 255));
			a.setCreationDate(m.getCOSObject().getString(COSName.CREATION_DATE));
		}
		a.setDetailLookuped(true);
		return a;
	}

	private void readForm() {
		acroForm = new AcroForm(this);
		PDAcroForm form = document.getDocumentCatalog().getAcroForm();
		if (form == null) return;
		for (PDField field : form.getFields()) readField(acroForm, field);
	}

	private void readField(FormField parent, PDField pd) {
		String title = pd.getFullyQualifiedName();
		FormField f;
		if (pd instanceof PDNonTerminalField) {
			f = new FormField(this, title);
		} else if (pd instanceof PDTextField) {
			f = new TextField(this, title);
			((TextField) f).setPassword(((PDTextField) pd).isPassword());
		} else if (pd instanceof PDPushButton) {
			f = new PushButtonField(this, title);
		} else if (pd instanceof PDButton) {
			f = new ButtonField(this, title);
		} else if (pd instanceof PDComboBox) {
			f = new ComboField(this, title);
		} else if (pd instanceof PDChoice) {
			f = new ChoiceField(this, title);
		} else if (pd instanceof PDSignatureField) {
			f = new SignField(this, title);
		} else {
			f = new FormField(this, title);
		}
		f.setReadOnly(pd.isReadOnly());
		f.setRequired(pd.isRequired());
		parent.addChild(f);
		if (pd instanceof PDNonTerminalField) {
			for (PDField c : ((PDNonTerminalField) pd).getChildren()) readField(f, c);
			return;
		}
		f.setIndex(terminalFields.size());
		terminalFields.add(f);
		try {
			f.setValue(pd.getValueAsString());
		} catch (Exception ignored) {
		}
		if (pd.getAlternateFieldName() != null) attributes(f.getIndex()).put("TU", pd.getAlternateFieldName());
		if (pd instanceof PDChoice) {
			List<String> shown = ((PDChoice) pd).getOptionsDisplayValues();
			List<String> values = ((PDChoice) pd).getOptionsExportValues();
			for (int i = 0; i < shown.size(); i++) {
				((ChoiceField) f).getOptions().add(new FormFieldOption(shown.get(i), i < values.size() ? values.get(i) : shown.get(i)));
			}
		}
		List<Annotation> widgets = new ArrayList<Annotation>();
		for (PDAnnotationWidget w : ((PDTerminalField) pd).getWidgets()) {
			int page = pageOf(w);
			if (page < 1) continue;
			PDRectangle r = w.getRectangle();
			double[] rect = r != null ? new double[] { r.getLowerLeftX(), r.getLowerLeftY(), r.getUpperRightX(), r.getUpperRightY() } : null;
			WidgetAnnotation a;
			if (f instanceof TextField) {
				a = new TextWidgetAnnotation(this, page, rect, f, null);
			} else if (f instanceof PushButtonField) {
				a = new PushButtonWidgetAnnotation(this, page, rect, f);
			} else if (f instanceof ButtonField) {
				String on = onValue(w);
				ButtonWidgetAnnotation b = pd instanceof PDRadioButton ? new RadioWidgetAnnotation(this, page, rect, f, on)
						: new CheckWidgetAnnotation(this, page, rect, f, on);
				b.setState(on != null && on.equals(f.getValue()) ? 1 : 0);
				a = b;
			} else if (f instanceof ComboField) {
				a = new ComboWidgetAnnotation(this, page, rect, f);
			} else {
				a = new TextWidgetAnnotation(this, page, rect, f, null);
			}
			a.setNm(w.getAnnotationName() != null ? w.getAnnotationName() : UUID.randomUUID().toString());
			a.setDetailLookuped(true);
			register(a);
			widgets.add(a);
		}
		fieldWidgets.put(f, widgets);
	}

	/** The appearance state name of a button widget that is not "Off". */
	private static String onValue(PDAnnotationWidget w) {
		try {
			for (COSName n : w.getAppearance().getNormalAppearance().getSubDictionary().keySet()) {
				if (!"Off".equals(n.getName())) return n.getName();
			}
		} catch (Exception ignored) {
		}
		return null;
	}

	private int pageOf(PDAnnotationWidget w) {
		PDPage p = w.getPage();
		if (p != null) {
			int i = document.getPages().indexOf(p);
			if (i >= 0) return i + 1;
		}
		for (int i = 0; i < getPageCount(); i++) {
			try {
				for (PDAnnotation a : document.getPage(i).getAnnotations()) {
					if (a.getCOSObject() == w.getCOSObject()) return i + 1;
				}
			} catch (Exception ignored) {
			}
		}
		return 0;
	}
}
