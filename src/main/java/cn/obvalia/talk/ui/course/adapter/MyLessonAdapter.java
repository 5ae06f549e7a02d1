/*
 * Binds a list of the user's own courses into rows showing the cover, kind tag, price, length,
 * sales count, audit status and shut state. getItemView inflates a row once, keeps its views in a
 * holder stored in the view tag, and rebinds every field on each call. In the servicer app, rows
 * also show audit status and grey out shut courses. A passed ordinary class course without a class
 * flag offers an add-class action through the listener given to setAddClassListener. A tap opens
 * the course detail screen. A long press by the course's own teacher offers to pin the course to
 * the top through CurriculumApi, and the sync service refreshes on success.
 */
package cn.obvalia.talk.ui.course.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cydevex.b.paging.DataSource;
import cn.cydevex.net.HttpTask;
import cn.cydevex.ui.BaseListAdapter;
import cn.cydevex.ui.widget.XCEditSheet;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.course.Course;
import cn.obvalia.talk.course.CourseType;
import cn.obvalia.talk.course.HomeModuleType;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.ui.course.AuditStatus;
import cn.obvalia.talk.ui.course.detail.CourseDetailState;
import cn.obvalia.talk.ui.course.detail.single.official.OfficialCourseDetailActivity;
import cn.obvalia.talk.ui.course.detail.single.ordinary.CourseDetailActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.FormatUtils;
import cn.obvalia.talk.ui.utils.api.CurriculumApi;

import java.util.ArrayList;

public class MyLessonAdapter extends BaseListAdapter<Course> {

    /**
     * Optional; while it is null, tapping the add-class prompt does nothing.
     */
    private OnAddClassListener addClassListener;

    public MyLessonAdapter(Context context, DataSource<? extends Course> dataSource) {
        super(context, dataSource);
    }

    /**
     * Field initializers run right after the super constructor call, so the base adapter's context
     * is read at that point.
     */
    private LayoutInflater inflater = LayoutInflater.from(context);

    @Override
    protected View getItemView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when there is nothing to recycle; the holder in the tag spares
        // later binds the findViewById calls.
        if (convertView == null) {
            MyLessonViewHolder holder = new MyLessonViewHolder();
            convertView = inflater.inflate(AppResources.LayoutResources.view_item_my_lesson, null);
            holder.rootView = convertView.findViewById(AppResources.IdResources.rootView);
            holder.divider = convertView.findViewById(AppResources.IdResources.divider);
            holder.courseName = convertView.findViewById(AppResources.IdResources.tvCourseName);
            holder.officialTag = convertView.findViewById(AppResources.IdResources.tvOfficial);
            holder.price = convertView.findViewById(AppResources.IdResources.tvCoursePrice);
            holder.duration = convertView.findViewById(AppResources.IdResources.tvDuration);
            holder.sellCount = convertView.findViewById(AppResources.IdResources.tvSellCount);
            holder.status = (TextView) convertView.findViewById(AppResources.IdResources.tvStatus);
            holder.stopSelling = convertView.findViewById(AppResources.IdResources.tvStopSelling);
            holder.photo = convertView.findViewById(AppResources.IdResources.imvCoursePhoto);
            holder.itemLayout = convertView.findViewById(AppResources.IdResources.vgItem);
            convertView.setTag(holder);
        }

