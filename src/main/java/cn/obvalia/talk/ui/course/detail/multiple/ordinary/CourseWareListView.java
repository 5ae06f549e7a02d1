/*
 * A frame that inflates the courseware list layout into itself when constructed and exposes the
 * inner ListView, so callers can attach an adapter to it. The one- and two-argument constructors
 * both lead to the three-argument one.
 */
package cn.obvalia.talk.ui.course.detail.multiple.ordinary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ListView;

import cn.obvalia.talk.R;

public class CourseWareListView extends FrameLayout {

    private ListView listView;

    public CourseWareListView(Context context) {
        this(context, null);
    }

    public CourseWareListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CourseWareListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attaching to this frame makes the inflated views its children, so findViewById on the
        // next line can reach the list.
        LayoutInflater.from(context).inflate(R.layout.view_course_ware_list, this, true);
        listView = findViewById(R.id.listCourseWare);
    }

    public ListView getListCourseWare() {
        return listView;
    }
}
