/*
 * Shows translation target languages as a single-choice list, each row a radio button beside the
 * language name. Tapping a row's root view calls selectItem, which sets the selected flag on the
 * tapped TranslationLanguage, clears it on the others and redraws. getSelected later scans the
 * same objects for the chosen one. The adapter keeps the list reference the caller passes, so
 * flags it changes are visible through the caller's list too.
 */
package cn.obvalia.talk.ui.my.translation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.obvalia.talk.R;

import java.util.ArrayList;

public class LanguageAdapter extends BaseAdapter {

    /**
     * Caches a row's views on the inflated row through setTag, so recycled rows skip the
     * findViewById lookups.
     */
    class ViewHolder {
        TextView languageText;
        RadioButton radioButton;
        View rootView;
    }

    private Context context;
    private ArrayList<TranslationLanguage> items;

    public LanguageAdapter(Context context, ArrayList<TranslationLanguage> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Sets the flag for position and clears every other item, e.g. tapping row 2 of four leaves
     * only item 2 selected; notifyDataSetChanged then rebinds every radio button from the flags.
     */
    private void selectItem(int position) {
        for (int i = 0; i < getCount(); ++i) {
            TranslationLanguage lan = (TranslationLanguage) getItem(i);
            if (position == i) {
                lan.setSelected(true);
            } else {
                lan.setSelected(false);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Returns the first item whose flag is set, or null when no flag is set or the list is null or
     * empty.
     */
    public TranslationLanguage getSelected() {
        for (int i = 0; i < getCount(); ++i) {
            TranslationLanguage lan = (TranslationLanguage) getItem(i);
            if (lan.isSelected()) {
                return lan;
            }
        }

        return null;
    }

    public void setItems(ArrayList<TranslationLanguage> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so the adapter can be built before any data arrives.
        return items == null ? 0 : items.size();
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
        ViewHolder viewHolder;

        if (null == convertView) {
            viewHolder = new ViewHolder();

            convertView = LayoutInflater.from(context).inflate(R.layout.view_item_translation_language, null);
            viewHolder.radioButton = convertView.findViewById(R.id.rbSelection);
            viewHolder.languageText = convertView.findViewById(R.id.tvLanguage);
            viewHolder.rootView = convertView.findViewById(R.id.rootView);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final TranslationLanguage lan = (TranslationLanguage) getItem(position);
        viewHolder.radioButton.setChecked(lan.isSelected());
        viewHolder.languageText.setText(lan.getName());

        // The listener is replaced on each bind, so a recycled row always selects the position it
        // currently shows.
        viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectItem(position);
            }
        });

        return convertView;
    }
}
