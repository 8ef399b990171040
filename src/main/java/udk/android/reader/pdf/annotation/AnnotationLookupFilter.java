package udk.android.reader.pdf.annotation;

import udk.android.reader.pdf.PageAnnotations;

/**
 * Decides which of a page's looked-up annotations the AnnotationService keeps.
 */
public interface AnnotationLookupFilter {

	PageAnnotations filter(PageAnnotations pageAnnotations);
}