        final MyLessonViewHolder holder = (MyLessonViewHolder) convertView.getTag();
        final Course course = (Course) getItem(position);
        // The image is cleared before the async load is queued, so a recycled row does not show
        // the previous course's cover while it waits; a course without a cover stays blank.
        holder.photo.setImageDrawable(null);
        if (course.getCover() != null) {
            // Load the rounded cover once the image view is about to be drawn
            holder.photo.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            // The corner radius is 4dp in pixels; the listener removes itself
                            // after the first pre-draw, so the load runs once per registration.
                            ServiceLocator.getPushService().displayRounded(course.getCover().getTinyUrl(), holder.photo,
                                    DisplayUtils.dp2px(4.0f, context));
                            holder.photo.getViewTreeObserver().removeOnPreDrawListener(this);
                            return true;
                        }
                    });
        }

        // Class kinds, including kOfficialClass, get the blue class tag, and one-to-one kinds,
        // including kSingleClass, get the yellow tag; any other type hides it.
        holder.officialTag.setVisibility(View.VISIBLE);
        if (course.getCourseType() == CourseType.kOrdinaryClass || course.getCourseType() == CourseType.kJointClass || course.getCourseType() == CourseType.kOfficialClass) {
            holder.officialTag.setBackgroundResource(AppResources.DrawableResources.bn_blue_selector);
            holder.officialTag.setText(context.getString(AppResources.StringRes.class_course_title2));
        } else if (course.getCourseType() == CourseType.kOrdinary || course.getCourseType() == CourseType.kOfficial || course.getCourseType() == CourseType.kSingleClass) {
            holder.officialTag.setBackgroundResource(AppResources.DrawableResources.bn_yellow_selector);
            holder.officialTag.setText(context.getString(AppResources.StringRes.one_vs_one_course));
        } else {
            holder.officialTag.setVisibility(View.GONE);
        }

        // The course price goes to FormatUtils.formatCents as a long and appears after the
        // currency unit string.
        holder.price.setText(inflater.getContext().getResources().getString(AppResources.StringRes.rmb_unit) + FormatUtils.formatCents((long) course.getPrice()));

        // Joint and official class courses with a positive lessonNum show it, singular at exactly
        // one and plural above. Ordinary class courses count their lesson description entries
        // instead. Zero counts and all other types show minutes, e.g. 45 followed by the minutes
        // unit.
        if (course.getCourseType() == CourseType.kJointClass || course.getCourseType() == CourseType.kOfficialClass) {
            if (course.getLessonNum() <= 0) {
                holder.duration.setText(course.getDurationMinutes() + context.getString(AppResources.StringRes.mins_unit));
            } else {
                if (course.getLessonNum() > 1) {
                    holder.duration.setText(context.getResources().getString(AppResources.StringRes.class_course_lesson_counts, course.getLessonNum()));
                } else {
                    holder.duration.setText(context.getResources().getString(AppResources.StringRes.class_course_lesson_count, course.getLessonNum()));
                }
            }
        } else if (course.getCourseType() == CourseType.kOrdinaryClass) {
            if (course.getLessonDescJsonArray().length() > 0) {
                if (course.getLessonDescJsonArray().length() > 1) {
                    holder.duration.setText(context.getString(AppResources.StringRes.class_course_lesson_counts, course.getLessonDescJsonArray().length()));
                } else {
                    holder.duration.setText(context.getString(AppResources.StringRes.class_course_lesson_count, course.getLessonDescJsonArray().length()));
                }
            } else {
                holder.duration.setText(course.getDurationMinutes() + context.getString(AppResources.StringRes.mins_unit));
            }
        } else {
            holder.duration.setText(course.getDurationMinutes() + context.getString(AppResources.StringRes.mins_unit));
        }

        // With no sales, the text is emptied rather than the view hidden, so the view stays in the
        // layout.
        if (course.getSellCount() > 0) {
            holder.sellCount.setText(context.getString(AppResources.StringRes.hand_pick_lesson_buyer_count, course.getSellCount()));
        } else {
            holder.sellCount.setText("");
        }

        // Only the last row shows the divider; with 3 rows, for example, only position 2 does.
        if (position == this.getCount() - 1) {
            holder.divider.setVisibility(View.VISIBLE);
        } else {
            holder.divider.setVisibility(View.GONE);
        }

        // Cleared first so that an add-class listener from a recycled row does not stay on a row
        // that gets no new one.
        holder.status.setOnClickListener(null);

        // Status, shut tag and shut colours are handled only in the servicer app; elsewhere the
        // status and shut tag are hidden and the text colours are left as they were.
        if (BaseApplication.isServicerApp()) {
            // Official courses show no status. A failed audit shows red text. Passed ordinary
            // class courses without a class flag show a yellow prompt whose tap hands the course
            // to addClassListener. Other passed courses hide the status. Any other status value
            // shows green text from servicer_profile_audit_not_carried.
            if (course.getCourseType() == CourseType.kOfficial) {
                holder.status.setVisibility(View.GONE);
            } else if (course.getStatus() == AuditStatus.kAuditNotPassed.getValue()) {
                holder.status.setVisibility(View.VISIBLE);
                holder.status.setTextColor(context.getResources().getColor(AppResources.ColorResources.main_red));
                holder.status.setText(context.getString(AppResources.StringRes.my_lesson_audit_not_passed));
            } else if (course.getStatus() == AuditStatus.kAuditPassed.getValue()) {
                if (course.getCourseType() == CourseType.kOrdinaryClass && !course.hasClassFlag()) {
                    holder.status.setVisibility(View.VISIBLE);
                    holder.status.setTextColor(context.getResources().getColor(AppResources.ColorResources.main_yellow));
                    holder.status.setText(context.getString(AppResources.StringRes.course_class_add_class_tip));
                    holder.status.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (null != addClassListener) {
                                addClassListener.onAddClass(course);
                            }
                        }
                    });
                } else {
                    holder.status.setVisibility(View.GONE);
                }
            } else {
                holder.status.setVisibility(View.VISIBLE);
                holder.status.setTextColor(context.getResources().getColor(AppResources.ColorResources.main_green));
                holder.status.setText(context.getString(AppResources.StringRes.servicer_profile_audit_not_carried));
            }

            // Shut courses show the stop-selling tag and muted colours; open courses get the
            // normal colours back, which a recycled row needs after it has shown a shut course.
            if (course.isShut()) {
                holder.stopSelling.setVisibility(View.VISIBLE);
            } else {
                holder.stopSelling.setVisibility(View.GONE);
            }

            if (course.isShut()) {
                holder.courseName.setTextColor(context.getResources().getColor(AppResources.ColorResources.text_color_92));
                holder.price.setTextColor(context.getResources().getColor(AppResources.ColorResources.text_color_b2));
                holder.duration.setTextColor(context.getResources().getColor(AppResources.ColorResources.text_color_b2));
                holder.sellCount.setTextColor(context.getResources().getColor(AppResources.ColorResources.text_color_b2));
            } else {
                holder.courseName.setTextColor(context.getResources().getColor(AppResources.ColorResources.text_color_50));
                holder.price.setTextColor(context.getResources().getColor(AppResources.ColorResources.main_yellow));
                holder.duration.setTextColor(context.getResources().getColor(AppResources.ColorResources.text_color_92));
                holder.sellCount.setTextColor(context.getResources().getColor(AppResources.ColorResources.text_color_92));
            }
        } else {
            holder.status.setVisibility(View.GONE);
            holder.stopSelling.setVisibility(View.GONE);
        }

        holder.courseName.setText(course.getTitle());

        // The listener is replaced on each bind so it refers to the course bound now; when
        // emptyHint is set, emptyHint and loadingHint name the reported event.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(emptyHint)) {
                    EventReporter.reportEvent(context, emptyHint, loadingHint);
                }
                // In the servicer app official courses open the official detail screen with
                // isFavorite set.
                if (BaseApplication.isServicerApp()) {
                    if (course.getCourseType() == CourseType.kOfficial) {
                        CourseDetailState state = new CourseDetailState();
                        state.isFavorite = true;
                        // No teacher is passed, so the official screen gets only the course and
                        // the state.
                        OfficialCourseDetailActivity.start(context, course, null, state);
                    } else {
                        CourseDetailActivity.start(context, course, HomeModuleType.kUnKnown, false);
                    }
                } else {
                    CourseDetailActivity.start(context, course, HomeModuleType.kUnKnown, false);
                }
            }
        });

        // Only the course's own teacher may pin it to the top
        holder.rootView.setOnLongClickListener(null);
        // Compares the course's teacher id with the logged-in user id from the HTTP client; the
        // listener is cleared just above, so recycled rows for other teachers' courses get no long
        // press.
        if (course.getTeacherId() == ServiceLocator.getHttpClient().getUserId()) {
            holder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Shut or full courses get no sheet, but the press is still consumed because
                    // the method returns true.
                    if (!course.isShut() && !course.isFull()) {
                        ArrayList<XCEditSheet.SheetItem> items = new ArrayList<>();
                        // The sheet item is created with 1, and the selection callback acts only
                        // on 1.
                        items.add(new XCEditSheet.SheetItem(1, context.getString(AppResources.StringRes.top)));

                        // The context must be an Activity here, since it is cast to one to host
                        // the sheet.
                        XCEditSheet.show((Activity) context, null, items, new XCEditSheet.EditSheetListener() {
                            @Override
                            public void onEditItemSelected(int index) {
                                if (1 == index) {
                                    CurriculumApi.topCurriculum(context, course, new HttpTask.HttpTaskCallback() {
                                        @Override
                                        public void onTaskFinish(HttpTask task) {
                                            // On success an event is reported and the sync service
                                            // refreshed; on failure the server's error message is
                                            // shown as a long toast.
                                            if (task.result.success) {
                                                EventReporter.reportEvent(context, "teacher_homepage", "点击_置顶");
                                                ServiceLocator.getSyncService().refresh();
                                            } else {
                                                ToastUtil.showLongToast(task.result.getErrorMessage());
                                            }
                                        }
                                    });

                                }
                            }
                        });
                    }
                    // Returning true marks the long press as handled, so no click follows it.
                    return true;
                }
            });
        }

        return convertView;
    }

    /**
     * Replaces any earlier listener; passing null disables the add-class action.
     */
    public void setAddClassListener(OnAddClassListener addClassListener) {
        this.addClassListener = addClassListener;
    }

    public interface OnAddClassListener {
        void onAddClass(Course course);
    }

    private class MyLessonViewHolder {
        private View rootView;
        public TextView courseName;
        private View divider;
        public TextView price;
        public TextView duration;
        public TextView officialTag;
        public ImageView photo;
        public TextView sellCount;
        public TextView stopSelling;
        public TextView status;
        public LinearLayout itemLayout;
    }
}
