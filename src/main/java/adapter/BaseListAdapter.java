package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.HashMap;
import java.util.List;

/**
 * List adapter over rows held as HashMaps. Each row's view is a BaseItemView made by
 * createItemView from the row layout; getView binds it to its position.
 */
public abstract class BaseListAdapter extends BaseAdapter {

    private final Context context;
    private final List items;
    private final int layoutId;

    public BaseListAdapter(Context context, List items, int layoutId) {
        this.context = context;
        this.items = items;
        this.layoutId = layoutId;
    }

    public abstract BaseItemView createItemView(Context context, BaseListAdapter adapter, int layoutId, int position);

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public HashMap getItem(int position) {
        return (HashMap) items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BaseItemView view = convertView instanceof BaseItemView
                ? (BaseItemView) convertView
                : createItemView(context, this, layoutId, position);
        view.bindView(context, position);
        return view;
    }
}
