/*
 * Lists durations given in seconds as radio-button rows labelled in whole hours. Tapping a row
 * returns its duration to the hosting Activity as a result. The constructor picks the checked row
 * by matching defaultLength, and getView checks only that row. A tap does not move the check mark;
 * it sets RESULT_OK with the seconds value and finishes the activity.
 */
package cn.obvalia.talk.ui.target;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources;

import java.util.ArrayList;

public class TimeLengthAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<Integer> lengths;

    /**
     * Searches linearly for the first entry equal to defaultLength; the Integer is unboxed for the
     * == comparison. If nothing matches, or the list is null, selectedPosition keeps its initial
     * value of 3. Field initializers run before the constructor body, so the declaration further
     * down does not overwrite a match.
     */
    public TimeLengthAdapter(Activity activity, ArrayList<Integer> lengths, int defaultLength) {
        this.activity = activity;
        this.lengths = lengths;
        if (null != this.lengths) {
            for (int i = 0; i < this.lengths.size(); i++) {
                if (this.lengths.get(i) == defaultLength) {
                    selectedPosition = i;
                    break;
                }
            }
        }
    }

    @Override
    public int getCount() {
        // A null list yields zero rows, so getItem and getView are never asked for a position.
        return null == lengths ? 0 : lengths.size();
    }

    @Override
    public Object getItem(int position) {
        // Integer division truncates to whole hours. For example, 5400 seconds shows as "1hours"
        // in a non-Chinese locale.
        return (lengths.get(position) / 3600) + (DisplayUtils.isChineseLanguage() ? "小时" : "hours");
    }

    @Override
    public long getItemId(int position) {
        return position + 1;
    }

    /**
     * The checked row used when no entry matches the default length.
     */
    private int selectedPosition = 3;

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (null == convertView) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(activity).inflate(AppResources.LayoutResources.view_item_translation_language, null);
            viewHolder.radioButton = convertView.findViewById(AppResources.IdResources.rbSelection);
            viewHolder.labelView = convertView.findViewById(AppResources.IdResources.tvLanguage);
            viewHolder.rootView = convertView.findViewById(AppResources.IdResources.rootView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        String item = (String) getItem(position);
        // Recycled rows may carry an old checked state, so every row is set explicitly.
        if (position == selectedPosition) {
            viewHolder.radioButton.setChecked(true);
        } else {
            viewHolder.radioButton.setChecked(false);
        }
        viewHolder.labelView.setText(item);
        viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends back the raw seconds value, not the hour label.
                Intent data = new Intent();
                data.putExtra("time_length_seconds", lengths.get(position));
                activity.setResult(Activity.RESULT_OK, data);
                activity.finish();
            }
        });
        return convertView;
    }

    class ViewHolder {
        RadioButton radioButton;
        TextView labelView;
        View rootView;
    }
}
