package udk.android.reader.view.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;

import udk.android.reader.pdf.PdfLibraryJobsTest;
import udk.android.reader.pdf.annotation.Annotation;
import udk.android.reader.pdf.annotation.AnnotationService;
import udk.android.reader.pdf.annotation.SquareAnnotation;
import udk.android.reader.pdf.annotation.TextAnnotation;

/** The annotation list (PDFUIViewManageService's AnnotationListView) groups by page and filters by text and type. */
@RunWith(RobolectricTestRunner.class)
public class AnnotationListJobsTest {
    @Test
    public void annotationListAdapterFiltersByTextAndType() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PDFBoxResourceLoader.init(context);
        File file = new File(context.getFilesDir(), "book.pdf");
        PdfLibraryJobsTest.makePdf(file);
        PDFView view = new PDFView(context);
        view.openPDF(file.getAbsolutePath(), 1);

        AnnotationService service = view.getAnnotationService();
        TextAnnotation apple = service.addNote(null, "apple pie", 1, 1f, 100, 100);
        service.addNote(null, "banana", 2, 1f, 100, 100);
        SquareAnnotation box = service.addRectangleStart(2);
        box.newDrawStart(10, 10, 1f);
        box.newDrawEnd(60, 60, 1f);
        service.addClosedFigureEndConfirm(box);
        service.updateAnnotationContents(box, "Apple tart", false, false);

        AnnotationListAdapter adapter = new AnnotationListAdapter(view.getPDF(), null);
        assertEquals(2, adapter.getGroupCount());
        assertEquals(2, adapter.getChildrenCount(1));

        adapter.uiUpdateFilter("APPLE");
        assertEquals(2, adapter.getGroupCount());
        assertSame(box, adapter.getChild(1, 0));

        adapter.uiUpdateOnlyInclude(Collections.<Class<? extends Annotation>>singletonList(TextAnnotation.class));
        assertEquals(1, adapter.getGroupCount());
        assertSame(apple, adapter.getChild(0, 0));
    }
}
