/*
 * Lists fixed lesson durations in minutes as radio rows and hands the tapped one back to the
 * hosting Activity. The constructor maps the caller's current duration to a row index, and getView
 * draws each row with that row checked. A tap puts the minutes under the "time_length" extra, sets
 * RESULT_OK and finishes the Activity, so the adapter must be built with the Activity that was
 * started for a result.
 */
package cn.obvalia.talk.ui.directbroadcasting;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources;

public class DurationAdapter extends BaseAdapter {
    private Activity activity;
    /**
     * Row 1 (30 minutes) stays checked when the constructor finds no exact match, for example for
     * a selectedDuration of 45.
     */
    private int selectedIndex = 1;
    private int[] durations = {15, 30, 60, 90, 120, 150, 180};


    class ViewHolder {
        RadioButton radioButton;
        TextView languageText;
        View rootView;
    }

    public DurationAdapter(Activity activity, int selectedDuration) {
        this.activity = activity;
        // Linear search that stops at the first equal entry; a selectedDuration of 60 gives index
        // 2.
        for (int i = 0; i < durations.length; i++) {
            if (durations[i] == selectedDuration) {
                selectedIndex = i;
                break;
            }
        }
    }

    @Override
    public int getCount() {
        return durations.length;
    }

    @Override
    public Object getItem(int position) {
        // Builds the label from the minutes plus a unit suffix chosen by DisplayUtils.isChinese().
        // getView casts this result to String, so it must stay a String.
        return new StringBuilder().append(durations[position]).append(DisplayUtils.isChinese() ? "分钟" : "mins").toString();
    }

    @Override
    public long getItemId(int position) {
        // Ids count from 1, so position 0 gets id 1.
        return position + 1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(activity).
                    inflate(AppResources.LayoutResources.view_item_translation_language, null);
            viewHolder.radioButton = convertView.findViewById(AppResources.IdResources.rbSelection);
            viewHolder.languageText = convertView.findViewById(AppResources.IdResources.tvLanguage);
            viewHolder.rootView = convertView.findViewById(AppResources.IdResources.rootView);
            convertView.setTag(viewHolder);
            // Rows in a list need AbsListView params; each row is fixed at 45dp tall and fills the
            // width.
            convertView.setLayoutParams(
                    new AbsListView.LayoutParams(
                            AbsListView.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(45, activity)));
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        String durationLabel = (String) getItem(position);
        if (position == selectedIndex) {
            viewHolder.radioButton.setChecked(true);
        } else {
            viewHolder.radioButton.setChecked(false);
        }
        viewHolder.languageText.setText(durationLabel);
        // The listener is set again on every bind, so a recycled row returns the duration at its
        // current position, not the one it was inflated for.
        viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra("time_length", durations[position]);
                activity.setResult(Activity.RESULT_OK, data);
                activity.finish();
            }
        });
        return convertView;
    }
}
