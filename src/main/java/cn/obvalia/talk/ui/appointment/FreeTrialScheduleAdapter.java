/*
 * Shows one day's free-trial lesson slots as tappable cells and books a slot through two dialogs.
 * getView puts each Lesson's time text on a recycled cell and attaches a click listener. A tap
 * dismisses any open alert, logs an event and asks for confirmation, showing the course name and
 * the slot's time of day. Confirming calls ReserveApi.subscribeCurriculum with the teacher id,
 * lesson type, lesson length and the slot's stamp. On success a second dialog reports the booking
 * and closing it finishes the host activity with RESULT_OK, while a failure only shows a toast;
 * every cell gets the same green style.
 */
package cn.obvalia.talk.ui.appointment;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.schedule.Lesson;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.time.TimeFormatter;
import cn.obvalia.talk.ui.utils.api.ReserveApi;

import java.util.ArrayList;

public class FreeTrialScheduleAdapter extends BaseAdapter {

    /**
     * The constructor always overwrites this initial value, even with null, so the text that
     * reaches both dialogs is the caller's courseName.
     */
    private String courseName = "小星少儿官方课";

    /**
     * lessonType and lessonLength play no part in the display; they are passed unchanged to
     * ReserveApi.subscribeCurriculum when a slot is confirmed.
     */
    private int lessonType;
    private int lessonLength;

    /**
     * Serves as the inflater context and as the owner of every dialog; after a successful booking
     * setResult and finish are called on it, so it must be the screen that should close once a
     * slot is booked.
     */
    private Activity activity;
    /**
     * May be null, in which case getCount reports 0 rows, so getItem and getView are never reached
     * with a null list.
     */
    private ArrayList<Lesson> schedules;
    private long teacherId;

    /**
     * Keeps the caller's list itself rather than a copy, so changes the caller makes to it show up
     * the next time the list view asks for rows.
     */
    public FreeTrialScheduleAdapter(Activity activity,
                                    String courseName,
                                    long teacherId,
                                    int lessonType,
                                    int lessonLength,
                                    ArrayList<Lesson> schedules) {
        this.lessonType = lessonType;
        this.lessonLength = lessonLength;
        this.activity = activity;
        this.schedules = schedules;
        this.teacherId = teacherId;
        this.courseName = courseName;
    }

    @Override
    public int getCount() {
        return schedules == null ? 0 : schedules.size();
    }

    @Override
    public Object getItem(int i) {
        return schedules.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0; hasStableIds keeps BaseAdapter's default of false, so the list
        // view does not depend on these ids.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        FreeTrialScheduleHolder holder;
        // First use of a cell: inflate the shared schedule cell, cache its child views in a holder
        // stored as the view's tag, and hide the avatar once, since nothing in this adapter shows
        // it again.
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(
                    AppResources.LayoutResources.view_item_schedule_item_other, null);
            holder = new FreeTrialScheduleHolder();
            holder.titleView = view.findViewById(AppResources.IdResources.tvItem);
            holder.avatarView = (PictureView) view
                    .findViewById(AppResources.IdResources.pvAvatar);
            holder.rootView = view.findViewById(AppResources.IdResources.rootView);
            holder.avatarView.setVisibility(View.GONE);
            view.setTag(holder);
        } else {
            holder = (FreeTrialScheduleHolder) view.getTag();
        }

        final Lesson lesson = (Lesson) getItem(i);

        // Background and text colour are set on every bind, so a recycled cell always ends up with
        // the same free-slot look.
        holder.rootView.setBackgroundResource(
                AppResources.DrawableResources.bg_servicer_reserve_selected_myself);
        holder.titleView.setTextColor(activity.getResources().
                getColor(AppResources.ColorResources.main_green));

        holder.titleView.setText(lesson.timeText());

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing any alert that is already open keeps a single dialog on screen when
                // cells are tapped in quick succession.
                if (SDAlertDlg.isShowing(activity)) {
                    SDAlertDlg.dismissExisting(activity);
                }
                EventReporter.reportEvent(activity, "Demo_Appoint_Page", "点击时间");
                // The stamp is multiplied by 1000 before formatting, so it is held in seconds and
                // the formatter takes milliseconds; a stamp of 1700000000 becomes 1700000000000.
                // The confirmation text takes the course name first and the time second.
                SDAlertDlg.showWithTitle(activity.getString(AppResources.StringRes
                                .free_trial_schedule_confirm_dialog_title),
                        activity.getString(
                                AppResources.StringRes
                                        .free_trial_schedule_confirm_dialog_content,
                                courseName,
                                TimeFormatter.formatTimeOfDay(lesson.getStamp() * 1000L)),
                        activity,
                        new SDAlertDlg.ResultListener() {
                            @Override
                            public void onResult(boolean succeed) {
                                // succeed is true when the user confirms; false means the cancel
                                // button was pressed, which is only logged.
                                if (succeed) {
                                    EventReporter.reportEvent(activity, "Demo_Appoint_Page", "弹框点击确认预约");
                                    // The raw stamp in seconds, not the millisecond value used for
                                    // display, is what goes to the booking call.
                                    ReserveApi.subscribeCurriculum(activity,
                                            teacherId, lessonType,
                                            lessonLength,
                                            lesson.getStamp(),
                                            new ReserveApi.SubscribeCallback() {
                                                @Override
                                                public void onSucceed() {
                                                    // The success text takes its arguments in the
                                                    // reverse order of the confirmation text: time of
                                                    // day first, then course name.
                                                    SDAlertDlg.showWithTitle(activity.getString(AppResources
                                                                    .StringRes.free_trial_schedule_success_dialog_title),
                                                            activity.getString(
                                                                    AppResources.StringRes.free_trial_schedule_success_dialog_content,
                                                                    TimeFormatter.formatTimeOfDay(lesson.getStamp() * 1000L),
                                                                    courseName), activity,
                                                            new SDAlertDlg.ResultListener() {
                                                                @Override
                                                                public void onResult(boolean succeed) {
                                                                    EventReporter.reportEvent(activity, "Demo_Appoint_Page", "预约成功弹框点击确定");
                                                                    // The listener ignores succeed and the cancel button
                                                                    // is hidden, so closing this dialog in any way ends
                                                                    // the screen with RESULT_OK for its caller.
                                                                    activity.setResult(Activity.RESULT_OK);
                                                                    activity.finish();
                                                                }
                                                            }).setTitleGravity(Gravity.CENTER_HORIZONTAL)
                                                            .setCancelVisible(false)
                                                            .setConfirmText(
                                                                    activity.getString(AppResources
                                                                            .StringRes.ok));
                                                }

                                                @Override
                                                public void onFailed(String message) {
                                                    // On failure the screen stays open with the server's
                                                    // message shown as given, so the user can pick
                                                    // another slot.
                                                    ToastUtil.showToast(message);
                                                }
                                            });
                                } else {
                                    EventReporter.reportEvent(activity, "Demo_Appoint_Page", "弹框点击取消");
                                }
                            }
                        }).setTitleGravity(Gravity.CENTER_HORIZONTAL)
                        .setConfirmText(activity.getString(AppResources.StringRes.servicer_reverse_confirm_prompt2))
                        .setConfirmColor(AppResources.ColorResources.main_green);
            }
        });

        return view;
    }

    /**
     * Caches the three child views found once per inflated cell, so recycled cells skip the
     * lookups.
     */
    private class FreeTrialScheduleHolder {
        TextView titleView;
        View rootView;
        PictureView avatarView;
    }
}
