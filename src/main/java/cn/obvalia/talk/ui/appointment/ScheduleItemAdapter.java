/*
 * Shows one day's slots in a teacher's timetable and acts on taps according to who holds each
 * slot. getView colours a cell green when the Lesson is free, or grey with an icon or the holder's
 * avatar when it is occupied. A tap on a free slot books it through one of two ReserveApi calls,
 * chosen by the adapter's CourseType. A tap on a slot held by the signed-in user either cancels it
 * after a dialog or opens the cancel-reason screen. Successful booking or cancelling edits the
 * Lesson object in place through reserveSchedule or clearSchedule and then redraws, so the list
 * items are the state this adapter shares with its caller.
 */
package cn.obvalia.talk.ui.appointment;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.cydevex.account.AccountManager;
import cn.cydevex.net.HttpTask;
import cn.cydevex.ui.widget.PictureView;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.chat.TeacherInfo;
import cn.obvalia.talk.course.Course;
import cn.obvalia.talk.course.CourseType;
import cn.obvalia.talk.course.HomeModuleType;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.schedule.ClassType;
import cn.obvalia.talk.schedule.Lesson;
import cn.obvalia.talk.ui.appointment.kt.AppointmentActivity;
import cn.obvalia.talk.ui.appointment.kt.CancelAppointmentReasonActivity;
import cn.obvalia.talk.ui.course.detail.CourseDetailState;
import cn.obvalia.talk.ui.course.detail.single.ordinary.CourseDetailActivity;
import cn.obvalia.talk.ui.dialog.MakeAppointmentDlg;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.ProfileLauncher;
import cn.obvalia.talk.ui.utils.api.CurriculumApi;
import cn.obvalia.talk.ui.utils.api.ReserveApi;

import java.util.ArrayList;

public class ScheduleItemAdapter extends BaseAdapter{

    /**
     * Must be an Activity whenever a cancel path is reached, because both cancel branches cast it;
     * the other paths only need a Context.
     */
    private Context context;
    /**
     * Chooses the booking call for free slots: kSingleClass uses confirmClassroomHold, and any
     * other value uses getReserveMargin.
     */
    private CourseType lessonType;
    private ArrayList<Lesson> schedules;
    private long teacherId;
    /**
     * Day label built by the parent adapter; it is sent with confirmClassroomHold and placed
     * before the slot's time text in the cancel prompt.
     */
    private String className;

    public ScheduleItemAdapter(Context context,
                               long teacherId,
                               CourseType lessonType,
                               String className,
                               ArrayList<Lesson> schedules) {
        this.context = context;
        this.lessonType = lessonType;
        this.schedules = schedules;
        this.teacherId = teacherId;
        this.className = className;
    }

    /**
     * Undoes what reserveSchedule set after the server accepted a cancel: holder id 0, ordinary
     * type and no user, then asks the list to redraw the cell as free.
     */
    private void clearSchedule(Lesson lesson) {
        lesson.setOccupy(0L);
        lesson.setType(ClassType.kOrdinary);
        lesson.setUser(null);
        notifyDataSetChanged();
    }

    /**
     * Marks a slot as held by the signed-in account once the server has accepted a booking. The
     * holder's id, name and avatar come from the account returned by ServiceLocator.getHttpClient,
     * and the avatar URL fills two of the GroupMember arguments. The call bus is refreshed before
     * the local redraw.
     */
    private void reserveSchedule(Lesson lesson, ClassType kind) {
        lesson.setOccupy(ServiceLocator.getHttpClient().getUserId());
        lesson.setType(kind);
        AccountManager account = ServiceLocator.getHttpClient();
        lesson.setUser(new TeacherInfo(new GroupMember(
                account.getUserId(),
                account.getUserName(),
                account.getAvatarUrl(),
                account.getAvatarUrl(),
                1)));
        ServiceLocator.getCallBus().refresh();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return schedules == null ? 0 : schedules.size();
    }

