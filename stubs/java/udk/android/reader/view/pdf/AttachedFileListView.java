/*
 * Stand-in for the PDF viewer engine's view layer (udk.android.reader.view.pdf), whose native
 * renderer is not available: only the members the app and the engine's Java classes call.
 */
package udk.android.reader.view.pdf;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import udk.android.reader.pdf.PDF;

/**
 * Files attached to the document. The stand-in core reads no embedded files, so the list shows
 * none; the close action runs when the list asks to be closed.
 */
public class AttachedFileListView extends ListView {
	private final PDF pdf;
	private final Runnable closeAction;

	public AttachedFileListView(Context context, PDF pdf, Runnable closeAction) {
		super(context);
		this.pdf = pdf;
		this.closeAction = closeAction;
	}

	public void uiActivate() {
		List<String> names = new ArrayList<String>();
		setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, names));
	}
}
