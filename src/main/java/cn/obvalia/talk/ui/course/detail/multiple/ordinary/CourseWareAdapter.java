/*
 * Lists courseware names over the caller's list and passes row clicks to an optional listener. The
 * list reference is stored as given, and a null list counts as empty.
 */
package cn.obvalia.talk.ui.course.detail.multiple.ordinary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.obvalia.talk.R;
import cn.obvalia.talk.classroom.rtc.CourseWare;

import java.util.ArrayList;

public class CourseWareAdapter extends BaseAdapter {
    private ArrayList<CourseWare> courseWares;
    private Context context;
    private OnCourseWareSelectedListener listener;

    public CourseWareAdapter(Context context, ArrayList<CourseWare> courseWares) {
        this.context = context;
        this.courseWares = courseWares;
    }

    public void setListener(OnCourseWareSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows, so getItem and getView are never asked for a position.
        return courseWares == null ? 0 : courseWares.size();
    }

    @Override
    public Object getItem(int position) {
        // No bounds or null check; the caller relies on getCount to keep positions inside the
        // list.
        return courseWares.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so the adapter gives no distinct item ids.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            CourseWareViewHolder holder = new CourseWareViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.view_item_course_ware_list, null);
            holder.rootView = view.findViewById(R.id.rootView);
            holder.nameView = view.findViewById(R.id.tvName);
            view.setTag(holder);
        }

        CourseWareViewHolder holder = (CourseWareViewHolder) view.getTag();
        final CourseWare courseWare = (CourseWare) getItem(position);
        holder.nameView.setText(courseWare.getName());

        // The listener field is read at click time, so setListener still takes effect after rows
        // are bound, and a null listener makes clicks do nothing.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onCourseWareSelected(courseWare);
                }
            }
        });

        return view;
    }

    private class CourseWareViewHolder {
        private View rootView;
        private TextView nameView;
    }

    public interface OnCourseWareSelectedListener {
        void onCourseWareSelected(CourseWare courseWare);
    }
}
