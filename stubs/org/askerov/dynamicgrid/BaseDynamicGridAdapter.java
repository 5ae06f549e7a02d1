// Small working replacement for the dynamic grid library (org.askerov.dynamicgrid), which is not
// served. Own code, the members the app calls: a grid adapter over its own copy of the items, so
// DynamicGridView can move an item to another position while it is dragged.
package org.askerov.dynamicgrid;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseDynamicGridAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<Object> items = new ArrayList<>();
    private final Map<Object, Long> ids = new HashMap<>();
    private final int columnCount;
    private long nextId;

    protected BaseDynamicGridAdapter(Context context, List<?> items, int columnCount) {
        this.context = context;
        this.columnCount = columnCount;
        for (Object item : items) {
            this.items.add(item);
            ids.put(item, nextId++);
        }
    }

    public Context getContext() {
        return context;
    }

    public int getColumnCount() {
        return columnCount;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /** Each item keeps its id wherever it is moved. */
    @Override
    public long getItemId(int position) {
        Long id = ids.get(items.get(position));
        return id == null ? position : id;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /** Takes the item out of originalPosition and puts it in at newPosition. */
    public void reorderItems(int originalPosition, int newPosition) {
        if (originalPosition == newPosition || originalPosition < 0 || newPosition < 0
                || originalPosition >= items.size() || newPosition >= items.size()) {
            return;
        }
        items.add(newPosition, items.remove(originalPosition));
        notifyDataSetChanged();
    }
}
