/*
 * Holds the form-field tree of one PDF and routes reads and writes of field values, flags, choice
 * items, button images and signatures to the native calls on that PDF. The constructor registers
 * the service as a PDF listener, so closing the document drops the tree, the calculation order and
 * the kept XML data, and opening clears the pending image-button tag. Most lookups need
 * lookupAcroForm to have run first; until then they return null, false, zero or do nothing. A
 * value change usually runs native update, then a listener event and JavaScript calculation when a
 * listener exists, then an appearance-changed event for the returned widgets, then an optional
 * background save. Field data moves in and out as XFDF or as nested XML whose element names are
 * field names.
 */
package udk.android.reader.pdf.form;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Looper;
import android.util.Base64;
import android.util.Base64OutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import udk.android.code.KeepName;
import udk.android.reader.JavaScriptService;
import udk.android.reader.ReaderAppContext;
import udk.android.reader.env.LibConfiguration;
import udk.android.reader.env.LibLog;
import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.PDFError;
import udk.android.reader.pdf.PDFEvent;
import udk.android.reader.pdf.PDFException;
import udk.android.reader.pdf.PDFListener;
import udk.android.reader.pdf.annotation.Annotation;
import udk.android.reader.pdf.annotation.AnnotationEvent;
import udk.android.reader.pdf.annotation.ButtonWidgetAnnotation;
import udk.android.reader.pdf.annotation.CheckWidgetAnnotation;
import udk.android.reader.pdf.annotation.ComboWidgetAnnotation;
import udk.android.reader.pdf.annotation.PushButtonWidgetAnnotation;
import udk.android.reader.pdf.annotation.RadioWidgetAnnotation;
import udk.android.reader.pdf.annotation.TextWidgetAnnotation;
import udk.android.reader.pdf.selection.RectangleSelection;
import udk.android.util.AssignChecker;
import udk.android.util.BitmapUtil;
import udk.android.util.DrawUtil;
import udk.android.util.KeyValuePair;
import udk.android.util.LogUtil;
import udk.android.util.RegexUtil;
import udk.android.util.xml.XMLManager;

@KeepName
public class FormService implements PDFListener {

	/**
	 * Owning document, set once in the constructor; every native read and write goes through it.
	 */
	private PDF pdf;
	
	/**
	 * Root of the field tree: null before lookupAcroForm and after onClose, and an empty tree
	 * after clearAcroForm.
	 */
	private AcroForm acroForm;
	/**
	 * Filled lazily from the document by getCalcurationOrder and reset in onClose, so the next
	 * opened document is read afresh.
	 */
	private List<KeyValuePair<String, String>> calcurationOrder;
	
	/**
	 * Applied only inside lookupAcroForm, so a new filter takes effect on the next lookup or
	 * reload.
	 */
	private FormLookupFilter formLookupFilter;
	/**
	 * Created on the first addListener; while null, the update methods skip both the value event
	 * and the JavaScript calculation.
	 */
	private List<FormListener> listeners;
	
	/**
	 * XML document from the last import, or from the first export when nothing was imported; the
	 * kept export writes values into it, so elements that match no field survive a round trip.
	 */
	private XMLManager xmlData;
	
	/**
	 * Pending image-button target as "page#refNo", written by registNowWorkingImageField and
	 * consumed once by getClearNowWorkingImageField.
	 */
	private String nowWorkingImageFieldTag;
	
	/**
	 * The field tree is not loaded here; the caller has to call lookupAcroForm once the document
	 * is ready.
	 */
	public FormService(PDF pdf) {
		super();
		this.pdf = pdf;
		pdf.addListener(this);
	}
	
	/**
	 * Fetched from the document on first use; a null result is fetched again on every later call.
	 */
	private List<KeyValuePair<String, String>> getCalcurationOrder() {
		if (calcurationOrder == null) {
			calcurationOrder = pdf.getCalcurationOrder();
		}
		return calcurationOrder;
	}
	
	public FormField getAcroForm() {
		return acroForm;
	}
	
	public FormLookupFilter getFormLookupFilter() {
		return formLookupFilter;
	}
	
	public void setFormLookupFilter(FormLookupFilter formLookupFilter) {
		this.formLookupFilter = formLookupFilter;
	}
	
	/**
	 * Listeners are called in the order they were added; with no listener ever added this does
	 * nothing.
	 */
	public void fireActionFormSubmit(FormEvent event) {
		if (listeners == null) {
			return;
		}
		for (FormListener l : listeners) {
			l.onActionFormSubmit(event);
		}
	}
	
	public void fireActionFormReset(FormEvent event) {
		if (listeners == null) {
			return;
		}
		for (FormListener l : listeners) {
			l.onActionFormReset(event);
		}
	}
	
	public void fireFieldValueUpdated(FormEvent event) {
		if (listeners == null) {
			return;
		}
		for (FormListener l : listeners) {
			l.onFieldValueUpdated(event);
		}
	}

	/**
	 * Replaces the whole tree, so FormField objects held from an earlier lookup no longer belong
	 * to it; the filter, when set, may return a reduced tree.
	 */
	public void lookupAcroForm() {
		AcroForm af = pdf.getAcroFormTree();
		this.acroForm = formLookupFilter != null ? formLookupFilter.filter(af) : af;
		LogUtil.d("## FORM SERVICE - AcroForm LOOKUPED");
	}
	
	/**
	 * The flag is handed straight to the annotation service after the tree has been rebuilt.
	 */
	public void reloadAcroForm(boolean cacheClear) {
		this.lookupAcroForm();
		pdf.getAnnotationService().clearCachedAnnotations(cacheClear);
	}
	
	/**
	 * An empty tree instead of null: lookups still run but find nothing, and hasFormFields turns
	 * false.
	 */
	public void clearAcroForm() {
		this.acroForm = new AcroForm(pdf); //create empty acroform
		
		pdf.getAnnotationService().clearCachedAnnotations(true);
	}
	
	/**
	 * A listener already in the list, by equals, is not added twice.
	 */
	public void addListener(FormListener listener) {
		if (listeners == null) {
			listeners = new ArrayList<FormListener>();
		}
		if (listeners.contains(listener)) {
			return;
		}
		listeners.add(listener);
	}
	
	public void removeListener(FormListener listener) {
		if (listeners == null) {
			return;
		}
		listeners.remove(listener);
	}
	
	/**
	 * Looks up by the full dotted title.
	 */
	public FormField getField(final String title) {
		if (acroForm == null) {
			return null;
		}
		return acroForm.findByTitle(title);
	}
	
	public List<Annotation> getFieldAnnotations(FormField f) {
		return pdf.getFieldAnnotations(f);
	}
	
	public List<Annotation> getFieldAnnotationsInPage(FormField f, final int page) {
		return pdf.getFieldAnnotations(f, page);
	}
	
	/**
	 * Counted natively, so the count can differ from the tree when a lookup filter removed fields.
	 */
	@KeepName
	public int getNumFields() {
		return pdf.fieldGetNumFields();
	}
	
	/**
	 * Walks the flat list from getList(true); returns null rather than an empty array when there
	 * are no titles.
	 */
	public String[] getFieldTitles() {
		if (acroForm == null) {
			return null;
		}
		
		List<String> l = new ArrayList<String>();
		
		List<FormField> l2 = acroForm.getList(true);		
		for (FormField f : l2) {
			l.add(f.getTitle());
		}
		
		return AssignChecker.isAssigned(l) ? l.toArray(new String[0]) : null;
	}
	
	@KeepName
	public String getFieldTitle(final int index) {
		return pdf.fieldGetTitle(index);
	}
	
	public boolean isUnsignedSignField(final String title) {
		if (acroForm == null) {
			return false;
		}
		return isUnsignedSignField(acroForm.findByTitle(title));
	}
	
	/**
	 * True only for a SignField that the document reports as not signed; non-sign fields and null
	 * give false.
	 */
	public boolean isUnsignedSignField(final FormField field) {
		return field != null && field instanceof SignField && !pdf.isSigned((SignField) field);
	}
	
	public boolean isSignedSignField(final String title) {
		if (acroForm == null) {
			return false;
		}
		FormField f = acroForm.findByTitle(title);		
		return f != null && f instanceof SignField && pdf.isSigned((SignField) f);
	}
	
	/**
	 * Same flat walk as getFieldTitles, keeping only signed SignFields; null when none is signed.
	 */
	public String[] getSignedFieldTitles() {
		if (acroForm == null) {
			return null;
		}
		
		List<String> r = new ArrayList<String>();
		
		List<FormField> l = acroForm.getList(true);		
		for (FormField f : l) {
			if (f instanceof SignField && pdf.isSigned((SignField) f)) {
				r.add(f.getTitle());
			}
		}
		
		return AssignChecker.isAssigned(r) ? r.toArray(new String[0]) : null;
	}
	
	/**
	 * Null for unknown titles and non-sign fields; releaseSignData passes such data back to the
	 * document.
	 */
	public PDFSignData getSignedFieldData(final String title) {
		if (acroForm == null) {
			return null;
		}
		
		FormField f = acroForm.findByTitle(title);
		if (f != null && f instanceof SignField) {
			return pdf.getSignData((SignField) f);
		}
		else {
			return null;
		}
	}
	
	/**
	 * Only the first widget of the field is read; false when the title is unknown or the field has
	 * no widgets, otherwise the result of the native read.
	 */
	public boolean getPushButtonFieldFirstAnnotationImageData(final String title, OutputStream out) throws IOException {
		FormField f = getField(title);
		if (f == null) {
			return false;
		}
		
		List<Annotation> l = getFieldAnnotations(f);
		if (AssignChecker.isEmpty(l)) {
			return false;
		}

		return pdf.getAnnotationImageData(l.get(0), out);
	}
	
	public boolean getAddData(OutputStream out) {
		return getUserData("AddData", out);
	}
	
	/**
	 * Any exception is logged and reported as false; the second native argument is always null
	 * here.
	 */
	public boolean getUserData(String marker, OutputStream out) {
		try {
			return pdf.getUserData(marker, null, out);
		} catch (Exception e) {
			LogUtil.e(e);
			return false;
		}
	}
	
	public boolean putAddData(InputStream in) {
		return putUserData("AddData", in);
	}
	
