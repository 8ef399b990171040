package udk.android.reader.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDDocumentInformation;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.PDResources;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAppearanceEntry;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDAcroForm;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDCheckBox;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDField;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDNonTerminalField;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDTextField;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.annotation.Annotation;
import udk.android.reader.pdf.annotation.AnnotationService;
import udk.android.reader.pdf.annotation.PolygonAnnotation;
import udk.android.reader.pdf.annotation.Reply;
import udk.android.reader.pdf.annotation.TextAnnotation;
import udk.android.reader.pdf.form.FormService;
import udk.android.reader.res.Message;
import udk.android.reader.view.pdf.PDFView;
import udk.android.util.xml.XMLManager;

/** The PDF engine's public services (JOBS.md 26) on a document opened the way EzPdfActivity opens it (PDFView.openPDF). */
@RunWith(RobolectricTestRunner.class)
public class PdfLibraryJobsTest {
    private Context context;
    private File file;
    private PDFView view;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // the settings file is fixed at its first load; each test has its own files dir
        ReflectionHelpers.setStaticField(LibConfiguration.class, "localSettings", null);
        PDFBoxResourceLoader.init(context);
        file = new File(context.getFilesDir(), "book.pdf");
        makePdf(file);
        view = new PDFView(context);
        view.openPDF(file.getAbsolutePath(), 1);
    }

    /** Page 1: text; page 2: no text, a text field "form.name" and a checkbox "form.agree". */
    public static void makePdf(File out) throws Exception {
        try (PDDocument doc = new PDDocument()) {
            PDPage p1 = new PDPage(PDRectangle.A4);
            doc.addPage(p1);
            try (PDPageContentStream cs = new PDPageContentStream(doc, p1)) {
                cs.beginText();
                cs.setFont(PDType1Font.HELVETICA, 14);
                cs.newLineAtOffset(72, 700);
                cs.showText("Hello reflow world");
                cs.endText();
            }
            PDPage p2 = new PDPage(PDRectangle.A4);
            doc.addPage(p2);

            PDAcroForm form = new PDAcroForm(doc);
            doc.getDocumentCatalog().setAcroForm(form);
            PDResources res = new PDResources();
            res.put(COSName.getPDFName("Helv"), PDType1Font.HELVETICA);
            form.setDefaultResources(res);
            form.setDefaultAppearance("/Helv 0 Tf 0 g");

            // one root field whose children the XML form data carries
            PDNonTerminalField root = new PDNonTerminalField(form);
            root.setPartialName("form");
            form.getFields().add(root);

            PDTextField name = new PDTextField(form);
            name.setPartialName("name");
            PDAnnotationWidget w1 = name.getWidgets().get(0);
            w1.setRectangle(new PDRectangle(50, 700, 200, 20));
            w1.setPage(p2);
            p2.getAnnotations().add(w1);
            name.getCOSObject().setItem(COSName.PARENT, root);

            PDCheckBox agree = new PDCheckBox(form);
            agree.setPartialName("agree");
            PDAnnotationWidget w2 = agree.getWidgets().get(0);
            w2.setRectangle(new PDRectangle(50, 650, 20, 20));
            w2.setPage(p2);
            PDAppearanceDictionary ap = new PDAppearanceDictionary();
            com.tom_roush.pdfbox.cos.COSDictionary normal = new com.tom_roush.pdfbox.cos.COSDictionary();
            normal.setItem(COSName.getPDFName("Yes"), new PDAppearanceStream(doc));
            normal.setItem(COSName.Off, new PDAppearanceStream(doc));
            ap.setNormalAppearance(new PDAppearanceEntry(normal));
            w2.setAppearance(ap);
            w2.setAppearanceState("Off");
            p2.getAnnotations().add(w2);
            agree.getCOSObject().setItem(COSName.PARENT, root);
            root.setChildren(java.util.Arrays.<PDField>asList(name, agree));

            PDDocumentInformation info = doc.getDocumentInformation();
            info.setTitle("Small Book");
            info.setAuthor("Hong");
            Calendar created = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            created.clear();
            created.set(2020, Calendar.MARCH, 4, 5, 6, 7);
            info.setCreationDate(created);
            doc.save(out);
        }
    }

    @Test
    public void libConfigurationSavesAndReloadsAnnotationDefaults() throws Exception {
        AnnotationService service = view.getAnnotationService();
        TextAnnotation note = service.addNote("s", "c", 1, 1f, 100, 100);
        service.updateAnnotationColorAndTransparency(context, note, 0xFF112233);
        PolygonAnnotation polygon = service.addPolygonStart(1, 3);
        service.updateAnnotationColorAndTransparency(context, polygon, 0xFF445566);
        service.updateAnnotationBorder(context, polygon, 7F, 0);

        File settings = new File(LibConfiguration.getProgramDataRoot(context), "settings.view");
        assertTrue(settings.isFile());
        LibConfiguration.ANNOTATION_COLOR_NOTE = 0;
        LibConfiguration.ANNOTATION_COLOR_POLYGON = 0;
        LibConfiguration.ANNOTATION_BORDERWIDTH_POLYGON = 0;
        LibConfiguration.applyLocalSetting(context);
        assertEquals(0xFF112233, LibConfiguration.ANNOTATION_COLOR_NOTE);
        assertEquals(0xFF445566, LibConfiguration.ANNOTATION_COLOR_POLYGON);
        assertEquals(7F, LibConfiguration.ANNOTATION_BORDERWIDTH_POLYGON, 0F);
    }

    @Test
    public void bookmarkServiceAddsListsRemovesAndKeepsThemInItsFile() throws Exception {
        BookmarkService bookmarks = view.getPDF().getBookmarkService();
        bookmarks.addBookmarks(context, 2, "forms");
        bookmarks.addBookmarks(context, 1, "start");
        assertEquals(2, bookmarks.getBookmarkCount(context));
        assertEquals(1, bookmarks.getBookmark(context, 0).getPage());
        assertTrue(bookmarks.isBookmarked(2));
        assertTrue(new File(LibConfiguration.bookmarkPath(context, file)).isFile());

        view.openPDF(file.getAbsolutePath(), 1); // reopening reads the file again
        assertEquals(2, bookmarks.getBookmarkCount(context));
        bookmarks.removeBookmarks(context, bookmarks.getBookmarkOfPage(context, 1));
        view.openPDF(file.getAbsolutePath(), 1);
        List<Bookmark> kept = bookmarks.getBookmarks(context);
        assertEquals(1, kept.size());
        assertEquals("forms", kept.get(0).getDesc());
    }

    @Test
    public void docInfoServiceListsTheDocumentInfo() {
        List<String[]> rows = view.getPDF().getDocInfoService().getInfoList();
        Map<String, String> info = new HashMap<String, String>();
        for (String[] row : rows) info.put(row[0], row[1]);
        assertEquals(7, rows.size());
        assertEquals("Small Book", info.get("Title"));
        assertEquals("Hong", info.get("Author"));
        assertTrue(info.get("CreationDate"), info.get("CreationDate").contains("2020"));
        assertEquals("No Security", info.get("Security Method"));
    }

    @Test
    public void textServiceReflowsAPageAndTellsAPageWithoutText() {
        TextService text = view.getPDF().getTextService();
        String html = text.getReflowedHtml(2F, false, 150);
        assertTrue(html, html.contains("Hello reflow world"));
        assertTrue(html.contains("font-size:150.0%"));
        assertTrue(text.getReflowedText().contains("Hello reflow world"));
        assertTrue(text.getReflowedHtml(2, 2F, true, 150).contains(Message.THIS_PAGE_HAS_NO_TEXT));
    }

    @Test
    public void annotationServiceAddsUpdatesRepliesRemovesAndExchangesXfdf() throws Exception {
        AnnotationService service = view.getAnnotationService();
        TextAnnotation note = service.addNote("Idea", "first", 1, 1f, 100, 100);
        assertNotNull(note);
        service.updateAnnotationContents(1, note.getNm(), "second");
        Reply reply = service.addReply(1, note.getRefNo(), "Kim", "agreed", null);
        assertNotNull(reply);
        assertEquals("second", service.getAnnotationContents(1, note.getNm()));

        String xfdf = service.exportToXFDF(Collections.<Annotation>singletonList(note));
        assertTrue(xfdf, xfdf.contains("second") && xfdf.contains("agreed"));

        service.removeAnnotation(note);
        service.lookupAnnotations(1, false);
        assertNull(service.findFromLookuped(1, note.getNm()));

        service.importFromXFDF(new XMLManager(xfdf, "UTF-8"));
        service.lookupAnnotations(1, false);
        Annotation back = service.findFromLookuped(1, note.getNm());
        assertNotNull(back);
        assertEquals("second", back.getContents());
        List<Reply> replies = service.instantLookupAnnotationReplies(back);
        assertEquals(1, replies.size());
        assertEquals("agreed", replies.get(0).getContents());
    }

    @Test
    public void formServiceSetsReadsAndExchangesValuesAsXfdfAndXml() throws Exception {
        FormService forms = view.getPDF().getFormService();
        forms.lookupAcroForm();
        forms.setValue("form.name", "Kim");
        forms.setButtonFieldState("form.agree", 0, true);
        assertEquals("Kim", forms.getValue("form.name"));
        assertTrue(forms.getButtonFieldState("form.agree", 0));

        XMLManager xfdf = view.getPDF().getUserDataService().newXFDF();
        forms.exportToXFDF(xfdf, null);
        String xml = forms.exportFormDataToXML(null);
        assertTrue(xml, xml.contains("Kim"));

        forms.clearFormFieldValues();
        assertFalse("Kim".equals(forms.getValue("form.name")));
        forms.importFromXFDF(xfdf);
        assertEquals("Kim", forms.getValue("form.name"));
        assertTrue(forms.getButtonFieldState("form.agree", 0));

        forms.clearFormFieldValues();
        assertTrue(forms.importFormDataFromXML(xml, "UTF-8"));
        assertEquals("Kim", forms.getValue("form.name"));
        assertTrue(forms.getButtonFieldState("form.agree", 0));
    }
}
