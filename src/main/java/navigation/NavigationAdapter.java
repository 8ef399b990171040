package navigation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of the navigation drawer: one per library menu entry (a HashMap with TITLE and URL),
 * showing its TITLE. The list is shared with the drawer fragment, which changes it in place.
 */
public class NavigationAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList items;

    public NavigationAdapter(Context context, ArrayList items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_activated_1, parent, false);
        }
        Object title = ((HashMap) items.get(position)).get("TITLE");
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(title == null ? "" : title.toString());
        return convertView;
    }
}