	/**
	 * The remaining native calls are logged before the write, and the outcome or exception after
	 * it.
	 */
	public boolean putUserData(String marker, InputStream in) {
		try {
			LibLog.infoFormUserData("PUT START - " + pdf.describeRemainNativeCall());
			
			boolean r = pdf.putUserData(marker, null, in, true, true);
			
			LibLog.infoFormUserData("PUT DONE : " + r);
			
			return r;
		}
		catch (Exception e) {
			LogUtil.e(e);
			LibLog.infoFormUserData("PUT FAILURE : " + e);
			return false;
		}
	}
	
	public void releaseSignData(PDFSignData signData) {
		pdf.releaseSignData(signData);
	}	
	
	public boolean isPassword(final String title) {
		if (acroForm == null) {
			return false;
		}		
		FormField f = acroForm.findByTitle(title);		
		if (f != null && f instanceof TextField) {
			return ((TextField) f).isPassword();
		}
		else {
			return false;
		}
	}
	
	/**
	 * Index is checked against the option list, so for three options index 3 or -1 gives null;
	 * getChoiceFieldOptionString returns the option's display string instead of its value.
	 */
	@KeepName
	public String getChoiceFieldOptionValue(final String title, int index) {
		FormField f = getField(title);
		if (f != null && f instanceof ChoiceField) {
			List<FormFieldOption> options = ((ChoiceField) f).getOptions();
			if (index >= 0 && index < options.size()) {
				return options.get(index).getValue();
			}
		}
		return null;
	}
	
	@KeepName
	public String getChoiceFieldOptionString(final String title, int index) {
		FormField f = getField(title);
		if (f != null && f instanceof ChoiceField) {
			List<FormFieldOption> options = ((ChoiceField) f).getOptions();
			if (index >= 0 && index < options.size()) {
				return options.get(index).getString();
			}
		}
		return null;
	}
	
	/**
	 * Selection comes from the document, not from the cached options.
	 */
	@KeepName
	public int[] getChoiceFieldSelection(final String title) {
		FormField f = getField(title);
		if (f != null && f instanceof ChoiceField) {
			return pdf.getSelection((ChoiceField) f);
		}
		return null;
	}

	public int getFieldAnnotationCount(final String title) {
		FormField f = getField(title);
		if (f == null) {
			return 0;
		}
		return pdf.getFieldAnnotationCount(f);
	}
	
	public int getFieldAnnotationCount(final FormField f) {
		return pdf.getFieldAnnotationCount(f);
	}
	
	public Annotation getFieldAnnotation(final FormField f, int contIndex) {
		return pdf.getFieldAnnotation(f, contIndex);
	}
	
	public Annotation getFieldFirstAnnotation(FormField f) {
		List<Annotation> l = getFieldAnnotations(f);
		if (AssignChecker.isAssigned(l)) {
			return l.get(0);
		}
		return null;
	}
	
	/**
	 * contIndex picks the widget; a tip is read only when that widget is a FormFieldWidget, else
	 * null.
	 */
	public String getFieldTip(final String title, int contIndex) {
		FormField f = getField(title);
		if (f == null) {
			return null;
		}
		
		Annotation a = getFieldAnnotation(f, contIndex);
		return a instanceof FormFieldWidget ? pdf.getFieldTip((FormFieldWidget) a) : null;
	}
	
	public boolean isBtnFieldCommandSetImage(PushButtonWidgetAnnotation a) {
		return pdf.isBtnFieldCommandSetImage(a);
	}
	
	/**
	 * Validates tree, title and file in that order, throwing on the first failure, then applies
	 * the image to every push-button widget of the field.
	 */
	public void setBtnFieldImage(final String title, String path) throws PDFException {
		if (acroForm == null) {
			throw new PDFException("AcroForm is null");
		}
		
		FormField f = acroForm.findByTitle(title);
		if (f == null) {
			throw new PDFException("Target Field is invaild");
		}
		
		// Only existence is checked; the absolute path is what reaches the widgets.
		File file = new File(path);
		if (!file.exists()) {
			throw new PDFException("File not exists");
		}
		
		List<Annotation> l = getFieldAnnotations(f);
		boolean done = false;
		
		if (AssignChecker.isAssigned(l)) {
			for (Annotation a : l) {
				if (a instanceof PushButtonWidgetAnnotation) {
					// With notify true, each widget fires its own appearance event and may start
					// its own save.
					setBtnFieldImage((PushButtonWidgetAnnotation) a, file.getAbsolutePath(), true);
					done = true;
				}
			}
		}
		
		// Raised when no widget of the field was a push button, including a field with no widgets.
		if (!done) {
			throw new PDFException("Target Field has no appearence");
		}		
	}
	
	/**
	 * Must run off the main thread; each entry is validated while iterating, so an exception on a
	 * later title leaves images already set on earlier titles but fires no combined event.
	 */
	public void setBtnFieldImage(Map<String, String> map) throws PDFException {
		if (Looper.getMainLooper() == Looper.myLooper()) {
			throw new PDFException("You must do not call this method on UI Thread");
		}
		
		if (acroForm == null) {
			throw new PDFException("AcroForm is null");
		}
		
		List<Annotation> modifieds = new ArrayList<Annotation>();

		Set<String> titles = map.keySet();
		// An empty map is an error here rather than a no-op.
		if (AssignChecker.isEmpty(titles)) {
			throw new PDFException("Empty Request");
		}			

		for (String title : titles) {			
			String path = map.get(title);
			
			FormField f = acroForm.findByTitle(title);
			if (f == null) {
				throw new PDFException("Target Field is invaild : " + title);
			}
			
			File file = new File(path);
			if (!file.exists()) {
				throw new PDFException("File not exists");
			}
			
			List<Annotation> l = getFieldAnnotations(f);
			boolean done = false;
			
			if (AssignChecker.isAssigned(l)) {
				for (Annotation a : l) {
					if (a instanceof PushButtonWidgetAnnotation) {
						// Notify is off so that one combined event and at most one save follow the
						// loop.
						setBtnFieldImage((PushButtonWidgetAnnotation) a, file.getAbsolutePath(), false);
						modifieds.add(a);
						done = true;
					}
				}
			}
			
			if (!done) {
				throw new PDFException("Target Field has no appearence");
			}	
		}
		
		// All modified widgets of all titles travel in a single event.
		if (AssignChecker.isAssigned(modifieds)) {
			AnnotationEvent event = new AnnotationEvent();
			event.currents = modifieds;
			pdf.getAnnotationService().fireAnnotationAppearenceChanged(event);
			
			if (LibConfiguration.SAVE_FORMFIELD_IMMEDIATELY) {
				save();
			}
		}
	}
	
	/**
	 * The path is stored on the annotation before the native call, which receives only the
	 * annotation; both a failed insert and missing image data afterwards throw the same message.
	 */
	public void setBtnFieldImage(PushButtonWidgetAnnotation a, String path, boolean notify) throws PDFException {	
		a.setImageIconPath(path);
		if (!pdf.setBtnFieldImage(a)) {
			throw new PDFException("Insertion Failure");
		}
		
		// Checked after the insert so that a call reported as done but leaving no image still
		// fails.
		if (!pdf.isAnnotationHasImageData(a)) {
			throw new PDFException("Insertion Failure");
		}
		
		// Callers batching several widgets pass false and fire one event themselves.
		if (!notify) {
			return;
		}
		
		// Fire
		AnnotationEvent event = new AnnotationEvent();
		event.current = a;
		pdf.getAnnotationService().fireAnnotationAppearenceChanged(event);
		
		if (LibConfiguration.SAVE_FORMFIELD_IMMEDIATELY) {
			save();
		}
	}
	
	/**
	 * Only the first widget counts, and only when it is a push button whose command sets an image;
	 * in every other case an earlier tag is left as it was.
	 */
	public void registNowWorkingImageField(String title) {
		if (!hasFormFields()) {
			return;
		}
		
		FormField f = acroForm.findByTitle(title);
		if (!(f instanceof PushButtonField)) {
			return;
		}
		
		List<Annotation> l = pdf.getFieldAnnotations(f);
		if (AssignChecker.isEmpty(l)) {
			return;
		}
		if (!(l.get(0) instanceof PushButtonWidgetAnnotation)) {
			return;
		}
		
		PushButtonWidgetAnnotation a = (PushButtonWidgetAnnotation) l.get(0);
		if (!isBtnFieldCommandSetImage(a)) {
			return;
		}
		
		registNowWorkingImageField(a);
	}
	
	/**
	 * Page 3 and reference number 17 give the tag "3#17".
	 */
	public void registNowWorkingImageField(PushButtonWidgetAnnotation a) {
		nowWorkingImageFieldTag = String.valueOf(a.getPage()) + "#" + String.valueOf(a.getRefNo()); 
	}
	
	/**
	 * Returns the tagged push button only when it is on the given page and already looked up by
	 * the annotation service.
	 */
	public PushButtonWidgetAnnotation getClearNowWorkingImageField(int page) {
		String buf = nowWorkingImageFieldTag;
		// Cleared before any check, so the tag is consumed even on a mismatch: tag "3#17" asked
		// for page 4 returns null and leaves no tag.
		nowWorkingImageFieldTag = null;
		if (AssignChecker.isEmpty(buf)) {
			return null;
		}
		
		String[] tk = buf.split("#");
		try {
			int taggedPage = Integer.parseInt(tk[0]);
			int taggedRefNo = Integer.parseInt(tk[1]);
			
			if (taggedPage != page) {
				return null;
			}
			
			// Only annotations already loaded by the annotation service can be found; otherwise
			// null.
			Annotation a = pdf.getAnnotationService().findFromLookuped(taggedPage, taggedRefNo);
			return a != null && a instanceof PushButtonWidgetAnnotation ? (PushButtonWidgetAnnotation) a : null;
		}
		catch (Exception e) {
			LogUtil.e(e);
			return null;
		}
	}
	
	@KeepName
	public boolean isRequired(final String title) {
		if (acroForm == null) {
			return false;
		}
		
		FormField f = acroForm.findByTitle(title);
		if (f == null) {
			return false;
		}
		
		return f.isRequired();
	}
	
	/**
	 * Null when the tree is missing or has no children.
	 */
	public String getValidationXML() {
		if (!hasFormFields()) {
			return null;
		}
		return acroForm.toXML();
	}
	
	@KeepName
	public String getValue(String title) {
		FormField f = getField(title);
		return f != null ? f.getValue() : null;
	}
	
