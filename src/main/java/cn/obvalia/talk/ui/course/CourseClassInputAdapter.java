/*
 * Keeps an editable list of class-schedule titles, shown as numbered rows with a delete button.
 * The owner passes in an OnItemChangeListener. onItemsChanged fires after addDefaultItem, addItems
 * and a delete, each time before the view is notified. onItemEdited fires when a title is tapped.
 * updateItem replaces a title at a position without calling onItemsChanged. getItems returns the
 * adapter's own list.
 */
package cn.obvalia.talk.ui.course;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.obvalia.talk.R;

import java.util.ArrayList;

public class CourseClassInputAdapter extends BaseAdapter {

    /**
     * The listener may be null, and every call to it is guarded.
     */
    public interface OnItemChangeListener {
        void onItemsChanged();

        void onItemEdited(int position, String title);
    }

    private Context context;
    private ArrayList<String> items;
    private OnItemChangeListener listener;

    public CourseClassInputAdapter(Context context, OnItemChangeListener listener) {
        super();
        this.context = context;
        this.listener = listener;
        items = new ArrayList<>();
    }

    /**
     * Adds the placeholder title and calls onItemsChanged, like addItems and delete.
     */
    public void addDefaultItem() {
        items.add(context.getString(R.string.course_create_class_schedule_default_title));
        if (listener != null) {
            listener.onItemsChanged();
        }

        notifyDataSetChanged();
    }

    /**
     * An out-of-range position is ignored. Removing and then inserting at the same index replaces
     * the title and keeps the count the same.
     */
    public void updateItem(String name, int position) {
        if (position < items.size() && position >= 0) {
            items.remove(position);
            items.add(position, name);
            notifyDataSetChanged();
        }
    }

    /**
     * The names list must not be null, because addAll is called on it directly.
     */
    public void addItems(ArrayList<String> names) {
        items.addAll(names);
        if (listener != null) {
            listener.onItemsChanged();
        }

        notifyDataSetChanged();
    }

    public ArrayList<String> getItems() {
        return items;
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
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View itemView = convertView;
        if (null == itemView) {
            ViewHolder holder = new ViewHolder();
            itemView = LayoutInflater.from(context).inflate(R.layout.view_item_course_class_input, null);
            holder.seriesText = itemView.findViewById(R.id.tvSeries);
            holder.titleText = itemView.findViewById(R.id.tvTitle);
            holder.deleteText = itemView.findViewById(R.id.tvDelete);

            itemView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) itemView.getTag();
        // Numbering is one-based: position 0 shows "1".
        holder.seriesText.setText(Integer.toString(position + 1));
        holder.titleText.setText(getItem(position).toString());
        // The listeners are rebound on every getView, so the position each one captures matches
        // the row's current index.
        holder.titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    String content = getItem(position).toString();

                    // the default placeholder title is not passed on for editing
                    boolean isCustomized = context.getString(R.string.course_create_class_schedule_default_title)
                            .equals(content) ? false : true;
                    // Only content equal to the default title counts as not customised, so the
                    // editor receives "".
                    listener.onItemEdited(position, isCustomized ? content : "");
                }
            }
        });
        holder.deleteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes the item at the position captured at bind time. The notify then rebinds
                // the rows, so with three items, deleting position 1 leaves rows numbered 1 and 2.
                items.remove(position);
                if (listener != null) {
                    listener.onItemsChanged();
                }

                notifyDataSetChanged();
            }
        });


        return itemView;
    }

    private class ViewHolder {
        private TextView seriesText;
        private TextView titleText;
        private TextView deleteText;
    }
}
