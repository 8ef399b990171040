/*
 * Stand-in for the PDF viewer engine's view layer (udk.android.reader.view), whose native renderer
 * is not available: only the members the engine's Java classes call.
 */
package udk.android.reader.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

/**
 * One comment of a reply thread: its content with the nested replies below, indented by the line
 * padding; the author's own comments sit on the right, others on the left.
 */
public class CommentView extends LinearLayout {

	public CommentView(Context context, View content, View replyTree, boolean mine, int padding, int linePadding) {
		super(context);
		setOrientation(VERTICAL);
		setPadding(mine ? linePadding : padding, padding, mine ? padding : linePadding, padding);
		content.setBackgroundColor(mine ? Color.rgb(255, 249, 196) : Color.rgb(240, 240, 240));
		content.setPadding(padding, padding, padding, padding);
		addView(content);
		if (replyTree != null) {
			replyTree.setPadding(linePadding, 0, 0, 0);
			addView(replyTree);
		}
	}
}
