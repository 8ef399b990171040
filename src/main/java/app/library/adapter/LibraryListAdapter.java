package app.library.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.library.listener.FragmentCallbacks;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of the library list. The list is the fragment's own list of library row maps (as
 * LibraryMaster returns them), shared by reference: the fragment refills it and calls
 * notifyDataSetChanged. Each row shows the library's title (LM_TITLE); rows have no actions of
 * their own, so the fragment's callbacks are not kept.
 */
public class LibraryListAdapter extends BaseAdapter
{
    private final Context context;
    private final ArrayList items;

    public LibraryListAdapter(Context context, ArrayList items, FragmentCallbacks callbacks) {
        this.context = context;
        this.items = items;
    }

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
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        HashMap item = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(item == null ? "" : (String) item.get("LM_TITLE"));
        return row;
    }
}
