package udk.android.reader.pdf.annotation;

/**
 * Decides whether a markup annotation is shown on screen.
 */
public interface MarkupAnnotationScreenFilter {

	boolean isDisplayed(MarkupAnnotation annotation);
}
