/*
 * Renders GroupInfo items from a paging data source as rows with an avatar image, a title and a
 * divider, using the base adapter's getItem and getCount. Tapping a row reports an analytics event
 * and opens the detail screen for that group.
 */
package cn.obvalia.talk.ui.course;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.b.paging.DataSource;
import cn.cydevex.ui.BaseListAdapter;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.course.GroupInfo;
import cn.obvalia.talk.ui.utils.EventReporter;

public class LessonGroupAdapter extends BaseListAdapter<GroupInfo> {

    public LessonGroupAdapter(Context context, DataSource<? extends GroupInfo> dataSource) {
        super(context, dataSource);
    }

    private class ViewHolder {
        public ImageView image;
        public TextView title;
        private View rootView;
        private View divider;
    }

    @Override
    protected View getItemView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (null == convertView) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.view_item_lesson_group, null);
            holder.image = convertView.findViewById(R.id.imvImage);
            holder.title = convertView.findViewById(R.id.tvTitle);
            holder.rootView = convertView.findViewById(R.id.rootView);
            holder.divider = convertView.findViewById(R.id.view);
            convertView.setTag(holder);
        } else {
            // Recycled views reuse the holder stored in their tag, which skips the view lookups.
            holder = (ViewHolder) convertView.getTag();
        }

        final GroupInfo groupInfo = (GroupInfo) getItem(position);
        ServiceLocator.getPushService().display(groupInfo.getAvatar(), holder.image);

        // The divider is hidden only under the last row, judged by getCount() at the time the row
        // is bound.
        if (position == getCount() - 1) {
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }
        holder.title.setText(groupInfo.getTitle());
        // A fresh listener on each bind captures this row's group, so a recycled view opens the
        // group it currently shows.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventReporter.reportEvent(context, "More_Subject_List", "点击专题");
                LessonGroupDetailActivity.start(context, groupInfo);
            }
        });
        return convertView;
    }
}
