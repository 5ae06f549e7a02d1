/*
 * show() resolves the root activity, removes any instance it finds under the fixed view id, then
 * builds a new one and adds it to the root container. The constructor sets the title and close
 * button, and binds a LessonAdapter to a LessonListRequest for the class. It starts the request
 * with refresh() before the view is even attached. dismiss() is the one teardown path: it cancels
 * the request's task, releases the adapter and detaches. The close button, outside touches and
 * handleBackPressed all end there.
 */
package cn.obvalia.talk.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.cydevex.b.paging.DataSource;
import cn.cydevex.ui.BaseListAdapter;
import cn.cydevex.ui.UiUtils;
import cn.cydevex.util.DateUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.classroom.rtc.LessonRoom;
import cn.obvalia.talk.curriculum.query.LessonListRequest;

/**
 * Overlay listing the lesson schedule of one class, attached to the activity's R.id.rootView. The
 * lessons are loaded from the class lesson list when it opens. A null title shows the default one.
 */
public class CourseClassDetailDialog extends FrameLayout implements View.OnClickListener {
    /**
     * Container the overlay adds itself to and removes itself from; it is resolved once in the
     * constructor, and display() and dismiss() rely on it.
     */
    private ViewGroup parentView;
    /**
     * The card area; a press outside its visible rect closes the overlay.
     */
    private View dialogFrame;
    /**
     * Owned by this dialog: dismiss() cancels its running task, so loading lasts only while the
     * overlay is visible.
     */
    private LessonListRequest lessonRequest;
    private LessonAdapter lessonAdapter;

    /**
     * Builds a bare view with no layout, request or container; only the Activity constructor
     * prepares a usable dialog.
     */
    public CourseClassDetailDialog(Context context) {
        super(context);
    }

    public CourseClassDetailDialog(Activity context, long classId, String title) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_course_class_detail_dialog, this);
        setId(R.id.view_course_class_detail_dialog);
        // Starting GONE is what lets display() attach the view, since display() acts only on a
        // GONE dialog.
        setVisibility(View.GONE);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Uses the activity as passed; show() has already swapped in the root activity.
        parentView = findRootView(context);
        dialogFrame = findViewById(R.id.alertDlgFrame);
        ((TextView) findViewById(R.id.tvTitle)).setText(TextUtils.isEmpty(title)
                ? context.getString(R.string.course_class_detail_title) : title);
        findViewById(R.id.imvClose).setOnClickListener(this);

        // Request and adapter share one data source, so the list shows whatever the request loads.
        lessonRequest = new LessonListRequest(classId);
        lessonAdapter = new LessonAdapter(context, lessonRequest);
        ((ListView) findViewById(R.id.lvLessons)).setAdapter(lessonAdapter);
        // Loading begins here, before display() has added the view to the container.
        lessonRequest.refresh();
    }

    /**
     * Returns null, showing nothing, when the root activity has no root view; callers must check
     * before using the result.
     */
    public static CourseClassDetailDialog show(Activity activity, long classId, String title) {
        CourseClassDetailDialog dialog = null;
        activity = UiUtils.getRootActivity(activity);
        if (UiUtils.findRootView(activity) != null) {
            // An earlier instance carries the same id, so it is dismissed first; this keeps
            // findDialog() from matching a stale overlay.
            dialog = findDialog(activity);
            if (dialog != null) {
                dialog.dismiss();
            }
            dialog = new CourseClassDetailDialog(activity, classId, title);
            dialog.display();
        }
        return dialog;
    }

    /**
     * Closes a showing dialog. Returns false when none is showing, so the back press goes on.
     */
    public static boolean handleBackPressed(Activity activity) {
        // findDialog() resolves the root activity itself, so the passed activity need not be the
        // root one.
        CourseClassDetailDialog dialog = findDialog(activity);
        if (dialog != null && dialog.getVisibility() == VISIBLE) {
            dialog.dismiss();
            return true;
        }
        return false;
    }

    private static CourseClassDetailDialog findDialog(Activity activity) {
        View rootView = findRootView(UiUtils.getRootActivity(activity));
        if (rootView == null) {
            return null;
        }
        return rootView.findViewById(R.id.view_course_class_detail_dialog);
    }

    private static ViewGroup findRootView(Activity activity) {
        return UiUtils.findRootView(activity);
    }

    public void display() {
        // The guard makes repeat calls harmless; adding a view that already has a parent would
        // throw in addView.
        if (View.GONE == getVisibility()) {
            setVisibility(View.VISIBLE);
            parentView.addView(this);
        }
    }

    public void dismiss() {
        // Only a visible dialog is torn down, so a second dismiss() does not cancel or release
        // again.
        if (getVisibility() == View.VISIBLE) {
            setVisibility(View.GONE);
            lessonRequest.cancelTask();
            lessonAdapter.release();
            parentView.removeView(this);
        }
    }

    @Override
    public void onClick(View v) {
        // The close icon is the only view given this listener, so any click here closes.
        dismiss();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the down event is tested. With the card spanning (100,300)-(980,1400), a press at
        // (10,10) closes at once, while a press at (500,800) leaves the overlay open.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Rect frame = new Rect();
            dialogFrame.getGlobalVisibleRect(frame);
            if (!frame.contains((int) event.getRawX(), (int) event.getRawY())) {
                dismiss();
            }
        }
        // Returning true consumes every touch, so nothing under the overlay receives it.
        return true;
    }

    /**
     * One row per lesson: its number, title and time. A begin time of 0 means not scheduled yet.
     */
    private static class LessonAdapter extends BaseListAdapter<LessonRoom> {

        LessonAdapter(Context context, DataSource<? extends LessonRoom> data) {
            super(context, data);
        }

        @Override
        protected View getItemView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is; a new one is inflated only when none is passed in.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.view_item_class_lesson, null);
            }
            // Rows are numbered from position + 1, so the first lesson shows 1.
            LessonRoom lesson = (LessonRoom) getItem(position);
            ((TextView) convertView.findViewById(R.id.tvIndex)).setText(Integer.toString(position + 1));
            ((TextView) convertView.findViewById(R.id.tvTitle)).setText(lesson.getTitle());
            TextView timeView = convertView.findViewById(R.id.tvTime);
            // A zero begin time shows the unscheduled text and skips formatting entirely.
            if (lesson.getBeginTs() == 0) {
                timeView.setText(context.getString(R.string.course_class_lesson_unscheduled));
            } else {
                // The timestamps are multiplied by 1000 before formatting; e.g. a begin of 90
                // becomes 90000. The end shows hour and minute only, after the dated start.
                timeView.setText(DateUtils.formatTime(lesson.getBeginTs() * 1000, "MM-dd HH:mm") + " - "
                        + DateUtils.formatTime(lesson.getEndTs() * 1000, "HH:mm"));
            }
            return convertView;
        }
    }
}
