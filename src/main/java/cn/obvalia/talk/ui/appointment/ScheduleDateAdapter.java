/*
 * Binds a list of date timestamps to RecyclerView cells showing month.day and a weekday or today
 * label. One index is selected at a time and its texts are drawn in main_yellow. A tap or a call
 * to selectDate moves the selection, redraws all cells and tells the listener. hasNext and
 * hasPrevious let a caller step through the dates.
 */
package cn.obvalia.talk.ui.appointment;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.cydevex.util.DateUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.ui.utils.time.TimeFormatter;

import java.util.ArrayList;

/**
 * 排班信息日期Adapter
 */
public class ScheduleDateAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * The constructor copies the passed list into this one, while setDates adopts the caller's
     * list itself. Since setDates ignores null, dates stays non-null.
     */
    private ArrayList<Long> dates = new ArrayList<>();
    /**
     * Starts at 0, so the first date is highlighted until selectDate moves it.
     */
    private int selectedIndex;
    private OnDateSelectedListener listener;

    public ScheduleDateAdapter(Context context, ArrayList<Long> dates) {
        this.context = context;
        this.dates.addAll(dates);
    }

    @Override
    public int getItemCount() {
        return dates == null ? 0 : dates.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored; every cell uses the same DateHolder.
        return createDateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because onCreateViewHolder only creates DateHolder instances.
        bindDateHolder((DateHolder) viewHolder, position);
    }

    public void setListener(OnDateSelectedListener listener) {
        this.listener = listener;
    }

    public void setDates(ArrayList<Long> dates) {
        if (null != dates) {
            this.dates = dates;
            notifyDataSetChanged();
        }
    }

    /**
     * 日期项的ViewHolder
     */
    public static class DateHolder extends RecyclerView.ViewHolder {
        public TextView dateText;
        public TextView weekDayText;
        public View rootView;

        public DateHolder(View itemView, TextView dateText, TextView weekDayText, View rootView) {
            super(itemView);
            this.dateText = dateText;
            this.weekDayText = weekDayText;
            this.rootView = rootView;
        }
    }

    public DateHolder createDateHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(AppResources.LayoutResources.view_item_my_schedule_table_date, null);
        TextView dateTextView = v.findViewById(AppResources.IdResources.tvDate);
        TextView weekDayTextView = v.findViewById(AppResources.IdResources.tvWeekDay);
        View rootView = v.findViewById(AppResources.IdResources.rootView);
        return new DateHolder(v, dateTextView, weekDayTextView, rootView);
    }

    /**
     * 绑定ViewHolder
     *
     * @param holder ViewHolder
     */
    public void bindDateHolder(DateHolder holder, final int position) {
        // Each value is compared with System.currentTimeMillis() below, so it is used as a
        // millisecond timestamp.
        Long timeData = dates.get(position);
        //设置时间
        holder.dateText.setText((DateUtils.getMonth(timeData) + 1) + "." + DateUtils.getDayOfMonth(timeData));
        //设置星期
        if (DateUtils.isSameDay(timeData, System.currentTimeMillis())) {
            holder.weekDayText.setText(context.getResources().getString(AppResources.StringRes.today));
        } else {
            int dayOfWeek = DateUtils.getDayOfWeek(timeData);
            holder.weekDayText.setText(TimeFormatter.getWeekDayName(context, dayOfWeek));
        }
        //事件监听
        holder.rootView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectDate(position);
            }
        });
        //刷新日期UI
        if (position == selectedIndex) {
            holder.dateText.setTextColor(context.getResources().getColor(AppResources.ColorResources.main_yellow));
            holder.weekDayText.setTextColor(context.getResources().getColor(AppResources.ColorResources.main_yellow));
        } else {
            holder.dateText.setTextColor(context.getResources().getColor(AppResources.ColorResources.text_color_50));
            holder.weekDayText.setTextColor(context.getResources().getColor(AppResources.ColorResources.text_color_50));
        }
    }

    /**
     * Ignores the current index and any index outside 0 to getItemCount() - 1, where getItemCount() is the date count.
     * The listener hears only real changes.
     */
    public void selectDate(int pos) {
        if (selectedIndex != pos && pos < getItemCount() && pos >= 0) {
            selectedIndex = pos;
            // Redraws every cell so the old highlight is cleared and the new one drawn.
            notifyDataSetChanged();
            if (listener != null) {
                listener.onDateSelected(pos);
            }
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * True while a later date exists. With no dates getItemCount() - 1 is -1, so this is false. selectedIndex
     * starts at 0.
     */
    public boolean hasNext() {
        return selectedIndex < (getItemCount() - 1);
    }

    /**
     * False at index 0, including when the list is empty.
     */
    public boolean hasPrevious() {
        return selectedIndex > 0;
    }

    public interface OnDateSelectedListener {
        void onDateSelected(int index);
    }

}
