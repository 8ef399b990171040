package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

/**
 * A list row: the row layout inflated into this view; bindView fills it for a position of the
 * adapter.
 */
public abstract class BaseItemView extends LinearLayout {

    public BaseItemView(Context context, BaseListAdapter adapter, int layoutId, int position) {
        super(context);
        LayoutInflater.from(context).inflate(layoutId, this, true);
    }

    public abstract void bindView(Context context, int position);
}