    @Override
    public Object getItem(int position) {
        return schedules.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ScheduleItemHolder holder;
        // Inflate once per new cell and keep the child lookups in a holder stored as its tag; a
        // recycled cell reuses them.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(
                    AppResources.LayoutResources.view_item_schedule_item_other, null);
            holder = new ScheduleItemHolder();
            holder.titleView = view.findViewById(AppResources.IdResources.tvItem);
            holder.avatarView = (PictureView) view
                    .findViewById(AppResources.IdResources.pvAvatar);
            holder.rootView = view.findViewById(AppResources.IdResources.rootView);
            view.setTag(holder);
        } else {
            holder = (ScheduleItemHolder) view.getTag();
        }

        final Lesson lesson = (Lesson) getItem(position);

        holder.titleView.setText(lesson.timeText());

        // Every branch below sets the avatar's visibility itself, so a recycled cell never keeps
        // the avatar state of the slot it showed before.
        if (lesson.hasOccupy()) {
            holder.avatarView.setVisibility(View.VISIBLE);
            holder.rootView.setBackgroundResource(
                    AppResources.DrawableResources.bg_servicer_reserve_selected);
            holder.titleView.setTextColor(context.getResources().
                    getColor(AppResources.ColorResources.text_color_92));

            // Course and official classes show a fixed icon; other held slots show the holder's
            // avatar, or hide it when no user is attached.
            if (lesson.getType() == ClassType.kCourseClass) {
                holder.avatarView.setImageResource(AppResources.DrawableResources.course_class_icon);
            } else if (lesson.getType() == ClassType.kOfficialClass) {
                holder.avatarView.setImageResource(AppResources.DrawableResources.official_class_icon);
            } else {
                if (lesson.getUser() != null) {
                    holder.avatarView.setData(lesson.getUser().getAvatarImage());
                } else {
                    holder.avatarView.setVisibility(View.GONE);
                }
            }
        } else {
            holder.rootView.setBackgroundResource(
                    AppResources.DrawableResources.bg_servicer_reserve_selected_myself);
            holder.titleView.setTextColor(context.getResources().
                    getColor(AppResources.ColorResources.main_green));
            holder.avatarView.setVisibility(View.GONE);
        }

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Occupied slots branch on type first. Course and official classes open the course
                // details whoever holds them. Slots held by the signed-in user can then be
                // cancelled, and slots held by anyone else open that user's profile.
                if (lesson.hasOccupy()) {
                    if (lesson.getType() == ClassType.kCourseClass ||
                            lesson.getType() == ClassType.kOfficialClass) {
                        // The Lesson carries no CourseType, so the type is fetched by the lesson's
                        // kid before CourseDetailActivity can start, and the details open in the
                        // purchased module state.
                        CurriculumApi.getCurriculumType(lesson.getKid(),
                                new CurriculumApi.CurriculumTypeCallback() {
                                    @Override
                                    public void onLoaded(CourseType type) {
                                        CourseDetailState detailState = new CourseDetailState();
                                        detailState.courseType = HomeModuleType.kPurchased;
                                        CourseDetailActivity.start(context,
                                                new Course(lesson.getKid(), type),detailState);
                                    }

                                    @Override
                                    public void onFailure(String message) {
                                        ToastUtil.showToast(message);
                                    }
                                });
                    } else if (lesson.getOccupy() == ServiceLocator.getHttpClient().getUserId()) {
                        // Only single classes are cancelled in place; every other booking of the
                        // user's own starts CancelAppointmentReasonActivity with the cancel
                        // request code taken from AppointmentActivity.
                        if (lesson.getType() == ClassType.kSingleClass) {
                            // The prompt passes the day label and the slot's time text, joined, as
                            // one argument of the tip string; the ignorePopAgain flag returned by
                            // the dialog is not used.
                            MakeAppointmentDlg.show(context.getString(AppResources.StringRes.official_class_cancel_tip, className +lesson.timeText()),
                                    (Activity) context, new MakeAppointmentDlg.ResultListener() {
                                        @Override
                                        public void onResult(boolean confirm, boolean ignorePopAgain) {
                                            if (confirm) {
                                                ReserveApi.cancelClassroomTime(
                                                        context, lesson.getStamp(), new HttpTask.Listener() {
                                                            @Override
                                                            public void onTaskFinish(HttpTask task) {
                                                                // The Lesson is freed locally only when the server
                                                                // reports success; a failed cancel leaves the cell
                                                                // unchanged and shows the error message.
                                                                if (task.result.success) {
                                                                    clearSchedule(lesson);
                                                                } else {
                                                                    ToastUtil.showToast(task.result.errorMessage());
                                                                }
                                                            }
                                                        });
                                            }
                                        }
                                    }).setConfirmColor(AppResources.ColorResources.main_green);
                        } else {
                            CancelAppointmentReasonActivity.Companion.start((Activity) context, lesson, AppointmentActivity.Companion.getCancelRequestCode());
                        }
                    } else {
                        ProfileLauncher.launchProfile(context, lesson.getUser());
                    }
                } else {
                    // Free slot: the booking request goes out first, and the local Lesson is
                    // marked as held only inside the success callback.
                    EventReporter.reportEvent(context, "reserve_teacher", "点击时间段");
                    // The adapter's CourseType, not the Lesson's ClassType, decides which call
                    // books the slot and which ClassType is written back.
                    if (lessonType == CourseType.kSingleClass) {
                        ReserveApi.confirmClassroomHold(context, lesson, className, teacherId, new HttpTask.Listener() {
                            @Override
                            public void onTaskFinish(HttpTask task) {
                                if (task.result.success) {
                                    // Recorded as kSingleClass, so a later tap on this slot of the
                                    // user's own opens the in-place cancel dialog.
                                    reserveSchedule(lesson, ClassType.kSingleClass);
                                    ToastUtil.showToast(context.getString(AppResources.StringRes.my_reserve_reserve_successfully));
                                } else {
                                    ToastUtil.showToast(task.result.errorMessage());
                                }
                            }
                        });
                    } else {
                        ReserveApi.getReserveMargin(context, lesson, teacherId, new HttpTask.Listener() {
                            @Override
                            public void onTaskFinish(HttpTask task) {
                                if (task.result.success) {
                                    // Recorded as kOrdinary, so a later tap on this slot of the
                                    // user's own opens the cancel-reason screen instead.
                                    reserveSchedule(lesson, ClassType.kOrdinary);
                                    ToastUtil.showToast(context.getString(AppResources.StringRes.my_reserve_reserve_successfully));
                                } else {
                                    ToastUtil.showToast(task.result.errorMessage());
                                }
                            }
                        });
                    }
                }

            }
        });

        return view;
    }

    /**
     * Child views found once per inflated cell.
     */
    private class ScheduleItemHolder {
        TextView titleView;
        View rootView;
        PictureView avatarView;
    }
}
