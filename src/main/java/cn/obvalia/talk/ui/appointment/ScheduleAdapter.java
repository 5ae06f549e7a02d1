/*
 * Binds one day's Lesson cells to a grid and lets the user open or close each free cell. Tapping a
 * cell with no occupying student opens an XCEditSheet with three scope choices. The chosen value
 * goes to toggleReserve, which calls ReserveApi2.closeReserve or openReserve depending on
 * isOpen(). On success it flips the open flag, reports the lesson and value to the listener, and
 * redraws. Occupied cells ignore taps and show the reserved marker instead.
 */
package cn.obvalia.talk.ui.appointment;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.ui.widget.XCEditSheet;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.schedule.Lesson;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.api.ReserveApi2;

import java.util.ArrayList;

/**
 * 排班信息Adapter
 */
public class ScheduleAdapter extends BaseAdapter {

    /**
     * Must be an Activity: it is cast for XCEditSheet.show and for the loading dialog in
     * toggleReserve.
     */
    private Context context;
    private ArrayList<Lesson> items;
    private OnReserveChangedListener listener;

    public ScheduleAdapter(Context context, ArrayList<Lesson> items) {
        this.context = context;
        this.items = items;
    }

    public void setListener(OnReserveChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Swaps the list reference and redraws; a null list shows an empty grid because getCount()
     * returns 0.
     */
    public void setItems(ArrayList<Lesson> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        // position must be below getCount(); there is no bounds check here.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ScheduleAdapter.ItemHolder holder;

        if (view == null) {
            holder = new ItemHolder();
            view = LayoutInflater.from(context).inflate(AppResources.LayoutResources.view_item_schedule_item, null);
            holder.label = view.findViewById(AppResources.IdResources.tvItem);
            holder.reservedView = view.findViewById(AppResources.IdResources.vgReserved);
            // The holder is kept as the view tag so recycled views reuse their looked-up children.
            view.setTag(holder);
        } else {
            holder = (ScheduleAdapter.ItemHolder) view.getTag();
        }

        //绑定数据
        final Lesson lesson = (Lesson) getItem(position);
        holder.label.setText(lesson.timeText());
        //事件监听
        holder.label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //没有占课学生时，可以点击设置上课时间
                if (!lesson.hasOccupy()) {
                    // This local list hides the adapter's items field inside the click handler.
                    ArrayList<XCEditSheet.SheetItem> items = new ArrayList<>();
                    String selectDayStr = context.getString(AppResources.StringRes.my_reserve_apply_to_select_day);
                    String everyDayStr = context.getString(AppResources.StringRes.my_reserve_apply_to_every_day);
                    String everyWeekStr = context.getString(AppResources.StringRes.my_reserve_apply_to_every_week);
                    // Calendar days run from 1 for Sunday to 7 for Saturday; weekDays starts on
                    // Monday, so Monday gives 0 and Sunday gives 6.
                    int dayOfWeek = lesson.getDayOfWeek();
                    String[] weekDays = context.getResources().getStringArray(AppResources.ArrayResources.week_day_lis_num);

                    // For example, dayOfWeek 4 (Wednesday) gives index 2, and that name fills the
                    // placeholder of the every-week string.
                    String fomatStr = String.format(everyWeekStr, weekDays[dayOfWeek > 1 ? dayOfWeek - 2 : 6]);
                    // The number given to each sheet item is what onEditItemSelected receives. It
                    // travels unchanged as edit into ReserveApi2 and onReserveChanged.
                    items.add(new XCEditSheet.SheetItem(10, selectDayStr));
                    items.add(new XCEditSheet.SheetItem(1, everyDayStr));
                    items.add(new XCEditSheet.SheetItem(0, fomatStr));

                    // The sheet title uses the close wording for an open lesson and the open
                    // wording otherwise, matching the branch toggleReserve will take.
                    String title = lesson.isOpen() ? context.getString(AppResources.StringRes.my_reserve_apply_close, lesson.timeText())
                            : context.getString(AppResources.StringRes.my_reserve_apply_open, lesson.timeText());
                    XCEditSheet.show((Activity) context, title, items, new XCEditSheet.EditSheetListener() {
                        @Override
                        public void onEditItemSelected(int value) {
                            toggleReserve(value, lesson);
                        }
                    });
                }
            }
        });
        //判断UI状态：是否被占课等
        holder.reservedView.setVisibility(View.GONE);
        // Occupied is checked before open, so an occupied lesson shows the marker whatever its
        // open flag is.
        if (lesson.hasOccupy()) {
            holder.reservedView.setVisibility(View.VISIBLE);
        } else if (lesson.isOpen()) {
            // 可预约
            holder.label.setBackgroundResource(AppResources.DrawableResources.bg_reserve_selected);
            holder.label.setTextColor(context.getResources().getColor(AppResources.ColorResources.white));
        } else {
            holder.label.setBackgroundResource(AppResources.DrawableResources.bg_reserve);
            holder.label.setTextColor(context.getResources().getColor(AppResources.ColorResources.text_color_50));
        }
        return view;
    }

    private class ItemHolder {
        TextView label;
        View reservedView;
    }

    /**
     * The branch is picked from isOpen() when the request is sent. A loading dialog is shown
     * before the request and dismissed in both success and error callbacks.
     */
    private void toggleReserve(final int edit, final Lesson lesson) {
        final Activity activity = (Activity) context;
        if (lesson.isOpen()) {
            EventReporter.reportEvent(context, "set_reserve_time", "取消时间");
            LoadingDialog.show(activity);
            ReserveApi2.closeReserve(lesson.getStamp(), edit, new ReserveApi2.CloseCallback() {
                @Override
                public void onSuccess() {
                    LoadingDialog.dismiss(activity);
                    // Flips the flag read at callback time; because this branch started from an
                    // open lesson, it normally ends closed.
                    lesson.setOpen(!lesson.isOpen());
                    if (listener != null) {
                        // The listener runs before the redraw; ScheduleTimeSliceFragment forwards
                        // it to provider.applySchedule.
                        listener.onReserveChanged(lesson, edit);
                    }
                    notifyDataSetChanged();
                }

                @Override
                public void onError(String error) {
                    LoadingDialog.dismiss(activity);
                    ToastUtil.showLongToast(error);
                }
            });
        } else {
            EventReporter.reportEvent(context, "set_reserve_time", "选择时间");
            LoadingDialog.show(activity);
            ReserveApi2.openReserve(lesson.getStamp(), edit, new ReserveApi2.OpenCallback() {
                @Override
                public void onSuccess() {
                    LoadingDialog.dismiss(activity);
                    // Flips the flag read at callback time; because this branch started from a
                    // closed lesson, it normally ends open.
                    lesson.setOpen(!lesson.isOpen());
                    if (listener != null) {
                        listener.onReserveChanged(lesson, edit);
                    }
                    notifyDataSetChanged();
                }

                @Override
                public void onError(String error) {
                    LoadingDialog.dismiss(activity);
                    // On error the lesson is left as it was and only the message is shown.
                    ToastUtil.showLongToast(error);
                }
            });
        }
    }

    /**
     * edit is the sheet value the user picked.
     */
    public interface OnReserveChangedListener {
        void onReserveChanged(Lesson lesson, int edit);
    }
}
