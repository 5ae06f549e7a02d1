/*
 * Binds course classes from a paged data source into selectable rows that show the name, the sold
 * count or a full label, and a date or a date range. getCount and getItem are overridden so that a
 * nonzero class id that is present in the data source narrows the list to that one class.
 * getItemView then clicks that only row, which records it as selected, redraws, and notifies the
 * listener. A click on any row with free places does the same, while a click on the detail text
 * opens a schedule dialog for scheduled classes. setSelectable and setCourseId both redraw, so
 * every row picks up the change.
 */
package cn.obvalia.talk.ui.course.detail.multiple.ordinary;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.b.paging.DataSource;
import cn.cydevex.ui.BaseListAdapter;
import cn.cydevex.util.DateUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.course.CourseClass;
import cn.obvalia.talk.ui.dialog.CourseClassDetailDialog;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.FormatUtils;

public class ClassCourseAdapter extends BaseListAdapter<CourseClass> {
    /**
     * Compared by identity in getItemView, so only the exact instance taken from the data source
     * shows as selected.
     */
    private CourseClass selectedClass = null;
    private boolean selectable = true;
    private OnClassSelectedListener listener;
    /**
     * Zero means no filtering; any other value makes getCount and getItem look for the class with
     * this id.
     */
    private long classId = 0;

    public ClassCourseAdapter(Context context, DataSource<? extends CourseClass> dataSource) {
        super(context, dataSource);
    }

    @Override
    protected View getItemView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            ClassCourseViewHolder holder = new ClassCourseViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.view_item_class_course, null);
            holder.timeView = convertView.findViewById(R.id.tvClassTime);
            holder.nameView = convertView.findViewById(R.id.tvClassName);
            holder.detailView = convertView.findViewById(R.id.tvClassDetail);
            holder.selectorView = convertView.findViewById(R.id.imvSelector);
            holder.rootView = convertView.findViewById(R.id.viewRoot);
            convertView.setTag(holder);
        }

        // The tag holds the holder made when the row was first inflated, so recycled rows skip the
        // findViewById calls.
        final ClassCourseViewHolder holder = (ClassCourseViewHolder) convertView.getTag();
        final CourseClass courseClass = (CourseClass) getItem(position);
        holder.nameView.setText(courseClass.getClassName());
        // Two spaces separate the name from the count or full label that is appended after it.
        holder.nameView.append("  ");
        // Below the class maximum, the sold count is shown. From the maximum up, the full label replaces it.
        if (courseClass.getSellCount() < courseClass.getMaxStudentCount()) {
            holder.nameView.append(context.getString(R.string.course_class_student_count, courseClass.getSellCount()));
        } else {
            holder.nameView.append(context.getString(R.string.fully_voted));
        }
        // A start time of 0 marks an unscheduled class. That class shows the no-schedule label,
        // and the detail click below ignores it.
        if (0 == courseClass.getStartTime()) {
            holder.timeView.setText(context.getString(R.string.course_create_class_set_schedule_no));
            holder.detailView.setOnClickListener(null);
        } else if (DateUtils.isSameDay(courseClass.getStartTime() * 1000, courseClass.getEndTime() * 1000)) {
            long timestamp = courseClass.getStartTime() * 1000;
            holder.timeView.setText(FormatUtils.formatMonthDay(DateUtils.getMonth(timestamp), DateUtils.getDayOfMonth(timestamp)));
        } else {
            long startTime = courseClass.getStartTime() * 1000;
            long endTime = courseClass.getEndTime() * 1000;
            holder.timeView.setText(context.getString(R.string.course_class_time_duration,
                    FormatUtils.formatMonthDay(DateUtils.getMonth(startTime), DateUtils.getDayOfMonth(startTime)),
                    FormatUtils.formatMonthDay(DateUtils.getMonth(endTime), DateUtils.getDayOfMonth(endTime))));
        }

        // A new listener is made on each bind so that it captures this row's class; a recycled row
        // would otherwise open the dialog for the class it showed before.
        holder.detailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog needs an Activity to show on, and a class with a start time of 0 has
                // no schedule to show.
                if (context instanceof Activity && 0 != courseClass.getStartTime()) {
                    EventReporter.reportEvent(context, "Mini_Class", "点击查看课程安排（老师小班课）");
                    CourseClassDetailDialog.show((Activity) context, courseClass.getClassId(), null);
                }
            }
        });
        if (selectable) {
            holder.selectorView.setVisibility(View.VISIBLE);
            if (courseClass == selectedClass) {
                holder.selectorView.setSelected(true);
            } else {
                holder.selectorView.setSelected(false);
            }
        } else {
            holder.selectorView.setVisibility(View.GONE);
        }

        // selectable and the sold count are read at click time, so a later setSelectable(false)
        // blocks clicks on rows that are already bound.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Full classes cannot be selected
                if (selectable && courseClass.getSellCount() < courseClass.getMaxStudentCount()) {
                    selectedClass = courseClass;
                    // Redrawing rebinds every row, which moves the selector mark from the old
                    // selected row to the new one before the listener hears of the choice.
                    notifyDataSetChanged();
                    if (listener != null) {
                        listener.onClassSelected(courseClass);
                    }
                }
            }
        });

        // A single listed class is selected automatically
        if (getCount() == 1 && courseClass != selectedClass) {
            // This runs only while that row's class is not yet the selected one, so binding it
            // again after selection does not click it again.
            holder.rootView.performClick();
        }
        return convertView;
    }

    /**
     * Stores the id that getCount and getItem filter on, and redraws so the list narrows or widens
     * at once; 0 clears the filter.
     */
    public void setCourseId(long classId) {
        this.classId = classId;
        this.notifyDataSetChanged();
    }

    public void setListener(OnClassSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * When false, the selectors are hidden and row clicks do nothing.
     */
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
        this.notifyDataSetChanged();
    }

    private class ClassCourseViewHolder {
        private TextView nameView;
        private TextView timeView;
        private ImageView selectorView;
        private TextView detailView;
        private View rootView;
    }

    public interface OnClassSelectedListener {
        void onClassSelected(CourseClass courseClass);
    }

    // When an id is set and found, only that class is listed
    @Override
    public int getCount() {
        // Scans the whole data source on each call. For example, with five classes loaded, an id
        // found among them gives 1, and an id not found gives 5, the full count.
        if (classId != 0) {
            for (int i = 0; i < dataSource.getCount(); i++) {
                if (classId == dataSource.getItem(i).getClassId()) {
                    return 1;
                }
            }
        }
        return super.getCount();
    }

    @Override
    public Object getItem(int position) {
        // When the filtered class is found, it is returned for every position, which agrees with
        // getCount reporting a single row.
        if (classId != 0) {
            for (int i = 0; i < dataSource.getCount(); i++) {
                if (classId == dataSource.getItem(i).getClassId()) {
                    return dataSource.getItem(i);
                }
            }
        }
        return super.getItem(position);
    }
}
