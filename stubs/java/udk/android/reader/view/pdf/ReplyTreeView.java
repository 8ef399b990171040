/*
 * Stand-in for the PDF viewer engine's view layer (udk.android.reader.view.pdf), whose native
 * renderer is not available: only the members the app and the engine's Java classes call.
 */
package udk.android.reader.view.pdf;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.annotation.Reply;

/**
 * The replies to a reply, shown as nested rows of author and text; a reply with replies of its
 * own nests another tree. Tapping a row lets the annotation service handle that reply.
 */
public class ReplyTreeView extends LinearLayout {

	public ReplyTreeView(final Context context, final PDF pdf, List<Reply> replies, final Runnable reloadReplies) {
		super(context);
		setOrientation(VERTICAL);
		int padding = (int) LibConfiguration.dip2pixel(10);
		for (final Reply reply : replies) {
			LinearLayout row = new LinearLayout(context);
			row.setOrientation(VERTICAL);
			row.setPadding(padding, 0, 0, 0);
			TextView author = new TextView(context);
			author.setText(reply.getAuthor());
			author.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			row.addView(author);
			TextView contents = new TextView(context);
			contents.setText(reply.getContents());
			row.addView(contents);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pdf.getAnnotationService().uiHandleReply(context, reply, reloadReplies);
				}
			});
			addView(row);
			if (reply.hasReplies()) addView(new ReplyTreeView(context, pdf, reply.getReplies(), reloadReplies));
		}
	}
}
