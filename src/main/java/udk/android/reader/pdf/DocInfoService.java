/*
 * Gathers the open document's metadata as label and value pairs and shows them in a dialog, where
 * tapping a row copies it to the clipboard. getInfoList reads six standard info entries, converts
 * the two date entries and appends the security method. uiDocInfo builds its list view over that
 * result.
 */
package udk.android.reader.pdf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import udk.android.util.AssignChecker;
import udk.android.util.LogUtil;
import udk.android.util.PDFUtil;
import udk.android.util.SystemUtil;

public class DocInfoService {

	private PDF pdf;

	/**
	 * Returns an empty list when no document is open; otherwise it returns seven rows, one for
	 * each info key followed by the security row.
	 */
	public List<String[]> getInfoList() {
		List<String[]> docInfos = new ArrayList<String[]>();

		if (!this.pdf.isOpened()) return docInfos;

		String[] infos = new String[] { "Title", "Author", "Creator", "CreationDate", "ModDate",
				"Producer" };

		for (String info : infos) {
			String v = this.pdf.lookupDocInfoSL(info);
			// Missing values become empty strings so that each row is still shown.
			if (AssignChecker.isEmpty(v)) {
				v = "";
			}

			// Matches CreationDate and ModDate; if the conversion fails, the raw string is kept
			// and the error is only logged.
			if (info.toLowerCase().indexOf("date") >= 0) {
				try {
					v = PDFUtil.toDate(v).toString();
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}

			docInfos.add(new String[] { info, v });
		}

		String encryptInfo;
		// Encrypted documents report their encryption filter name, and all others get a fixed
		// label.
		if (this.pdf.isEncryptedSL()) {
			encryptInfo = this.pdf.getEncryptFilterSL();
		} else {
			encryptInfo = "No Security";
		}

		docInfos.add(new String[] { "Security Method", encryptInfo });

		return docInfos;
	}

	public void uiDocInfo(final Context context, final int lineviewLayout, Drawable divider, final int lineviewTitleId,
			final int lineviewValueId, final String title, String positiveText, final String copiedMessage) {
		final List<String[]> infoList = this.getInfoList();

		ListView docInfoListView = new ListView(context);

		docInfoListView.setCacheColorHint(0);
		docInfoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The copied text joins label and value, for example "Title - Report".
				String[] info = (String[]) parent.getAdapter().getItem(position);
				SystemUtil.copyToClipboardAndToast(parent, info[0] + " - " + info[1], copiedMessage);
			}
		});

		docInfoListView.setAdapter(new BaseAdapter() {

			private String[] get(int idx) {
				return infoList.get(idx);
			}

			@Override
			public final int getCount() {
				return infoList.size();
			}

			@Override
			public final Object getItem(int position) {
				return get(position);
			}

			@Override
			public final long getItemId(int position) {
				return position;
			}

			@Override
			public final View getView(int position, View convertView, ViewGroup parent) {
				String[] info = get(position);

				// A new row is inflated on every call; the layout must contain views with the
				// given title and value IDs.
				View v = View.inflate(context, lineviewLayout, null);
				((TextView) v.findViewById(lineviewTitleId)).setText(info[0]);
				((TextView) v.findViewById(lineviewValueId)).setText(info[1]);

				return v;
			}
		});

		if (SystemUtil.needWhiteBackgroundForTheme(context))
			docInfoListView.setBackgroundColor(Color.WHITE);

		new AlertDialog.Builder(context).setTitle(title).setView(docInfoListView)
				.setPositiveButton(positiveText, null).show();
	}

	/**
	 * Package-private, so instances are created inside this package, each bound to one document.
	 */
	DocInfoService(PDF pdf) {
		this.pdf = pdf;
	}
}
