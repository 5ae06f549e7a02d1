/*
 * Lists the scheduled lessons of a series with a number, title, date and time span, plus controls
 * that depend on a Mode fixed at construction. Read-only rows show a playback label whose taps go
 * to OnPlaybackClickListener. Edit rows show an edit button for hidden items. Root rows show edit
 * and delete buttons, and delete removes the item from the list the caller passed in. getView sets
 * each mode's base visibility once per inflated view, then updates the per-item state on every
 * bind.
 */
package cn.obvalia.talk.ui.directbroadcasting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import cn.cydevex.util.DateUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.broadcast.LessonItem;

public class ScheduleAdapter extends BaseAdapter {

    /**
     * Callbacks receive the LessonItem bound to the tapped row; both listeners are optional, and a
     * tap with no listener set does nothing.
     */
    public interface OnEditClickListener {
        void onEditClick(LessonItem lessonItem);
    }

    public interface OnPlaybackClickListener {
        void onPlaybackClick(LessonItem lessonItem);
    }

    private class ViewHolder {
        private TextView seriesText;
        private TextView titleText;
        private TextView dateText;
        private TextView timeText;
        private TextView playbackText;
        private ImageView editButton;
        private ImageView deleteButton;
    }

    /**
     * The mode is chosen once in the constructor and has no setter. getView relies on this, since
     * it sets the base visibility only when a row is inflated.
     */
    public enum Mode {
        kReadOnly,
        kEditMode,
        kRootMode
    }
    private Context context;

    private ArrayList<LessonItem> items;

    private OnEditClickListener editListener;

    private OnPlaybackClickListener playbackListener;

    private Mode mode;

    public ScheduleAdapter(Context context, Mode mode,
                           ArrayList<LessonItem> items) {
        this.context = context;
        // The list is kept by reference, so a delete in root mode also removes the item from the
        // caller's list.
        this.items = items;
        this.mode = mode;
    }

    public void setEditListener(OnEditClickListener listener) {
        editListener = listener;
    }

    public void setPlaybackListener(OnPlaybackClickListener listener) {
        this.playbackListener = listener;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            ViewHolder viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).
                    inflate(AppResources.LayoutResources.
                            view_item_series_direct_broadcasting_time_schedule, null);
            viewHolder.deleteButton = convertView.findViewById(AppResources.IdResources.imvDelete);
            viewHolder.editButton = convertView.findViewById(AppResources.IdResources.imvEdit);
            viewHolder.seriesText = convertView.findViewById(AppResources.IdResources.tvSeries);
            viewHolder.titleText = convertView.findViewById(AppResources.IdResources.tvTitle);
            viewHolder.dateText = convertView.findViewById(AppResources.IdResources.tvDate);
            viewHolder.timeText = convertView.findViewById(AppResources.IdResources.tvTime);
            viewHolder.playbackText = convertView.findViewById(AppResources.IdResources.tvPlayback);
            // Read-only mode shows only the playback label, edit mode only the edit button, and
            // root mode both buttons without the label.
            if (mode == Mode.kReadOnly) {
                viewHolder.playbackText.setVisibility(View.VISIBLE);
                viewHolder.deleteButton.setVisibility(View.GONE);
                viewHolder.editButton.setVisibility(View.GONE);
            } else if (mode == Mode.kEditMode) {
                viewHolder.playbackText.setVisibility(View.GONE);
                viewHolder.deleteButton.setVisibility(View.GONE);
                viewHolder.editButton.setVisibility(View.VISIBLE);
            } else {
                viewHolder.playbackText.setVisibility(View.GONE);
                viewHolder.deleteButton.setVisibility(View.VISIBLE);
                viewHolder.editButton.setVisibility(View.VISIBLE);
            }
            convertView.setTag(viewHolder);
        }
        final ViewHolder holder = (ViewHolder) convertView.getTag();
        final LessonItem item = (LessonItem) getItem(position);
        // Rows are numbered from 1 by position, so after a delete the rows below are renumbered on
        // the redraw.
        holder.seriesText.setText(Integer.toString(position + 1));
        holder.titleText.setText(item.getTitle());
        // Begin and end times are stored in seconds and scaled to milliseconds; a begin time of
        // 90000 becomes 90000000 ms. The time cell then reads start, space, dash, end, for example
        // "10:00 -11:00".
        holder.dateText.setText(
                DateUtils.formatTime(
                        item.getBeginTime() * 1000L, "MM-dd"));
        holder.timeText.setText(
                DateUtils.formatTime(item.getBeginTime() * 1000L,
                        "HH:mm") + " -" + DateUtils.formatTime(item.getEndTime() * 1000L, "HH:mm"));
        if (mode == Mode.kReadOnly) {
            // Processing takes priority over playback. A processing label has no click action, and
            // a row with neither state hides the label. The listener is cleared in both cases
            // because the view may be recycled from a playback row.
            if (item.isPlayShow()) {
                holder.playbackText.setVisibility(View.VISIBLE);
                holder.playbackText.setTextColor(context.getResources().getColor(AppResources.ColorResources.color_d0));
                holder.playbackText.setText(context.getString(AppResources.StringRes.direct_broadcasting_video_processing));
                holder.playbackText.setOnClickListener(null);
            } else if (item.isPlayback()) {
                holder.playbackText.setVisibility(View.VISIBLE);
                holder.playbackText.setTextColor(context.getResources().getColor(AppResources.ColorResources.main_yellow));
                holder.playbackText.setText(context.getString(AppResources.StringRes.live_schedule_playback));
                holder.playbackText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (playbackListener != null) {
                            playbackListener.onPlaybackClick(item);
                        }
                    }
                });
            } else {
                holder.playbackText.setVisibility(View.GONE);
                holder.playbackText.setOnClickListener(null);
            }
        } else {
            // Edit and root modes both wire the edit button. The listener is replaced on each bind
            // so it reports this row's item.
            holder.editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (editListener != null) {
                        editListener.onEditClick(item);
                    }
                }
            });
            if (mode == Mode.kRootMode) {
                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removes the item by equality from the shared list and redraws; the
                        // contains check turns a second tap on a stale row into a no-op.
                        if (items.contains(item)) {
                            items.remove(item);
                            notifyDataSetChanged();
                        }
                    }
                });
            }
            // In edit mode the edit button shows only for hidden items, overriding the visibility
            // set at inflate time; root mode leaves it visible.
            if (mode == Mode.kEditMode) {
                if (item.isHidden()) {
                    holder.editButton.setVisibility(View.VISIBLE);
                } else {
                    holder.editButton.setVisibility(View.GONE);
                }
            }
        }
        return convertView;
    }
}
