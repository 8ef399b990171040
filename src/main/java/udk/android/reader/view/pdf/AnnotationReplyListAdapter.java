/*
 * Lists the replies to one annotation, drawing each as a CommentView that holds the author and
 * contents, with nested replies drawn by a ReplyTreeView. Replies come from the constructor or,
 * when null, from an immediate lookup on the annotation service. Tapping a reply passes it to the
 * service's reply handling, together with a callback that re-reads this annotation's replies on
 * the UI thread and invalidates the list. Rows are built anew on every getView call; recycled
 * views are not reused.
 */
package udk.android.reader.view.pdf;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.annotation.Annotation;
import udk.android.reader.pdf.annotation.Reply;
import udk.android.reader.view.CommentView;

/**
 * 답글재귀 어댑터
 *
 */
public class AnnotationReplyListAdapter extends BaseAdapter {
	/** PDF */
	private PDF pdf;
	/** 어노테이션 */
	private Annotation annotation;
	/** REPLY */
	private List<Reply> replies;

	public AnnotationReplyListAdapter(PDF pdf, Annotation annotation, List<Reply> replies) {
		this.pdf = pdf;
		this.annotation = annotation;
		this.replies = replies;

		// A null list triggers an immediate lookup, so getCount can rely on a list.
		if (replies == null) {
			this.replies = pdf.getAnnotationService().instantLookupAnnotationReplies(annotation);
		}
	}

	@Override
	public int getCount() {
		return this.replies.size();
	}

	@Override
	public Reply getItem(int position) {
		return this.replies.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids change when the replies are reloaded.
		return position;
	}

	final void reloadReplies(final View view) {
		final AnnotationReplyListAdapter adapter = this;

		// The reload is posted to the view's UI thread and replaces the whole list before
		// invalidating.
		view.post(new Runnable() {
			@Override
			public final void run() {
				adapter.replies = adapter.pdf.getAnnotationService().instantLookupAnnotationReplies(adapter.annotation);
				adapter.notifyDataSetInvalidated();
			}
		});
	}

	@Override
	public View getView(int i, View view, final ViewGroup viewGroup) {
		final Context context = viewGroup.getContext();
		final AnnotationReplyListAdapter adapter = this;

		final Reply reply = this.getItem(i);

		String rootAuthor = this.annotation.getAuthor();
		String replyAuthor = reply.getAuthor();
		// True only when both authors are non-null and equal; for example, a reply with no author
		// is never marked as the root author's.
		boolean isMyReply = ((rootAuthor == null || replyAuthor == null) == false && rootAuthor.equals(replyAuthor));

		final int commentViewPadding = (int) LibConfiguration.dip2pixel(10);
		final int commentViewLinePadding = (int) LibConfiguration.dip2pixel(20);

		LinearLayout commentLayout = new LinearLayout(context);
		commentLayout.setOrientation(LinearLayout.VERTICAL);

		TextView authorView = new TextView(context);
		authorView.setText(reply.getAuthor());
		authorView.setTextColor(LibConfiguration.COLOR_32_TEXT_IN_LIGHT);
		authorView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		commentLayout.addView(authorView);

		TextView contentsView = new TextView(context);
		contentsView.setText(reply.getContents());
		contentsView.setTextColor(LibConfiguration.COLOR_32_TEXT_IN_LIGHT);
		commentLayout.addView(contentsView);

		// 재귀를 위한 새 새로고침
		final Runnable reloadReplies = new Runnable() {
			@Override
			public final void run() {
				// The same callback goes to the nested tree and to the tap handler, so a change
				// anywhere under this reply reloads this top-level list through its parent view
				// group.
				adapter.reloadReplies(viewGroup);
			}
		};
		ReplyTreeView replyTreeView = null;
		if (reply.hasReplies() == true) {
			replyTreeView = new ReplyTreeView(context, this.pdf, reply.getReplies(), reloadReplies);
		}

		CommentView commentView = new CommentView(context, commentLayout, replyTreeView, isMyReply, commentViewPadding, commentViewLinePadding);
		commentLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				adapter.pdf.getAnnotationService().uiHandleReply(context, reply, reloadReplies);
			}
		});

		return commentView;
	}

	@Override
	public boolean isEnabled(int position) {
		// Rows are disabled as list items, so taps reach only the comment layout's own click
		// listener.
		return false;
	}
}
