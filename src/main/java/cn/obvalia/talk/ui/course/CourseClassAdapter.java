/*
 * Lists the classes of a course being created. Each row shows the class name with a yellow
 * sold-count suffix, its date span, a button to set lesson times, and a long press to delete the
 * class. The adapter works on the list it was given: addClass, updateTimeRange and the delete
 * callback each change that list and then notify the view. updateTimeRange takes the lessons for
 * one class id and derives that class's start and end from their begin timestamps. The lessonType
 * set through setLessonType is passed along when the lesson-time screen is opened.
 */
package cn.obvalia.talk.ui.course;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.util.DateUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.course.CourseClass;
import cn.obvalia.talk.classroom.rtc.LessonRoom;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.ui.utils.FormatUtils;
import cn.obvalia.talk.ui.utils.api.CurriculumApi;
import cn.obvalia.talk.ui.utils.text.SpanUtils;

import java.util.ArrayList;

public class CourseClassAdapter extends BaseAdapter {

    private ArrayList<CourseClass> classes;
    private Context context;

    /**
     * Passed to CreateCourseClassLessonTimeActivity. It stays 0 until setLessonType is called.
     */
    private int lessonType;

    public CourseClassAdapter(Context context, ArrayList<CourseClass> classes) {
        super();

        this.context = context;
        this.classes = classes;
    }

    public void setLessonType(int lessonType) {
        this.lessonType = lessonType;
    }

    /**
     * A null class is ignored. The list is created here if the constructor was given null.
     */
    public void addClass(CourseClass courseClass) {
        if (courseClass != null) {
            if (classes == null) {
                classes = new ArrayList<>();
            }

            classes.add(courseClass);
            notifyDataSetChanged();
        }
    }

    /**
     * Nothing happens if either list is null or no class has this id. Only the first class with a
     * matching id is updated.
     */
    public void updateTimeRange(ArrayList<LessonRoom> lessons, long classId) {
        if (classes != null && lessons != null) {
            for (CourseClass cls : classes) {
                if (classId == cls.getClassId()) {
                    // earliest and latest lesson begin time of the class
                    long max = 0, min = 0;
                    for (LessonRoom lesson : lessons) {
                        if (min == 0) {
                            min = lesson.getBeginTs();
                            max = lesson.getBeginTs();
                        } else if (lesson.getBeginTs() > max) {
                            max = lesson.getBeginTs();
                        } else if (lesson.getBeginTs() < min) {
                            min = lesson.getBeginTs();
                        }
                    }

                    cls.setStartTime(min);
                    cls.setEndTime(max);
                    cls.setLessons(lessons);
                    notifyDataSetChanged();
                    return;
                }
            }
        }
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return null == classes ? 0 : classes.size();
    }

    @Override
    public Object getItem(int position) {
        return classes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView;
        if (null == itemView) {
            ViewHolder holder = new ViewHolder();
            itemView = LayoutInflater.from(context).inflate(
                    R.layout.view_item_course_create_class, null);
            holder.title = itemView.findViewById(R.id.tvTitle);
            holder.time = (TextView) itemView.findViewById(R.id.tvTime);
            holder.setTime = itemView.findViewById(R.id.tvSetTime);
            holder.container = itemView.findViewById(R.id.vgContainer);

            itemView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) itemView.getTag();

        final CourseClass courseClass = classes.get(position);

        // setText resets the title before the suffix is appended, so a recycled row does not
        // collect suffixes.
        holder.title.setText(courseClass.getClassName());

        // A start time of 0 marks a class with no schedule, which gets the no-schedule text and
        // the no-count suffix.
        if (courseClass.getStartTime() == 0) {
            holder.time.setText(context.getString(R.string.course_create_class_set_schedule_no));

            final String sellCountStr = context.getString(
                    R.string.course_class_list_student_count_no);
            holder.title.append(
                    SpanUtils.setColor(0, sellCountStr.length(), sellCountStr,
                            context.getResources().getColor(R.color.main_yellow)));
        } else {
            final String sellCountStr = context.getString(
                    R.string.course_class_list_student_count, courseClass.getSellCount());
            holder.title.append(
                    SpanUtils.setColor(0, sellCountStr.length(), sellCountStr,
                            context.getResources().getColor(R.color.main_yellow)));

            // Times are scaled by 1000 before they go to DateUtils, so a start of 1,700,000,000
            // becomes 1,700,000,000,000. A class that starts and ends on the same day shows one
            // month-day; otherwise both dates fill the duration string.
            if (DateUtils.isSameDay(courseClass.getStartTime() * 1000,
                    courseClass.getEndTime() * 1000)) {
                long time = courseClass.getStartTime() * 1000;
                holder.time.setText(FormatUtils.formatMonthDay(
                        DateUtils.getMonth(time), DateUtils.getDayOfMonth(time)));
            } else {
                long startTime = courseClass.getStartTime() * 1000;
                long endTime = courseClass.getEndTime() * 1000;
                holder.time.setText(context.getString(
                        R.string.course_class_time_duration,
                        FormatUtils.formatMonthDay(
                                DateUtils.getMonth(startTime), DateUtils.getDayOfMonth(startTime)),
                        FormatUtils.formatMonthDay(
                                DateUtils.getMonth(endTime), DateUtils.getDayOfMonth(endTime))));
            }
        }

        holder.setTime.setVisibility(View.VISIBLE);
        holder.setTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The context must be an Activity. The class's current lessons and the request
                // code 1007 are passed unchanged.
                CreateCourseClassLessonTimeActivity.start((Activity)context,
                        courseClass.getCourseId(), courseClass.getClassId(), courseClass.getClassName(),
                        lessonType, courseClass.getLessons(), 1007);
            }
        });

        holder.container.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The delete confirmation also casts the context to Activity.
                SDAlertDlg.show(context.getString(R.string.course_class_delete_class_tip), (Activity)context,
                        new SDAlertDlg.ResultListener() {
                            @Override
                            public void onResult(boolean confirm) {
                                if (confirm) {
                                    CurriculumApi.deleteClass(courseClass.getCourseId(), courseClass.getClassId(),
                                            new CurriculumApi.ResultCallback() {
                                                @Override
                                                public void onSuccess() {
                                                    // Removes the captured object, matched by equals,
                                                    // rather than a position, so the right class is
                                                    // removed even if rows have shifted since the bind.
                                                    classes.remove(courseClass);
                                                    notifyDataSetChanged();
                                                }

                                                @Override
                                                public void onFailure(String reason) {
                                                    ToastUtil.showLongToast(reason);
                                                }
                                            });
                                }
                            }
                        });
                // Returning true consumes the long press.
                return true;
            }
        });

        return itemView;
    }

    private class ViewHolder {
        private TextView title;
        private TextView time;
        private TextView setTime;
        private View container;
    }
}
