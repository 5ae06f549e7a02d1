/*
 * Adapts a list of strings to rows holding a radio button and a text view, and remembers one
 * selected position that getView uses to check exactly that row. Tapping a row stores its position
 * and calls notifyDataSetChanged, so every visible row rebinds and the previous check clears.
 * Callers read the choice through getSelectedPosition.
 */
package cn.obvalia.talk.ui.my.account;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.obvalia.talk.AppResources;

import java.util.ArrayList;

/**
 * 英语水平选择列表
 * One row per level text with a radio button; tapping a row makes it the only selected one.
 */
public class LevelAdapter extends BaseAdapter {

    private ArrayList<String> levels;
    /**
     * -1 until a row is tapped.
     */
    private int selectedPosition = -1;

    public LevelAdapter(ArrayList<String> levels) {
        this.levels = levels;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows instead of throwing; getItem has no such guard and needs a
        // non-null list.
        return null == levels ? 0 : levels.size();
    }

    @Override
    public Object getItem(int position) {
        return levels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (null == convertView) {
            viewHolder = new ViewHolder();
            // Rows are inflated only when no recycled view is passed; the holder tagged onto the
            // view saves the three lookups on later binds.
            convertView = LayoutInflater.from(parent.getContext()).inflate(
                    AppResources.LayoutResources.view_item_translation_language, parent, false);
            viewHolder.radio = convertView.findViewById(AppResources.IdResources.rbSelection);
            viewHolder.label = convertView.findViewById(AppResources.IdResources.tvLanguage);
            viewHolder.root = convertView.findViewById(AppResources.IdResources.rootView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.label.setText((String) getItem(position));
        // Checked state is set on every bind, both on and off, because a recycled row may still
        // show another position's check.
        viewHolder.radio.setChecked(position == selectedPosition);
        // Set on every bind so a recycled row selects its current position.
        viewHolder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedPosition = position;
                notifyDataSetChanged();
            }
        });
        return convertView;
    }

    private class ViewHolder {
        RadioButton radio;
        TextView label;
        View root;
    }
}