	/**
	 * Rebuilds the "fields" element of the given XFDF for one field only, expecting the document
	 * to have such an element under its root.
	 */
	public void getFormFieldDataToXfdf(XMLManager xfdf, String title) {
		if (!hasFormFields()) {
			return;
		}		
		
		// The old element is swapped for an empty one at the same position, so earlier content is
		// discarded even when the title turns out unknown.
		Element container = xfdf.getFirstElementByTagNameFromRootElement("fields");
		Node n = container.getParentNode();
		Node next = container.getNextSibling();
		n.removeChild(container);
		
		container = xfdf.getDocument().createElement("fields");		
		if (next != null) {
			n.insertBefore(container, next);
		}
		else {
			n.appendChild(container);
		}
		
		FormField f = acroForm.findByTitle(title);
		if (!AssignChecker.isAssigned(f)) {
			return;
		}
		
		// Every dotted segment but the last becomes a nested field element: "a.b.c" yields field a
		// containing field b, and the recursive export adds c under b.
		String[] token = title.split("\\.");
		Element element = container;
		for (int i=0; i<token.length-1; i++) {
			Element e = xfdf.getDocument().createElement("field");
			e.setAttribute("name", token[i]);			
			element.appendChild(e);
			element = e;
		}
		
		exportToXFDF(xfdf, f, element, null, null, false);
	}
	
	public void exportToXFDF(XMLManager xfdf, Class<?>[] excludeType) {
		exportToXFDF(xfdf, excludeType, (int[]) null);
	}
	
	/**
	 * pages must be sorted ascending, because checkPageAccepts searches it with
	 * Arrays.binarySearch.
	 */
	public void exportToXFDF(XMLManager xfdf, Class<?>[] excludeType, int[] pages) {		
		if (!hasFormFields()) {
			return;
		}
		
		// Create Container
		Element container = xfdf.getFirstElementByTagNameFromRootElement("fields");
		// As in getFormFieldDataToXfdf, the old "fields" element is replaced in place by an empty
		// one before the traversal.
		Node n = container.getParentNode();
		Node next = container.getNextSibling();
		n.removeChild(container);
		
		container = xfdf.getDocument().createElement("fields");		
		if (next != null) {
			n.insertBefore(container, next);
		}
		else {
			n.appendChild(container);
		}
		
		// Traversal
		for (FormField f : acroForm.getChildren()) {
			// Each top-level field is exported with the fresh container as parent.
			exportToXFDF(xfdf, f, container, excludeType, pages, false);
		}
	}
	
	/**
	 * Finds or creates the field element for this node's own name, recurses for parents and writes
	 * a value element for leaves; virtual and excluded leaves are rolled back instead.
	 */
	private void exportToXFDF(XMLManager xfdf, FormField f, Element container, Class<?>[] excludeType, int[] pages, boolean exportMode) {
		if (!checkPageAccepts(f, pages)) {
			return;
		}
		
		String name = f.getTitleExceptParents();
		
		// Try Lookup
		Element e = null;
		
		Element[] childs = XMLManager.getChildElements(container);
		if (AssignChecker.isAssigned(childs)) {
			// The loop does not stop at a match, so with duplicates the last matching child is
			// reused.
			for (int i=0; i<childs.length; i++) {
				Element child = childs[i];
				if (child.getTagName().equals("field") && child.getAttribute("name").equals(name)) {
					e = child;
				}
			}
		}
		
		if (e == null) {
			e = xfdf.getDocument().createElement("field");
			e.setAttribute("name", name);
			container.appendChild(e);			
		}
		
		// A parent becomes a nested field element; only when a page filter is given is it removed
		// again if none of its children survived.
		if (f.hasChildren()) {
			for (FormField c : f.getChildren()) {
				exportToXFDF(xfdf, c, e, excludeType, pages, exportMode);
			}
			
			// remove empty container
			if (pages != null && pages.length > 0) {
				if (AssignChecker.isEmpty(XMLManager.getChildElements(e))) {
					container.removeChild(e);
				}
				return;
			}
		}
		else {
			// Fix Element if external item
			// 외부 아이템이거나, 제외해야하는 항목인 경우, 추가했던 태그를 롤백한다
			if (f instanceof VirtualField || AssignChecker.isAssigned(excludeType) && AssignChecker.in(f.getClass(), excludeType)) {
				// The element just created, and any ancestors it leaves empty, are removed.
				exportRollbackFromXFDF(e);
				return;
			}
			
			Element value = xfdf.getDocument().createElement("value");
			value.setTextContent(f.getValueForXFDF());			
			e.appendChild(value);
		}
	}
	
	/**
	 * Climbs from the given element, removing it while it has no child elements, and stops at the
	 * "fields" element or the document root; for fields > a > b with b empty, b goes, then a if
	 * now empty, then the loop stops at fields.
	 */
	private void exportRollbackFromXFDF(Element base) {
		Element rollup = base;
		while (true) {
			Element parent = XMLManager.getParentElement(rollup);
			if (parent == null) {
				break;
			}
			if (rollup.getTagName().equals("fields")) {
				break;
			}				
			if (XMLManager.getChildElements(rollup).length > 0) {
				break;
			}	
			parent.removeChild(rollup);
			rollup = parent;
		}
	}
	
	/**
	 * Accepts every field when no pages are given, and also virtual fields, fields with a negative
	 * index and fields with no widget page.
	 */
	private boolean checkPageAccepts(FormField f, int[] pages) {
		if (!AssignChecker.isAssigned(pages)) {
			return true;
		}
		
		if (f instanceof VirtualField || f.getIndex() < 0) {
			return true;
		}
		
		List<Integer> l = pdf.getFieldAnnotationPages(f);
		if (AssignChecker.isAssigned(l)) {
			// Only the first widget's page is searched: with pages {0, 2} and the first widget on
			// page 1 the field is rejected.
			if (Arrays.binarySearch(pages, l.get(0)) < 0) {
				return false;
			}			
		}		
		
		return true;
	}
	
	public String exportFormDataToXML(PageOverlayBitmapProvider pageOverlayBitmapProvider) {
		return exportFormDataToXML(pageOverlayBitmapProvider, 0, 0);
	}
	
	/** if firstPage or lastPage is zero less than, include all matched field value */
	public String exportFormDataToXML(PageOverlayBitmapProvider pageOverlayBitmapProvider, int firstPage, int lastPage) {
		// Names are encoded while building and decoded on the whole string afterwards; both bounds
		// must be positive to filter, so (0, 5) exports every field. Any failure gives null.
		try {
			StringWriter writer = new StringWriter();
			boolean r = exportFormDataToXML(writer, pageOverlayBitmapProvider, firstPage, lastPage, true);			
			if (!r) {
				return null;
			}
			writer.flush();
			return XMLManager.decodeAllElementsName(writer.toString());
		} catch (Exception e) {
			LogUtil.e(e);
			return null;
		}
	}
	
	/**
	 * Writes with names left unencoded into the kept document and flushes the writer; an exception
	 * gives false.
	 */
	public boolean exportUnidocsFormDataToXML(Writer writer, PageOverlayBitmapProvider pageOverlayBitmapProvider) {
		return exportUnidocsFormDataToXML(writer, pageOverlayBitmapProvider, 0, 0);
	}
	
	public boolean exportUnidocsFormDataToXML(Writer writer, PageOverlayBitmapProvider pageOverlayBitmapProvider, int firstPage, int lastPage) {
		try {
			boolean r = exportFormDataToXML(writer, pageOverlayBitmapProvider, firstPage, lastPage, false);
			writer.flush();
			return r;
		} catch (Exception e) {
			LogUtil.e(e);
			return false;
		}
	}
	
	/**
	 * Same as the kept variant, but builds a throwaway document and drops containers left empty by
	 * the page range.
	 */
	public boolean exportUnidocsFormDataToXMLInstantly(Writer writer, PageOverlayBitmapProvider pageOverlayBitmapProvider, int firstPage, int lastPage) {
		try {
			boolean r = exportFormDataToXMLInstantly(writer, pageOverlayBitmapProvider, firstPage, lastPage, false);
			writer.flush();
			return r;
		} catch (Exception e) {
			LogUtil.e(e);
			return false;
		}
	}
	
