package udk.android.reader.pdf.annotation;

import android.view.MotionEvent;

/**
 * Receives annotation changes of an AnnotationService.
 */
public interface AnnotationListener {

	void onAnnotationAdded(AnnotationEvent event);

	void onAnnotationUpdated(AnnotationEvent event);

	void onAnnotationAppearenceChanged(AnnotationEvent event);

	void onAnnotationRemoved(AnnotationEvent event);

	void onAnnotationFlattened(AnnotationEvent event);

	void onAnnotationImported(AnnotationEvent event);

	void onAnnotationLookuped(AnnotationEvent event);

	void onAnnotationTapped(AnnotationEvent event, MotionEvent motionEvent);

	void onAnnotationsAllInvalidated();

	void onPredrawnAnnotationBitmapInvalidated(AnnotationEvent event);

	/**
	 * Returning true vetoes the selection change.
	 */
	boolean onSelectedAnnotationChanging(AnnotationEvent event);

	void onSelectedAnnotationChanged(AnnotationEvent event);
}
