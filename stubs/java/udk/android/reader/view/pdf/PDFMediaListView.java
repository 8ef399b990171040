/*
 * Stand-in for the PDF viewer engine's view layer (udk.android.reader.view.pdf), whose native
 * renderer is not available: only the members the app and the engine's Java classes call.
 */
package udk.android.reader.view.pdf;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import udk.android.reader.pdf.action.PlayableMediaInfo;
import udk.android.util.Workable;

/**
 * The document's playable media, one row per item with its page; tapping a row shows that page and
 * runs the close action.
 */
public class PDFMediaListView extends ListView {

	public PDFMediaListView(Context context, final PDFView pdfView, final Runnable closeAction) {
		super(context);
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
		setAdapter(adapter);
		final PlayableMediaInfo[][] holder = new PlayableMediaInfo[1][];
		pdfView.asyncGetMultimediaList(new Workable() {
			@Override
			public void work(final Object result) {
				post(new Runnable() {
					@Override
					public void run() {
						holder[0] = (PlayableMediaInfo[]) result;
						adapter.clear();
						for (PlayableMediaInfo info : holder[0]) adapter.add(String.valueOf(info.getPage()));
					}
				});
			}
		});
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				pdfView.page(holder[0][position].getPage());
				if (closeAction != null) closeAction.run();
			}
		});
	}
}
