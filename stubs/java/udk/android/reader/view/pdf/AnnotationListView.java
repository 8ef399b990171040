/*
 * Stand-in for the PDF viewer engine's view layer (udk.android.reader.view.pdf), whose native
 * renderer is not available: only the members the app and the engine's Java classes call.
 */
package udk.android.reader.view.pdf;

import android.content.Context;
import android.widget.ExpandableListView;

import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.annotation.Annotation;
import udk.android.util.Workable;

/**
 * The document's annotations grouped by page (AnnotationListAdapter); tapping one hands it to the
 * worker. uiActivate fills the list; the close action runs when the list asks to be closed.
 */
public class AnnotationListView extends ExpandableListView {
	private final AnnotationListAdapter adapter;
	private final Runnable closeAction;

	public AnnotationListView(Context context, PDF pdf, Workable<Annotation> itemClickWorker, Runnable closeAction) {
		super(context);
		this.adapter = new AnnotationListAdapter(pdf, itemClickWorker);
		this.closeAction = closeAction;
	}

	public void uiActivate() {
		setAdapter(adapter);
		for (int i = 0; i < adapter.getGroupCount(); i++) expandGroup(i);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		adapter.dispose();
	}
}
