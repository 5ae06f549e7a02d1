/*
 * Shows one day's TimeSlot rows and lets the user book or cancel each slot. Tapping a row opens a
 * MakeAppointmentDlg: a held slot goes to ReserveApi.cancelSectionTime and a free one to
 * ReserveApi.checkHoldTime. After the server call succeeds, the slot's held flag is flipped
 * locally and notifyDataSetChanged() redraws the row. A successful booking also posts
 * kScheduleApplySuccess on EventBus and calls the listener with the slot stamp. If hasTime is
 * true, a success dialog follows; otherwise onFinished() is called at once.
 */
package cn.obvalia.talk.ui.appointment;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.cydevex.EnumHolder;
import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.util.DisplayUtils;
import cn.cydevex.util.image.DrawableUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.schedule.TimeSlot;
import cn.obvalia.talk.ui.dialog.MakeAppointmentDlg;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.api.ReserveApi;
import cn.obvalia.talk.ui.utils.text.SpanUtils;

import java.util.ArrayList;

/**
 * 某一天所有时间段的Adapter
 */
public class OtherScheduleAdapter extends BaseAdapter {
    /**
     * Used to inflate rows, read strings and colors, and host every dialog opened from a row.
     */
    private Activity activity;
    /**
     * Held by reference, so the setHeld calls below change the same TimeSlot objects the caller
     * passed in.
     */
    private ArrayList<TimeSlot> items;
    /**
     * userId and courseType are used only as arguments to checkHoldTime when booking.
     */
    private long userId;
    private int courseType;
    private OnAppointmentListener listener;
    /**
     * Put in front of slot.timeText() in each dialog message, so the user sees which class and
     * time is meant.
     */
    private String classTitle;

