/*
 * Shows a single-choice list of durations in minutes for an Activity and ends that Activity with
 * the chosen value. The constructor picks which row starts checked, and a tap puts "time_length"
 * and the caller's "index" into the result and finishes. Rows only show labels and radio states;
 * nothing inside the adapter changes after construction.
 */
package cn.obvalia.talk.ui.course;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.obvalia.talk.R;

/**
 * 时长选择列表适配器
 */
public class TimeLengthAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * Sent back unchanged with the result so the caller can tell which entry the choice belongs
     * to.
     */
    private int resultIndex = 0;
    /**
     * The row checked when the requested duration is not in the list; index 3 is the 60-minute
     * entry of the default list.
     */
    private int selectedIndex = 3;
    private int timeLengths[] = {15, 30, 45, 60, 90, 120, 180, 240, 300, 600, 900, 1200, 1800, 3600};

    /**
     * 时长选择列表适配器
     *
     * @param activity    activity
     * @param timeLengths 可选时长列表，如果传null，则采用默认列表
     * @param resultIndex 随结果回传的索引值
     * @param selected    当前选择的时长
     */
    public TimeLengthAdapter(Activity activity, int timeLengths[], int resultIndex, int selected) {
        this.activity = activity;
        this.resultIndex = resultIndex;
        if (null != timeLengths) {
            this.timeLengths = timeLengths;
        }

        // The first matching entry wins. With no match the default index stays, so a custom list
        // with fewer than four entries then shows no row checked.
        for (int i = 0; i < this.timeLengths.length; ++i) {
            int duration = this.timeLengths[i];
            if (duration== selected) {
                selectedIndex = i;
                break;
            }
        }
    }
    @Override
    public int getCount() {
        return timeLengths.length;
    }

    @Override
    public Object getItem(int position) {
        return timeLengths[position] + activity.getString(R.string.mins_unit);
    }

    @Override
    public long getItemId(int position) {
        return position + 1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        if (null == convertView) {
            viewHolder = new ViewHolder();
            LayoutInflater layoutInflater = LayoutInflater.from(activity);
            convertView = layoutInflater.inflate(R.layout.view_item_translation_language, null);
            (viewHolder).radio = (RadioButton) convertView.findViewById(R.id.rbSelection);
            (viewHolder).label = (TextView) convertView.findViewById(R.id.tvLanguage);
            (viewHolder).root = convertView.findViewById(R.id.rootView);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        String timeLength = (String) getItem(position);

        (viewHolder).radio.setChecked(position == selectedIndex);
        (viewHolder).label.setText(timeLength);
        (viewHolder).root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                // Returns the raw number of minutes rather than the label from getItem, and the
                // activity closes at once.
                data.putExtra("time_length", timeLengths[position]);
                data.putExtra("index", resultIndex);
                activity.setResult(Activity.RESULT_OK, data);
                activity.finish();
            }
        });
        return convertView;
    }

    class ViewHolder {
        RadioButton radio;
        TextView label;
        View root;
    }
}