	/**
	 * Uses the last top-level field as the document root and writes into xmlData, creating it on
	 * first use, then serialises it with a default identity transformer.
	 */
	private boolean exportFormDataToXML(Writer writer, PageOverlayBitmapProvider pageOverlayBitmapProvider, int firstPage, int lastPage, boolean encodeNames) {
		LibLog.infoFormXML("EXPORT START");
		
		if (!hasFormFields()) {
			LibLog.infoFormXML("EXPORT FAILURE : NO FORM FIELD");
			return false;
		}
		
		try {
			// The last child of the tree is taken as the root field.
			FormField root = (FormField) acroForm.getChildren().get(acroForm.getChildren().size() - 1);
			if (xmlData == null) {
				if (!hasFormFields()) {
					LibLog.infoFormXML("EXPORT FAILURE : NO FORM FIELD");
					return false;
				}
				
				String rootTagName = encodeNames ? XMLManager.encodeElementName(root.getTitleExceptParents()) : root.getTitleExceptParents();
				// A root field named form1 gives the document "<form1></form1>"; encodeNames at
				// creation time fixes how the root tag is spelled for later exports.
				xmlData = new XMLManager("<?xml version=\"1.0\" encoding=\"utf-8\"?><" + rootTagName + "></" + rootTagName + ">", "utf-8");
			}
			
			exportFormDataToXML(root, xmlData.getDocument(), pageOverlayBitmapProvider, firstPage, lastPage, encodeNames, false);
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(xmlData.getDocument()), new StreamResult(writer));
			
			LibLog.infoFormXML("EXPORT DONE");
			
			return true;
		} catch (Exception e) {
			LogUtil.e(e);
			LibLog.infoFormXML("EXPORT FAILURE : " + e);
			return false;
		}
	}
	
	/** Exports into a fresh document instead of the kept import/export data, dropping empty containers */
	private boolean exportFormDataToXMLInstantly(Writer writer, PageOverlayBitmapProvider pageOverlayBitmapProvider, int firstPage, int lastPage, boolean encodeNames) {
		// Nothing is stored in xmlData, so the import state stays as it was; removeEmpty only
		// takes effect when both page bounds are positive.
		if (!hasFormFields()) {
			return false;
		}
		
		try {
			FormField root = (FormField) acroForm.getChildren().get(acroForm.getChildren().size() - 1);
			String rootTagName = encodeNames ? XMLManager.encodeElementName(root.getTitleExceptParents()) : root.getTitleExceptParents();
			XMLManager xml = new XMLManager("<?xml version=\"1.0\" encoding=\"utf-8\"?><" + rootTagName + "></" + rootTagName + ">", "utf-8");
			
			exportFormDataToXML(root, xml.getDocument(), pageOverlayBitmapProvider, firstPage, lastPage, encodeNames, true);
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(xml.getDocument()), new StreamResult(writer));
			
			return true;
		} catch (Exception e) {
			LogUtil.e(e);
			return false;
		}
	}
	
	/**
	 * The root field maps onto the document element itself; only its children are looked up or
	 * created below it.
	 */
	private void exportFormDataToXML(FormField root, Document doc, PageOverlayBitmapProvider pageOverlayBitmapProvider, int firstPage, int lastPage, boolean encodeNames, boolean removeEmpty) throws IOException, PDFException {
		Element parent = doc.getDocumentElement();
		for (FormField f : root.getChildren()) {
			exportFormDataToXML(f, doc, parent, pageOverlayBitmapProvider, firstPage, lastPage, encodeNames, removeEmpty);
		}
	}
	
	/**
	 * Maps a field to a child element named by its own title with bracketed indices removed; an
	 * indexed name picks the n-th element of that tag under the parent, and a new element is
	 * appended at the end when no such element exists.
	 */
	private void exportFormDataToXML(FormField f, Document doc, Element parent, PageOverlayBitmapProvider pageOverlayBitmapProvider, int firstPage, int lastPage, boolean encodeNames, boolean removeEmpty) throws IOException, PDFException {
		// skip fields whose first widget lies outside the page range
		if (firstPage > 0 && lastPage > 0 && !(f instanceof VirtualField) && f.getIndex() >= 0) {
			List<Integer> pages = pdf.getFieldAnnotationPages(f);
			if (AssignChecker.isAssigned(pages)) {
				int page = pages.get(0);
				if (page < firstPage || page > lastPage) {
					return;
				}
			}
		}
		
		String name = f.getTitleExceptParents();
		// Removes every bracketed digit group, so "row[1]" becomes "row"; notIndexed is true only
		// when nothing was removed.
		String tagName = name.replaceAll("\\[[0-9]+\\]", "");
		boolean notIndexed = name.equals(tagName);
		if (encodeNames) {
			tagName = XMLManager.encodeElementName(tagName);
		}
		
		// Try Lookup
		Element e = null;
		// The first element with the tag is reused, so repeated exports overwrite the same element
		// rather than adding new ones.
		if (notIndexed) {
			Element[] childs = XMLManager.getChildElementsByTagName(parent, tagName);
			if (AssignChecker.isAssigned(childs)) {
				e = childs[0];
			}
		}
		else {
			// Keeps the text between the last '[' and the following ']': "row[1]" gives 1, so the
			// second row element is taken.
			int index = Integer.parseInt(name.replaceAll("^.*\\[", "").replaceAll("\\].*$", ""));
			Element[] childs = XMLManager.getChildElementsByTagName(parent, tagName);
			if (AssignChecker.isAssigned(childs) && childs.length > index) {
				e = childs[index];
			}
		}
		
		if (e == null) {
			e = doc.createElement(tagName);
			parent.appendChild(e);
		}
		
		List<FormField> children = f.getChildren();
		// Any child fields make this a container whose own text is left untouched.
		if (AssignChecker.isAssigned(children)) {
			for (FormField c : children) {
				exportFormDataToXML(c, doc, e, pageOverlayBitmapProvider, firstPage, lastPage, encodeNames, removeEmpty);
			}
			
			// remove empty container
			if (removeEmpty && firstPage > 0 && lastPage > 0) {
				if (AssignChecker.isEmpty(XMLManager.getChildElements(e))) {
					parent.removeChild(e);
				}
				return;
			}
		}
		else {
			// A pen field is exported as an image cut from the overlay bitmap of its first
			// widget's page; without a provider, widgets or overlay it gets empty text.
			if (f instanceof PenField) {
				if (pageOverlayBitmapProvider == null) {
					e.setTextContent("");
					return;
				}
				
				List<Annotation> l = getFieldAnnotations(f);
				if (AssignChecker.isEmpty(l)) {
					e.setTextContent("");
					return;
				}
				
				Annotation a = l.get(0);
				Bitmap overlay = pageOverlayBitmapProvider.getOverlayBitmap(a.getPage());
				if (overlay == null) {
					e.setTextContent("");
					return;
				}
				
				// union of all widgets of the field on the same page
				RectF area = a.area(1.0F);
				for (int i = 1; i < l.size(); i++) {
					Annotation other = l.get(i);
					if (other.getPage() == a.getPage()) {
						area.union(other.area(1.0F));
					}
				}
				
				// Maps the page-space rectangle, with the page measured at 100 percent zoom, into
				// the overlay's pixel space.
				RectF bitmapArea = DrawUtil.calcurateRectForOutboundsTransform(area,
						new PointF(pdf.getPageWidth100(), pdf.getPageHeight100()),
						new PointF(overlay.getWidth(), overlay.getHeight()));
				// Coordinates are truncated to ints; Bitmap.createBitmap throws when the rectangle
				// leaves the overlay or has zero size, and that aborts the whole export.
				Bitmap crop = Bitmap.createBitmap(overlay, (int) bitmapArea.left, (int) bitmapArea.top, (int) bitmapArea.width(), (int) bitmapArea.height(), null, false);
				
				// With a positive size limit the crop goes out as JPEG within the limit; otherwise
				// as Base64 PNG.
				if (LibConfiguration.PEN_MAX_CONTENTS_LENGTH_BYTE > 0L) {
					// flatten onto a white background and compress as JPEG within the size limit
					Bitmap flat = Bitmap.createBitmap((int) bitmapArea.width(), (int) bitmapArea.height(), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(flat);
					canvas.save();
					Paint background = new Paint();
					background.setColor(0xFFFFFFFF);
					background.setStyle(Paint.Style.FILL);
					canvas.drawRect(0.0F, 0.0F, bitmapArea.width(), bitmapArea.height(), background);
					Paint paint = new Paint();
					paint.setAntiAlias(true);
					canvas.drawBitmap(crop, 0.0F, 0.0F, paint);
					canvas.restore();
					// The crop is freed once copied; reassigning crop to flat lets the recycle
					// after the branch free the flattened bitmap.
					crop.recycle();
					
					// The last argument is the area width times 300/72: a width of 144 gives 600.
					String data = BitmapUtil.getCompressImageDataToBase64JPG(flat, LibConfiguration.PEN_MAX_CONTENTS_LENGTH_BYTE, area.width() * 300.0F / 72.0F);
					if (LibConfiguration.USE_EXPORT_CDATA_IMAGE) {
						e.appendChild(doc.createCDATASection(data));
					}
					else {
						e.setTextContent(data);
					}
					// Reassigned so the single recycle below covers whichever bitmap is still
					// alive.
					crop = flat;
				}
				else if (LibConfiguration.USE_EXPORT_CDATA_IMAGE) {
					e.appendChild(doc.createCDATASection(BitmapUtil.compressToBase64PNG(crop, 100)));
				}
				else {
					e.setTextContent(BitmapUtil.compressToBase64PNG(crop, 100));
				}
				
				crop.recycle();
				return;
			}
			
			// When enabled, a push button whose first widget sets an image is exported as its
			// Base64 image; each failed step falls back to the field's plain XML value.
			if (LibConfiguration.FORMDATA_XML_INCLUDE_IMAGE_BUTTON_FIELD_DATA && f instanceof PushButtonField) {
				List<Annotation> l = getFieldAnnotations(f);
				if (AssignChecker.isEmpty(l)) {
					e.setTextContent(f.getValueForXML());
					return;
				}
				
				Annotation a = l.get(0);
				if (!(a instanceof PushButtonWidgetAnnotation)) {
					e.setTextContent(f.getValueForXML());
					return;
				}
				
				PushButtonWidgetAnnotation pa = (PushButtonWidgetAnnotation) a;
				if (!isBtnFieldCommandSetImage(pa)) {
					e.setTextContent(f.getValueForXML());
					return;
				}
				
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				// NO_WRAP keeps the Base64 text on one line.
				OutputStream out = new Base64OutputStream(bout, Base64.NO_WRAP);
				if (!pdf.getAnnotationImageData(pa, out)) {
					e.setTextContent(f.getValueForXML());
					return;
				}
				// Closing writes the final Base64 bytes, so bout is read only after this.
				out.close();
				
				if (LibConfiguration.USE_EXPORT_CDATA_IMAGE) {
					e.appendChild(doc.createCDATASection(bout.toString("UTF-8")));
					return;
				}
				e.setTextContent(bout.toString("UTF-8"));
				return;
			}
			
			// Plain fields get their XML value as text content.
			String value = f.getValueForXML();
			e.setTextContent(value);
			
			// With a regex set, the text read back must equal the value and match the pattern;
			// either failure throws and aborts the whole export, which the callers turn into false
			// or null.
			String regex = f.getExportValidationRegex();
			if (regex != null) {
				String text = XMLManager.getTextValue(e);
				if (!text.equals(value)) {
					throw new PDFException("Not valid field text : " + text + " - for " + value);
				}
				if (!RegexUtil.testEquals(text, regex)) {
					throw new PDFException("Not valid field text : " + text + " - for pattern " + regex);
				}
			}
		}
	}
	
	/* ************* IMPORT METHOD ************ */
	
	public boolean importFormDataFromXML(final String xml, final String encoding) {
		return importFormDataFromXML(xml, encoding, false);
	}
	
	/** 가상 FormField 가 삽입된 후 인식하지 못하는 필드에 대한 임포트를 지원 */
	public boolean importFormDataFromXML(final String xml, final String encoding, boolean needVirtual) {
		// Imports only into an existing tree; needVirtual lets unknown names become VirtualFields
		// instead of being skipped.
		if (!hasFormFields()) {
			return false;
		}
				
		List<Annotation> modifieds = null;
		
		boolean succ = false;
		
		// A fresh lock object is registered with the document for the duration of the import and
		// unregistered in finally, even on an exception.
		Object lock = new Object();
		pdf.registerHighPriorityWorkingThanRender(lock);
		
		try {
			// Element names are encoded before parsing and decoded again while matching titles;
			// the parsed document replaces xmlData even when the root does not match.
			xmlData = new XMLManager(XMLManager.encodeAllElementsName(xml), encoding);
			Element parent = xmlData.getDocumentElement();
			
			// The root tag is compared with the full title of the first top-level field; a
			// mismatch returns false with no values changed.
			String rootTag = ((FormField) acroForm.getChildren().get(0)).getTitle();
			if (rootTag.equals(XMLManager.decodeElementName(parent.getTagName()))) {
				modifieds = importFormDataFromXML(parent, acroForm, needVirtual, true);
				succ = true;
			}				
		}
		catch (Exception e) {
			LogUtil.e(e);
		}
		finally {
			pdf.unregisterHighPriorityWorkingThanRender(lock);
		}
		
		// Notification runs after the lock is released and only when the root matched without an
		// exception.
		if (succ) {
			notifyImportFormData(modifieds);
		}		
		
		return succ;
	}
	
	/**
	 * Each stream is parsed in turn into xmlData, so the last one stays kept; streams whose root
	 * tag differs, compared without decoding, are skipped. Three streams with the second
	 * mismatched import the first and third.
	 */
	public boolean importUnidocsFormDataFromXML(InputStream[] ins, boolean needVirtual) {
		if (!hasFormFields()) {
			return false;
		}
		
		if (AssignChecker.isEmpty(ins)) {
			return false;
		}
		
		List<Annotation> modifieds = new ArrayList<Annotation>();
		
		boolean isDone = false;
		boolean reqDone = false;
		
		Object lock = new Object();
		pdf.registerHighPriorityWorkingThanRender(lock);
		
		try {		
			for (int i=0; i<ins.length; i++) {
				InputStream in = ins[i];
				xmlData = new XMLManager(in);
				Element parent = xmlData.getDocumentElement();
				
				String rootTag = ((FormField) acroForm.getChildren().get(0)).getTitle();
				if (!rootTag.equals(parent.getTagName())) {									
					continue;
				}
				
				LogUtil.d("## IMPORT REQ STREAM " + i);
				
				List<Annotation> l = importFormDataFromXML(parent, acroForm, needVirtual, false);
				if (AssignChecker.isAssigned(l)) {
					modifieds.addAll(l);
				}
				
				LogUtil.d("## IMPORT REQ STREAM " + i + " DONE");
				
				reqDone = true;
			}
			
			// True once the loop finishes without an exception, even if no stream matched.
			isDone = true;
		}
		catch (Exception e) {
			LogUtil.e(e);
		}
		finally {
			pdf.unregisterHighPriorityWorkingThanRender(lock);
		}
		
		// Set after the first imported stream, so changes from streams before an exception are
		// still announced.
		if (reqDone) {
			notifyImportFormData(modifieds);
		}		
		
		return isDone;
	}
	
	/**
	 * Imports every child of the XFDF "fields" element and clears the annotation cache once if
	 * there was any; values are pushed with notify off, so no listener event is fired.
	 */
	public void importFromXFDF(XMLManager xfdf) {
		if (!hasFormFields()) {
			return;
		}
		
		boolean isDone = false;
		
		Element parent = xfdf.getFirstElementByTagNameFromRootElement("fields");
		if (parent != null) {	
			Element[] items = XMLManager.getChildElements(parent);
			if (AssignChecker.isAssigned(items)) {
				int len = items.length;
				for (int i = 0; i < len; i++) {
					importFromXFDF(items[i], acroForm);
					isDone = true;
				}
			}
		}
		
		if (isDone) {
			pdf.getAnnotationService().clearCachedAnnotations(true);
		}
		
	}
	
	/**
	 * Builds the full title from the parent's title plus the element's name attribute: parent "a"
	 * and name "b" give "a.b"; top-level elements use the name alone. Unknown names are skipped
	 * with their subtree.
	 */
	private void importFromXFDF(Element dataElement, FormField parentf) {
		StringBuilder fieldTitle = new StringBuilder();
		fieldTitle.append(parentf == acroForm ? "" : parentf.getTitle() + ".");
		fieldTitle.append(dataElement.getAttribute("name"));
		
		FormField f = parentf.findByTitle(fieldTitle.toString());
		if (f == null) {
			return;
		}
		
		Element[] childs = XMLManager.getChildElementsByTagName(dataElement, "field");
		if (AssignChecker.isAssigned(childs)) {
			for (int i=0; i<childs.length; i++) {
				importFromXFDF(childs[i], f);
			}
		}
		else {
			// when value node is null, try get value-richtext node for Adobe Acrobat Compatible
			Element val = XMLManager.getFirstChildElementByTagName(dataElement, "value");
			// A missing value, or one with empty text, becomes the empty string.
			String value = XMLManager.getTextValue(val != null ? val : XMLManager.getFirstChildElementByTagName(dataElement, "value-richtext"));
			value = !AssignChecker.isEmpty(value) ? value : "";
			// The model value is set first, and for real fields it is then pushed to the document
			// as well.
			f.setValue(value);
			if (!(f instanceof VirtualField)) {
				setValue(f, value, false);
			}
		}
	}
	
	/**
	 * Depending on configuration, either redraws the modified widgets or drops the annotation
	 * cache so they are rebuilt.
	 */
	private void notifyImportFormData(List<Annotation> modifieds) {		
		if (LibConfiguration.ADVANCED_FORMDATA_IMPORT_NOTIFY) {
			AnnotationEvent event = new AnnotationEvent();
			event.currents = modifieds;
			pdf.getAnnotationService().fireAnnotationAppearenceChanged(event);			
		}
		else {
			pdf.getAnnotationService().clearCachedAnnotations(true);
		}
	}
	
	/** 외부 필드에 대한 임포트를 지원 */
	private List<Annotation> importFormDataFromXML(Element e, FormField parent, boolean needVirtual, boolean decodeNames) throws UnsupportedEncodingException {
		LogUtil.d("## IMPORT FIELD : " + e.getTagName());
		
		String tagName = e.getTagName();
		
		// Prefixes the parent's full title except at the tree root; parent form1, tag row and
		// sibling index 1 give "form1.row[1]".
		String fieldTitle = (new StringBuilder()).append(parent == acroForm ? "" : parent.getTitle() + ".").append(decodeNames ? XMLManager.decodeElementName(tagName) : tagName).toString();
		int fieldIndex = XMLManager.getIndexInSameNameSiblings(e);
		if (fieldIndex >= 0) {
			fieldTitle += "[" + fieldIndex + "]";
		}
		
		// An unknown title ends this branch with null unless needVirtual is set; then a
		// VirtualField is attached so its descendants resolve beneath it.
		FormField f = parent.findByTitle(fieldTitle);
		if (f == null) {
			if (!needVirtual) {
				return null;
			}
			
			f = new VirtualField(pdf, fieldTitle);
			parent.addChild(f);
		}	
		
		// Widgets changed anywhere in this subtree are gathered and passed up to the caller for
		// one notification.
		List<Annotation> modifieds = new ArrayList<Annotation>();
		Element[] items = XMLManager.getChildElements(e);
		
		if (AssignChecker.isAssigned(items)) {
			for (int i=0; i<items.length; i++) {
				List<Annotation> l = importFormDataFromXML(items[i], f, needVirtual, decodeNames);
				if (AssignChecker.isAssigned(l)) {
					modifieds.addAll(l);
				}					
			}
		}
		else {
 			// A leaf element with no or empty text clears the field.
 			String value = XMLManager.getTextValue(e);
			f.setValue(!AssignChecker.isEmpty(value) ? value : "");
			if (!(f instanceof VirtualField)) {
				// Virtual fields keep only the model value; real fields push it to the document
				// without a listener event.
				List<Annotation> l = setValue(f, f.getValue(), false);
				if (AssignChecker.isAssigned(l)) {
					modifieds.addAll(l);
				}					
			}
		}
		
		return modifieds;
	}
	
	/* ******************************************** */
	
	public void update(TextWidgetAnnotation a) {
		FormField f = a.getField();
		// Captured before the native update so a change can be detected; the value event and
		// calculation need a change and a listener, while the appearance event and save run in any
		// case.
		String curvalue = f.getNullSafeValue();
		
		AnnotationEvent event = new AnnotationEvent();
		event.currents = pdf.updateTextField(a);
		
		if (listeners != null && !f.getNullSafeValue().equals(curvalue)) {
			FormEvent e = new FormEvent();
			e.current = f;
			fireFieldValueUpdated(e);
			
			if (LibConfiguration.USE_JAVASCRIPT) {
				threatCalculate(f);
			}	
		}
		
		if (AssignChecker.isAssigned(event.currents)) {
			pdf.getAnnotationService().fireAnnotationAppearenceChanged(event);
		}
		
		if (LibConfiguration.SAVE_FORMFIELD_IMMEDIATELY) {
			save();
		}
	}
	
	/**
	 * Lists the options' display strings in a dialog; a pick maps by position to the option value,
	 * and picking the current value does nothing. No dialog appears when there are no options.
	 */
	public void choice(final ComboWidgetAnnotation a, Context context) {
		final ComboField f = (ComboField) a.getField();
		final List<FormFieldOption> options = f.getOptions();
		
		if (AssignChecker.isEmpty(options)) {
			return;
		}
		
		// create label array
		final int len = options.size();
		final String[] labels = new String[len];
		for (int i=0; i<len; i++) {
			labels[i] = options.get(i).getString();
		}
		
		// bind
		(new AlertDialog.Builder(context))
			.setItems(labels, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					String value = options.get(which).getValue();
					if (!value.equals(f.getValue())) {
						update(f, which, value);
					}					
				}
			}).show();
	}
	
	/**
	 * The value comes from the option at index; an index outside the list throws.
	 */
	public void update(final ComboField f, int index) {
		update(f, index, f.getOptions().get(index).getValue());
	}
	
	/**
	 * Unlike the text path, the value event fires whenever a listener exists, changed or not.
	 */
	public void update(final ComboField f, int index, final String value) {
		AnnotationEvent event = new AnnotationEvent();
		event.currents = pdf.updateChoiceField(f, index, value);	
		
		if (listeners != null) {
			FormEvent e = new FormEvent();
			e.current = f;
			fireFieldValueUpdated(e);
			
			if (LibConfiguration.USE_JAVASCRIPT) {
				threatCalculate(f);
			}	
		}
		
		if (AssignChecker.isAssigned(event.currents)) {
			pdf.getAnnotationService().fireAnnotationAppearenceChanged(event);
		}
		
		if (LibConfiguration.SAVE_FORMFIELD_IMMEDIATELY) {
			save();
		}
	}
	
	/* ********* ACTION LAUNCHER ********* */
	
	public void handleActionSubmit(Annotation a) {
		FormField af = getAcroForm();
		if (af == null) {
			return;
		}
		
		// With the exclude flag, the event gets every field not named by the action; without it,
		// only named fields that exist. Targets a and b with exclude over fields a, b, c give just
		// c.
		boolean excludeFlag = pdf.isAnnotationSubmitFormFlagsExclude(a);
		String[] children = pdf.getAnnotationActionTargetNames(a);

		FormEvent e = new FormEvent();			
		e.uri = pdf.getAnnotationActionDestURI(a);
		e.currents = new ArrayList<FormField>();
		e.caller = a;
		
		if (excludeFlag) {
			List<FormField> l = af.getList(true);
			if (AssignChecker.isAssigned(l)) {
				for (FormField fa : l) {
					if (!AssignChecker.inSilently(fa.getTitle(), children, true)) {
						e.currents.add(fa);
					}
				}
			}			
		}
		else {
			if (AssignChecker.isAssigned(children)) {
				for (int i=0; i<children.length; i++) {
					FormField fa = af.findByTitle(children[i]);
					if (fa != null) {
						e.currents.add(fa);
					}
				}
			}
		}
		
		fireActionFormSubmit(e);
	}
	
	/**
	 * Clears the targeted fields without per-field value events; the reset event carries the
	 * fields that were cleared.
	 */
	public void handleActionReset(Annotation a) {
		if (getAcroForm() == null) {
			return;
		}
		
		boolean excludeFlag = pdf.isAnnotationResetFormFlagsExclude(a);
		String[] children = pdf.getAnnotationActionTargetNames(a);
		
		FormEvent e = new FormEvent();	
		e.caller = a;
		e.currents = excludeFlag ? clearFormFieldValuesExcept(children, false) : clearFormFieldValues(children, false);
		
		fireActionFormReset(e);
	}
	
	/* ************************************ */
	
	public boolean hasFormFields() {
		// False both before lookup and for a tree with no top-level fields.
		return acroForm != null && acroForm.hasChildren();
	}
	
	/* ********* VALUE SETTERS ********* */
	
	@KeepName
    public void setValue(String title, String value) {
		// Pushes with a value event; the appearance event is fired only while the document is
		// open.
		FormField f = getField(title);
		if (f == null) {
			return;
		}			
		
		List<Annotation> l = setValue(f, value, true);
		if (pdf.isOpened() && AssignChecker.isAssigned(l)) {
			AnnotationEvent event = new AnnotationEvent();
			event.currents = l;
			pdf.getAnnotationService().fireAnnotationAppearenceChanged(event);
		}
	}
	
	/**
	 * Unknown titles are skipped; all changed widgets go out in one appearance event, and the
	 * found fields are returned, or null when none matched.
	 */
	public List<FormField> setValue(Map<String, String> list, boolean notifyInstantly) {
		if (acroForm == null) {
			return null;
		}
		
		List<Annotation> ls = new ArrayList<Annotation>();
		List<FormField> fields = new ArrayList<FormField>();
		
		FormField f;
		for (String fieldTitle : list.keySet()) {
			f = acroForm.findByTitle(fieldTitle);
			if (f == null) {
				continue;
			}

			fields.add(f);
			
			List<Annotation> l = setValue(f, list.get(fieldTitle), notifyInstantly);
			if (AssignChecker.isAssigned(l)) {
				ls.addAll(l);
			}
		}
		
		if (pdf.isOpened() && AssignChecker.isAssigned(ls)) {
			AnnotationEvent event = new AnnotationEvent();
			event.currents = ls;
			pdf.getAnnotationService().fireAnnotationAppearenceChanged(event);
		}
		
		return AssignChecker.isAssigned(fields) ? fields : null;
	}
	
	/**
	 * Null becomes the empty string; the field type picks the native update, and any other type
	 * changes nothing and returns null. No calculation or save happens here.
	 */
	public List<Annotation> setValue(FormField f, String value, boolean notify) {
		if (value == null) {
			value = "";
		}
		
		String curvalue = f.getNullSafeValue();
		
		List<Annotation> l = null;
		
		if (f instanceof TextField) {
			l = pdf.updateTextField((TextField) f, value);
		}
		else if (f instanceof ButtonField) {
			l = pdf.updateButtonField((ButtonField) f, value);
		}
		else if (f instanceof ChoiceField) {
			l = pdf.updateChoiceField((ChoiceField) f, value);
		}
		
		// The value event fires only when notify is set, a listener exists and the value really
		// changed.
		if (notify && listeners != null && !f.getNullSafeValue().equals(curvalue)) {
			FormEvent e = new FormEvent();
			e.current = f;
			fireFieldValueUpdated(e);			
		}
		
		return l;
	}
	
	/**
	 * A field is cleared when any of its widgets lies in the inclusive page range: range 2 to 3
	 * with widgets on pages 1 and 3 includes it.
	 */
	public List<FormField> clearFormFieldValues(int firstPageIndex, int lastPageIndex) {
		if (acroForm == null) {
			return null;
		}
		
		List<String> list = new ArrayList<String>();
		
		List<FormField> l = acroForm.getList(true);		
		for (FormField f : l) {
			List<Annotation> l2 = getFieldAnnotations(f);
			for (Annotation a : l2) {
				if (a.getPage() >= firstPageIndex && a.getPage() <= lastPageIndex) {
					list.add(f.getTitle());
					break;
				}
			}
		}
		
		List<FormField> r = clearFormFieldValues(list.toArray(new String[0]), true);
		
		if (LibConfiguration.SAVE_FORMFIELD_IMMEDIATELY) {
			save();
		}
		
		return r;
	}
	
	/**
	 * Clears every field of the flat list with value events, then saves once when immediate saving
	 * is configured.
	 */
	public List<FormField> clearFormFieldValues() {
		if (acroForm == null) {
			return null;
		}
		
		List<String> list = new ArrayList<String>();
		
		List<FormField> l = acroForm.getList(true);		
		for (FormField f : l) {
			list.add(f.getTitle());
		}
		
		List<FormField> r = clearFormFieldValues(list.toArray(new String[0]), true);
		
		if (LibConfiguration.SAVE_FORMFIELD_IMMEDIATELY) {
			save();
		}
		
		return r;
	}
	
	/**
	 * Clears every field whose title is not in excepts.
	 */
	public List<FormField> clearFormFieldValuesExcept(String[] excepts, boolean notifyInstantly) {
		if (acroForm == null) {
			return null;
		}
		
		List<String> list = new ArrayList<String>();
		
		List<FormField> l = acroForm.getList(true);		
		for (FormField f : l) {
			if (!AssignChecker.inSilently(f.getTitle(), excepts, true)) {
				list.add(f.getTitle());
			}
		}
		
		return clearFormFieldValues(list.toArray(new String[0]), notifyInstantly);
	}
	
	/**
	 * Titles become keys mapped to the empty string, so duplicate titles are cleared once.
	 */
	public List<FormField> clearFormFieldValues(String[] list, boolean notifyInstantly) {
		if (acroForm == null) {
			return null;
		}
		
		Map<String, String> m = new HashMap<String, String>();
		for (String t : list) {
			m.put(t, "");
		}
		
		return setValue(m, notifyInstantly);
	}
	
	@KeepName
	public boolean isReadOnly(final String title) {
		if (acroForm == null) {
			return false;
		}

		FormField field = acroForm.findByTitle(title);
		if (field == null) {
			return false;
		}
		
		return field.isReadOnly();
	}
	
	@KeepName
	public void setReadOnly(final String title, boolean readOnly) {
		setReadOnly(new String[] { title }, readOnly);
	}
	
	/**
	 * Any current annotation selection is dropped first; redraw is requested only when read-only
	 * fields are configured not to be highlighted.
	 */
	public void setReadOnly(final String[] list, boolean readOnly) {
		if (acroForm == null) {
			return;
		}
		
		if (pdf.getAnnotationService().isSelected()) {
			pdf.getAnnotationService().deselect();
		}
		
		List<Annotation> modifieds = new ArrayList<Annotation>();
		
		FormField field;
		for (String title : list) {
			field = acroForm.findByTitle(title);
			if (field == null) {
				continue;
			}
			List<Annotation> l = pdf.updateFieldFlagReadOnly(field, readOnly);
			if (l != null) {
				modifieds.addAll(l);
			}			
		}
		
		if (LibConfiguration.DONT_HIGHLIGHT_READ_ONLY_FIELD && AssignChecker.isAssigned(modifieds)) {
			AnnotationEvent event = new AnnotationEvent();
			event.currents = modifieds;
			pdf.getAnnotationService().firePredrawnAnnotationBitmapInvalidated(event);
		}
	}
	
	
	@KeepName
	public void setRequired(final String title, boolean required) {
		setRequired(new String[] { title }, required);
	}
	
	/**
	 * Unknown titles are skipped; the predrawn bitmaps of every changed widget are invalidated.
	 */
	public void setRequired(final String[] list, boolean required) {
		if (acroForm == null) {
			return;
		}
		
		List<Annotation> modifieds = new ArrayList<Annotation>();
		
		FormField field;
		for (String title : list) {
			field = acroForm.findByTitle(title);
			if (field == null) {
				continue;
			}
			List<Annotation> l = pdf.updateFieldFlagRequired(field, required);
			if (l != null) {
				modifieds.addAll(l);
			}			
		}
		
		if (AssignChecker.isAssigned(modifieds)) {
			AnnotationEvent event = new AnnotationEvent();
			event.currents = modifieds;
			pdf.getAnnotationService().firePredrawnAnnotationBitmapInvalidated(event);
		}
	}
	
	/**
	 * Judged by the first widget only; a field with no widgets counts as hidden.
	 */
	public boolean isHidden(final String title) {
		if (acroForm == null) {
			return false;
		}		

		FormField f = acroForm.findByTitle(title);
		
		List<Annotation> list = pdf.getFieldAnnotations(f);
		if (list.isEmpty()) {
			return true;
		}
		
		return !list.get(0).isVisible();	
	}
	
	/**
	 * Drops the current selection first, then invalidates the bitmaps of every changed widget.
	 */
	@KeepName
	public void setHidden(final String[] list, boolean hide) {
		if (acroForm == null) {
			return;
		}
		
		if (pdf.getAnnotationService().isSelected()) {
			pdf.getAnnotationService().deselect();
		}
		
		List<Annotation> modifieds = new ArrayList<Annotation>();
		
		FormField field;
		for (String title : list) {
			field = acroForm.findByTitle(title);
			if (field == null) {
				continue;
			}
			List<Annotation> l = pdf.updateFieldFlagHidden(field, hide, false);
			if (l != null) {
				modifieds.addAll(l);
			}			
		}
		
		if (AssignChecker.isAssigned(modifieds)) {
			AnnotationEvent event = new AnnotationEvent();
			event.currents = modifieds;
			pdf.getAnnotationService().firePredrawnAnnotationBitmapInvalidated(event);
		}
	}
	
	/**
	 * Matches by full title, or by the last title segment when acceptsAsValue is set: "a.b"
	 * matches the list ["b"] only in that case. The colour is set on the annotation objects, with
	 * no native call.
	 */
	public void setHighlightArgb(final String[] list, int argb, boolean acceptsAsValue) {
		if (acroForm == null) {
			return;
		}
		
		List<Annotation> modifieds = new ArrayList<Annotation>();
		List<FormField> l2 = acroForm.getList(true);
		
		if (AssignChecker.isAssigned(l2)) {
			for (FormField f : l2) {
				if (AssignChecker.inSilently(acceptsAsValue ? f.getTitleExceptParents() : f.getTitle(), list, true)) {
					List<Annotation> l = getFieldAnnotations(f);
					if (AssignChecker.isAssigned(l)) {
						for (Annotation a : l) {
							a.setHighlightColor(argb);
						}
						modifieds.addAll(l);
					}					
				}
			}
		}		
		
		if (AssignChecker.isAssigned(modifieds)) {
			AnnotationEvent event = new AnnotationEvent();
			event.currents = modifieds;
			pdf.getAnnotationService().firePredrawnAnnotationBitmapInvalidated(event);
		}
	}
	
	/**
	 * Forces full opacity before delegating.
	 */
	public void setHighlightRgb(final String[] list, int rgb, boolean acceptsAsValue) {
		setHighlightArgb(list, DrawUtil.applyAlpha(rgb, 255), acceptsAsValue);
	}
	
	/**
	 * Only text fields can be switched; other titles are skipped.
	 */
	public void setPassword(final String[] list, boolean password) {
		if (acroForm == null) {
			return;
		}		
		
		List<Annotation> modifieds = new ArrayList<Annotation>();
		
		FormField field;
		for (String title : list) {
			field = acroForm.findByTitle(title);
			if (field == null || !(field instanceof TextField)) {
				continue;
			}
			List<Annotation> l = pdf.updateFieldFlagPassword((TextField) field, password);
			if (l != null) {
				modifieds.addAll(l);
			}
		}
		
		if (AssignChecker.isAssigned(modifieds)) {
			AnnotationEvent event = new AnnotationEvent();
			event.currents = modifieds;
			pdf.getAnnotationService().firePredrawnAnnotationBitmapInvalidated(event);
		}
	}
	
	/**
	 * Stored on the field object only; nothing is written to the document.
	 */
	@Deprecated
	public void setLegacyDefaultValue(String title, String value) {
		if (acroForm == null) {
			return;
		}
		
		FormField f = acroForm.findByTitle(title);
		if (f == null) {
			return;
		}
		
		f.setLegacyDefaultValue(value);
	}
	
	@Deprecated
	public String getLegacyDefaultValue(String title) {
		if (acroForm == null) {
			return null;
		}
		
		FormField f = acroForm.findByTitle(title);
		return f != null ? f.getLegacyDefaultValue() : null;
	}
	
	/**
	 * The pattern is checked when a leaf value is written during the XML export.
	 */
	public void setExportValidationRegex(String[] list, String rexf) {
		if (acroForm == null) {
			return;
		}
		
		for (String title : list) {
			FormField f = acroForm.findByTitle(title);
			if (f != null) {
				f.setExportValidationRegex(rexf);
			}		
		}
	}
	
	/**
	 * Sends one calculate event per configured order entry, each naming the changed field; entries
	 * are skipped while no JavaScript service is available.
	 */
	public void threatCalculate(FormField field) {
		if (!LibConfiguration.USE_JAVASCRIPT) {
			return;
		}
		
		List<KeyValuePair<String, String>> orders = getCalcurationOrder();
		if (AssignChecker.isAssigned(orders)) {
			for (int i=0; i<orders.size(); i++) {
				KeyValuePair<String, String> order = orders.get(i);
				
				JavaScriptService jss = ReaderAppContext.getInstance().getJavaScriptService();
				if (jss != null) {
					jss.dispatchEventCalculate(field.getTitle(), order.getKey(), order.getValue());
				}
			}
		}
	}
	
	public FormField findFieldByFieldIndex(int fieldIndex) {
		return acroForm.findByFieldIndex(fieldIndex);
	}
	
	/* ************* VALUE TOGGLE ************* */
	
	@KeepName
	public boolean getButtonFieldState(String title, int contIndex) {
		FormField f = getField(title);
		if (f == null) {
			return false;
		}
		
		Annotation a = getFieldAnnotation(f, contIndex);
		// Only state 1 counts as checked; any other state, a missing widget or a non-button widget
		// gives false.
		return a != null && a instanceof ButtonWidgetAnnotation && ((ButtonWidgetAnnotation) a).getState() == 1;
	}
	
	public String getExportValue(String title, int contIndex) {
		FormField f = getField(title);
		if (f == null) {
			return null;
		}
		
		Annotation a = getFieldAnnotation(f, contIndex);
		return a != null && a instanceof ButtonWidgetAnnotation ? ((ButtonWidgetAnnotation) a).getExportValue() : null;
	}
	
	/**
	 * Saves only for non-push buttons, since pushing a button does not count as a data change
	 * here.
	 */
	private void updateButtonFieldState(ButtonWidgetAnnotation a, boolean checked) {
		FormField f = a.getField();
		String curvalue = f.getNullSafeValue();
		
		AnnotationEvent event = new AnnotationEvent();		
		event.currents = pdf.updateButtonFieldState(a, checked);
		
		if (listeners != null && !f.getNullSafeValue().equals(curvalue)) {
			FormEvent e = new FormEvent();
			e.current = f;
			fireFieldValueUpdated(e);
			
			if (LibConfiguration.USE_JAVASCRIPT) {
				threatCalculate(f);
			}	
		}
		
		if (AssignChecker.isAssigned(event.currents)) {
			pdf.getAnnotationService().fireAnnotationAppearenceChanged(event);
		}
		
		if (LibConfiguration.SAVE_FORMFIELD_IMMEDIATELY && !(a instanceof PushButtonWidgetAnnotation)) {
			save();
		}	
	}
		
	/**
	 * The optional pre-affect runs with the state read before the native update; no save follows
	 * for push buttons.
	 */
	public void push(ButtonWidgetAnnotation a) {		
		FormField f = a.getField();
		String curvalue = f.getNullSafeValue();
		
		AnnotationEvent event = new AnnotationEvent();
		
		if (LibConfiguration.FORM_PUSH_PRE_AFFECT) {
			pushPreAffect(a, a.getState());
		}
		
		event.currents = pdf.updateButtonFieldPush(a);
		
		if (listeners != null && !f.getNullSafeValue().equals(curvalue)) {
			FormEvent e = new FormEvent();
			e.current = f;		
			fireFieldValueUpdated(e);
			
			if (LibConfiguration.USE_JAVASCRIPT) {
				threatCalculate(f);
			}	
		}
		
		if (AssignChecker.isAssigned(event.currents)) {
			pdf.getAnnotationService().fireAnnotationAppearenceChanged(event);
		}
		
		if (LibConfiguration.SAVE_FORMFIELD_IMMEDIATELY && !(a instanceof PushButtonWidgetAnnotation)) {
			save();
		}
		
	}
	
	@KeepName
	public void setButtonFieldState(String title, int contIndex, boolean checked) {
		FormField f = getField(title);
		if (f == null) {
			return;
		}		
		
		Annotation a = getFieldAnnotation(f, contIndex);
		if (a != null && a instanceof ButtonWidgetAnnotation) {
			updateButtonFieldState((ButtonWidgetAnnotation) a, checked);
		}
	}
	
	/**
	 * Applies the push to the check/radio widgets of the field before the native update:
	 * widgets sharing the pushed export value are checked (or toggled off when radio toggling is enabled),
	 * all others are unchecked.
	 */
	private void pushPreAffect(ButtonWidgetAnnotation a, int state) {
		// Only check boxes and radio buttons are pre-affected.
		if (!(a instanceof CheckWidgetAnnotation) && !(a instanceof RadioWidgetAnnotation)) {
			return;
		}
		
		// Locks the pushed widget; a state that changed since the caller read it aborts the
		// update.
		synchronized (a) {
			if (state != a.getState()) {
				return;
			}
			
			if (!LibConfiguration.FORM_RADIOFIELD_TOGGLE_ENABLE && a instanceof RadioWidgetAnnotation && a.getState() > 0) {
				return;
			}
			
			List<Annotation> l = getFieldAnnotations(a.getField());
			if (AssignChecker.isAssigned(l)) {				
				for (Annotation aa : l) {
					ButtonWidgetAnnotation ba = (ButtonWidgetAnnotation) aa;
					// Export values decide the new states: pushing A over widgets A(0), B(1), A(0)
					// yields 1, 0, 1; with radio toggling on, a widget already checked turns off.
					// Every widget of the field is cast to ButtonWidgetAnnotation.
					ba.setState(a.getExportValue().equals(ba.getExportValue()) && !(LibConfiguration.FORM_RADIOFIELD_TOGGLE_ENABLE && ba.getState() > 0) ? 1 : 0);
				}
				
				AnnotationEvent event = new AnnotationEvent();
				event.currents = l;
				pdf.getAnnotationService().fireAnnotationAppearenceChanged(event);
			}
		}			
	}
	
	/* ************* CHOICE FIELD ************* */
	
	@KeepName
	public void setChoiceFieldSelection(String title, int[] indices) {
		FormField f = getField(title);
		if (f != null && f instanceof ChoiceField) {
			setSelection((ChoiceField) f, indices);
		}		
	}
	
	/**
	 * The value event fires whenever a listener exists, whether or not the selection changed.
	 */
	private void setSelection(ChoiceField f, int[] indices) {
		AnnotationEvent event = new AnnotationEvent();
		event.currents = pdf.setChoiceFieldSelection(f, indices);
		
		if (listeners != null) {
			FormEvent e = new FormEvent();
			e.current = f;
			fireFieldValueUpdated(e);
			
			if (LibConfiguration.USE_JAVASCRIPT) {
				threatCalculate(f);
			}	
		}
		
		if (AssignChecker.isAssigned(event.currents)) {
			pdf.getAnnotationService().fireAnnotationAppearenceChanged(event);
		}
		
		if (LibConfiguration.SAVE_FORMFIELD_IMMEDIATELY) {
			save();
		}
	}
	
	@KeepName
	public void setChoiceFieldItems(String title, String[] items1, String[] items2) {
		FormField f = getField(title);
		if (f != null && f instanceof ChoiceField) {
			setItems((ChoiceField) f, items1, items2);
		}
	}
	
	/**
	 * Both item arrays are passed to the document unchanged; the event, calculation, redraw and
	 * save follow as for a selection change.
	 */
	private void setItems(ChoiceField f, String[] items1, String[] items2) {
		AnnotationEvent event = new AnnotationEvent();
		event.currents = pdf.setChoiceFieldItems(f, items1, items2);
		
		if (listeners != null) {
			FormEvent e = new FormEvent();
			e.current = f;
			fireFieldValueUpdated(e);
			
			if (LibConfiguration.USE_JAVASCRIPT) {
				threatCalculate(f);
			}	
		}
		
		if (AssignChecker.isAssigned(event.currents)) {
			pdf.getAnnotationService().fireAnnotationAppearenceChanged(event);
		}
		
		if (LibConfiguration.SAVE_FORMFIELD_IMMEDIATELY) {
			save();
		}
	}
	
	@KeepName
	public void addChoiceFieldItem(String title, String item1, String item2, int index) {
		FormField f = getField(title);
		if (f != null && f instanceof ChoiceField) {
			addItem((ChoiceField) f, item1, item2, index);
		}
	}
	
	private void addItem(ChoiceField f, String item1, String item2, int index) {
		AnnotationEvent event = new AnnotationEvent();
		event.currents = pdf.addChoiceFieldItem(f, item1, item2, index);
		
		if (listeners != null) {
			FormEvent e = new FormEvent();
			e.current = f;
			fireFieldValueUpdated(e);
			
			if (LibConfiguration.USE_JAVASCRIPT) {
				threatCalculate(f);
			}	
		}
		
		if (AssignChecker.isAssigned(event.currents)) {
			pdf.getAnnotationService().fireAnnotationAppearenceChanged(event);
		}
		
		if (LibConfiguration.SAVE_FORMFIELD_IMMEDIATELY) {
			save();
		}
	}
	
	@KeepName
	public void removeChoiceFieldItem(String title, int index) {
		FormField f = getField(title);
		if (f != null && f instanceof ChoiceField) {
			removeItem((ChoiceField) f, index);
		}
	}	
	
	private void removeItem(ChoiceField f, int index) {
		AnnotationEvent event = new AnnotationEvent();
		event.currents = pdf.removeChoiceFieldItem(f, index);
		
		if (listeners != null) {
			FormEvent e = new FormEvent();
			e.current = f;
			fireFieldValueUpdated(e);
			
			if (LibConfiguration.USE_JAVASCRIPT) {
				threatCalculate(f);
			}	
		}
		
		if (AssignChecker.isAssigned(event.currents)) {
			pdf.getAnnotationService().fireAnnotationAppearenceChanged(event);
		}
		
		if (LibConfiguration.SAVE_FORMFIELD_IMMEDIATELY) {
			save();
		}
	}	
	
	@KeepName
	public void clearChoiceFieldItems(String title) {
		FormField f = getField(title);
		if (f != null && f instanceof ChoiceField) {
			clearItems((ChoiceField) f);
		}
	}	
	
	private void clearItems(ChoiceField f) {
		AnnotationEvent event = new AnnotationEvent();
		event.currents = pdf.clearChoiceFieldItems(f);
		
		if (listeners != null) {
			FormEvent e = new FormEvent();
			e.current = f;
			fireFieldValueUpdated(e);
			
			if (LibConfiguration.USE_JAVASCRIPT) {
				threatCalculate(f);
			}	
		}
		
		if (AssignChecker.isAssigned(event.currents)) {
			pdf.getAnnotationService().fireAnnotationAppearenceChanged(event);
		}
		
		if (LibConfiguration.SAVE_FORMFIELD_IMMEDIATELY) {
			save();
		}
	}
	
	/* ************* ATTRIBUTE SETTER ************* */
	
	public void setBooleanAttribute(String title, String attrCode, boolean value) {
		// Unknown titles are ignored silently, but a failed native write throws.
		FormField f = getField(title);
		if (f != null) {
			setFieldBooleanValue(f, attrCode, value);
		}
	}
	
	public void setStringAttribute(String title, String attrCode, String value) {
		FormField f = getField(title);
		if (f != null) {
			setFieldStringValue(f, attrCode, value);
		}
	}
	
	public boolean getBooleanAttribute(String title, String attrCode, boolean defaultValue) {
		FormField f = getField(title);
		return f != null ? getFieldBooleanValue(f, attrCode, defaultValue) : defaultValue;
	}
	
	public String getStringAttribute(String title, String attrCode) {
		FormField f = getField(title);
		return f != null ? getFieldStringValue(f, attrCode) : null;
	}
	
	/**
	 * Attributes are addressed by the field's native index.
	 */
	public boolean getFieldBooleanValue(FormField f, String attrCode, boolean defaultValue) {
		return pdf.fieldGetBooleanValue(f.getIndex(), attrCode, defaultValue);
	}
    
	public double getFieldRealValue(FormField f, String attrCode) {
		return pdf.fieldGetRealValue(f.getIndex(), attrCode);
	}
	
	public String getFieldStringValue(FormField f, String attrCode) {
		return pdf.fieldGetStringValue(f.getIndex(), attrCode);
	}
	
	public String getFieldNameValue(FormField f, String attrCode) {
		return pdf.fieldGetNameValue(f.getIndex(), attrCode);
	}
	
	/**
	 * A failed native write throws PDFError.
	 */
	public void setFieldBooleanValue(FormField f, String attrCode, boolean value) {
		if (!pdf.fieldSetBooleanValue(f.getIndex(), attrCode, value)) {
			throw new PDFError("pdf failure");
		}		
	}
	
	public void setFieldStringValue(FormField f, String attrCode, String value) {
		if (!pdf.fieldSetStringValue(f.getIndex(), attrCode, value)) {
			throw new PDFError("pdf failure");
		}		
	}
	
	/* ************* SETtER ************* */
	
	@KeepName
	public void setFocus(String title) {
		// Acts only when the field's first widget is on the current page: it is selected and its
		// area at the current zoom is brought into focus.
		PDF.Viewer viewer = pdf.getViewer();
		if (viewer == null) {
			return;
		}
		
		FormField f = getField(title);
		if (f == null) {
			return;
		}
		
		Annotation a = getFieldFirstAnnotation(f);
		if (a == null) {
			return;
		}
		
		if (a.getPage() == pdf.getPage()) {
			pdf.getAnnotationService().select(a);
			viewer.directFocusRectInPage(a.area(pdf.getZoom()));
		}
	}
	
	/* ************* INTERNAL ************* */
	
	@Override
	public void onOpen(PDFEvent event) {
		// A tag from the previous document must not match widgets of the new one.
		nowWorkingImageFieldTag = null;
	}

	@Override
	public void onClose(PDFEvent event) {
		// Listeners and the lookup filter are kept across documents; only per-document state is
		// dropped.
		acroForm = null;
		calcurationOrder = null;
		xmlData = null;
	}

	@Override
	public void onStatusChanging(PDFEvent event) {}
	
	@Override
	public void onStatusChanged(PDFEvent event) {}

	@Override
	public void onPDFReady(PDFEvent event) {}

	@Override
	public void onMemoryLack(PDFEvent event) {}
	
	/**
	 * One selection per widget, built from its page and page points; null for unknown titles or
	 * fields without widgets.
	 */
	public List<RectangleSelection> getFieldBounds(final String title) {
		FormField f = acroForm.findByTitle(title);
		if (f == null) {
			return null;
		}		
		
		List<Annotation> l = getFieldAnnotations(f);
		if (AssignChecker.isEmpty(l)) {
			return null;
		}	
		
		List<RectangleSelection> r = new ArrayList<RectangleSelection>();
		
		for (Annotation a : l) {
			r.add(new RectangleSelection(pdf, a.getPage(), a.getPgPts()));
		}
		
		return r;
	}
	
	public String getFieldTypeName(String title) {
		FormField f = acroForm.findByTitle(title);
		if (f == null) {
			return null;
		}
		return f.getTypeName();
	}

	/**
	 * Each call starts its own thread and returns at once, so several saves can overlap.
	 */
	private void save() {
		new Thread() {
			@Override
			public final void run() {
				pdf.save();
			}
		}.start();		
	}
	
	/**
	 * True only when every widget has image data; a field with no widgets gives false.
	 */
	public boolean isPushButtonFieldHasImageData(String title) {
		FormField f = getField(title);
		if (f == null) {
			return false;
		}
		
		List<Annotation> list = getFieldAnnotations(f);
		if (AssignChecker.isEmpty(list)) {
			return false;
		}
		
		for (Annotation a : list) {
			if (!pdf.isAnnotationHasImageData(a)) {
				return false;
			}
		}
		
		return true;
	}
}