    /**
     * listener may be null; each call on it below checks first.
     */
    public OtherScheduleAdapter(Activity context, long userId, String classTitle, int courseType, ArrayList<TimeSlot> items, OnAppointmentListener listener) {
        this.activity = context;
        this.items = items;
        this.userId = userId;
        this.courseType = courseType;
        this.classTitle = classTitle;
        this.listener = listener;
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
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        OtherItemHolder holder;
        //初始化视图
        if (convertView == null) {
            holder = new OtherItemHolder();
            convertView = LayoutInflater.from(activity).inflate(AppResources.LayoutResources.view_item_schedule_item_other, null);
            holder.titleView = convertView.findViewById(AppResources.IdResources.tvItem);
            holder.avatarView = convertView.findViewById(AppResources.IdResources.pvAvatar);
            holder.rootView = convertView.findViewById(AppResources.IdResources.rootView);
            //initialize subviews
            holder.avatarView.setVisibility(View.GONE);

            // The holder is kept as the view tag, so a recycled row skips the findViewById
            // lookups.
            convertView.setTag(holder);
        } else {
            holder = (OtherItemHolder) convertView.getTag();
        }

        //对实体进行绑定
        final TimeSlot slot = (TimeSlot) getItem(position);
        holder.titleView.setText(slot.timeText());
        //展示已经预约、未预约时间
        if (slot.isHeld()) {
            holder.avatarView.setVisibility(View.VISIBLE);
            holder.rootView.setBackgroundResource(AppResources.DrawableResources.bg_servicer_reserve_selected);
            holder.titleView.setTextColor(activity.getResources().getColor(AppResources.ColorResources.text_color_92));
            // Loads the image from getAvatarUrl() into the avatar view, with default_avatar shown
            // as the placeholder.
            ServiceLocator.getPushService().displayWithPlaceholder(ServiceLocator.getHttpClient().getAvatarUrl(), holder.avatarView, AppResources.MipmapResources.default_avatar);
        } else {
            holder.rootView.setBackgroundResource(AppResources.DrawableResources.bg_servicer_reserve_selected_myself);
            holder.titleView.setTextColor(activity.getResources().getColor(AppResources.ColorResources.main_green));
            holder.avatarView.setVisibility(View.GONE);
        }
        //设置事件监听
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isHeld() is read at click time, not bind time, so a flip made by an earlier
                // callback is already seen.
                if (slot.isHeld()) {//取消预约
                    EventReporter.reportEvent(activity, "Book_Mini_Class","点击时间取消");
                    MakeAppointmentDlg.show(
                            activity.getString(AppResources.StringRes.official_class_cancel_tip, classTitle + slot.timeText()),
                            activity, new MakeAppointmentDlg.ResultListener() {
                                @Override
                                public void onResult(boolean confirm, boolean check) {
                                    // check is the checkbox state from the option set by
                                    // setCheckOption(false, true, ...) at the end of this call
                                    // chain. It is passed unchanged to cancelSectionTime.
                                    if (confirm) {
                                        if (check) {
                                            EventReporter.reportEvent(activity, "Book_Mini_Class","勾选<取消自动预约>");
                                        }
                                        ReserveApi.cancelSectionTime(slot.getStamp(), check, new ReserveApi.ActionCallback() {
                                            @Override
                                            public void onSucceed() {
                                                EventReporter.reportEvent(activity, "Book_Mini_Class","取消预约成功");
                                                // The local flag changes only after the server
                                                // reports success; on failure the row stays held and
                                                // only the message is toasted.
                                                slot.setHeld(false);
                                                notifyDataSetChanged();
                                            }

                                            @Override
                                            public void onFailed(String message) {
                                                ToastUtil.showLongToast(message);
                                            }
                                        });
                                    }
                                }
                            }).setConfirmColor(AppResources.ColorResources.main_green)
                            .setCheckOption(false, true, activity.getString(AppResources.StringRes.appointment_cancel_auto_schedule));
                } else {//预约时间
                    EventReporter.reportEvent(activity, "Book_Mini_Class","点击时间预约");
                    MakeAppointmentDlg.show(
                            activity.getString(AppResources.StringRes.official_class_reserve_tip, classTitle + slot.timeText()),
                            activity, new MakeAppointmentDlg.ResultListener() {
                                @Override
                                public void onResult(boolean confirm, boolean check) {
                                    if (confirm) {
                                        // The booking dialog's checkbox is configured with
                                        // setCheckOption(true, ...), so this event is reported
                                        // only when the user left it unticked.
                                        if (!check) {
                                            EventReporter.reportEvent(activity, "Book_Mini_Class","取消勾选自动预约");
                                        }
                                        //请求后台预约
                                        ReserveApi.checkHoldTime(userId, courseType, check, slot.getStamp(), new ReserveApi.HoldTimeCallback() {
                                            @Override
                                            public void onFailed(String message) {
                                                ToastUtil.showLongToast(message);
                                            }

                                            // Every onHasTime call is treated as a booked slot;
                                            // hasTime only decides between the success dialog and
                                            // finishing at once.
                                            @Override
                                            public void onHasTime(boolean hasTime) {
                                                EventReporter.reportEvent(activity, "Book_Mini_Class","预约时间成功");
                                                // ScheduleTimeSliceFragment.onEventMainThread
                                                // receives this and redraws its grid.
                                                de.greenrobot.event.EventBus.getDefault().post(new EnumHolder(AppointmentEvent.kScheduleApplySuccess));
                                                slot.setHeld(true);
                                                notifyDataSetChanged();
                                                if (listener != null) {
                                                    // The listener gets the stamp before any success
                                                    // dialog appears, whatever hasTime is.
                                                    listener.onAppointmentMade(slot.getStamp());
                                                }
                                                if (hasTime) {
                                                    String dled_title = activity.getString(AppResources.StringRes.appointment_success_dlg_title);
                                                    String subString = activity.getString(AppResources.StringRes.appointment_success_tip_sub);

                                                    // subString is appended at the end, so indexOf
                                                    // returns its start unless the same text already
                                                    // appears earlier. For a 10-character message plus a
                                                    // 4-character sub text, subIndex is 10.
                                                    String dlg_content_str = activity.getString(AppResources.StringRes.appointment_success_tip, classTitle + slot.timeText()) + subString;
                                                    int subIndex = dlg_content_str.indexOf(subString);
                                                    int dlg_content_sub_color = activity.getResources().getColor(AppResources.ColorResources.text_color_92);
                                                    // Given in dp and converted to pixels by dpToPx
                                                    // below.
                                                    float dlg_content_size = 14.0f;

                                                    EventReporter.reportEvent(activity, "Book_Mini_Class","预约成功弹框弹出");

                                                    // The title is colored main_yellow starting at index
                                                    // 0, with its full length as the second argument.
                                                    // For the content, subIndex and subString.length()
                                                    // are passed to color and size the appended sub
                                                    // text.
                                                    SDAlertDlg dlg = SDAlertDlg.showWithTitle(SpanUtils.setColor(0, dled_title.length(), dled_title, activity.getResources().getColor(AppResources.ColorResources.main_yellow)),
                                                            SpanUtils.setColorAndSize(subIndex, subString.length(), dlg_content_str, dlg_content_sub_color, DisplayUtils.dpToPx(dlg_content_size, activity)),
                                                            activity, new SDAlertDlg.ResultListener() {
                                                                @Override
                                                                public void onResult(boolean confirm) {
                                                                    // confirm comes from the button labelled with
                                                                    // appointment_success_more_button and only reports
                                                                    // an event. The other button, labelled
                                                                    // appointment_success_confirm_button, ends the flow
                                                                    // through onFinished().
                                                                    if (confirm) {
                                                                        EventReporter.reportEvent(activity, "Book_Mini_Class","继续预约点击");
                                                                    } else {
                                                                        EventReporter.reportEvent(activity, "Book_Mini_Class","完成预约点击");
                                                                        if (listener != null) {
                                                                            listener.onFinished();
                                                                        }
                                                                    }
                                                                }
                                                            });
                                                    // The dialog returned by showWithTitle is configured
                                                    // afterwards, so these setters apply to a dialog
                                                    // that is already showing.
                                                    dlg.setTitleGravity(Gravity.CENTER_HORIZONTAL)
                                                            .setCancelText(activity.getString(AppResources.StringRes.appointment_success_confirm_button))
                                                            .setConfirmText(activity.getString(AppResources.StringRes.appointment_success_more_button))
                                                            .setConfirmColor(AppResources.ColorResources.main_green)
                                                            .setTitleIcon(DrawableUtils.getDrawable(activity, AppResources.DrawableResources.icon_appointment_success));
                                                } else {
                                                    // With hasTime false, no success dialog is shown and
                                                    // the flow ends right after the booking.
                                                    if (listener != null) {
                                                        listener.onFinished();
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }
                            }).setConfirmColor(AppResources.ColorResources.main_green)
                            .setCheckOption(true, true, activity.getString(AppResources.StringRes.appointment_auto_schedule));
                }
            }
        });
        return convertView;
    }

    /**
     * Caches the three views a row binds, so recycling skips the lookups.
     */
    private class OtherItemHolder {
        TextView titleView;
        View rootView;
        PictureView avatarView;
    }

    /**
     * onAppointmentMade receives the stamp of each booked slot; onFinished marks the end of a
     * booking flow.
     */
    public interface OnAppointmentListener {
        void onAppointmentMade(long stamp);

        void onFinished();
    }
}
