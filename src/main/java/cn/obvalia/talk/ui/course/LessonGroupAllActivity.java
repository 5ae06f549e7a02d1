/*
 * Lists all lesson groups through a paging request bound to a query list view that loads more as
 * the last row comes into view. start reports an analytics event for entering the page before
 * launching it. initData creates the request, and initViews binds it to the adapter and triggers
 * the first load.
 */
package cn.obvalia.talk.ui.course;

import android.content.Context;
import android.content.Intent;

import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.obvalia.talk.R;
import cn.obvalia.talk.curriculum.query.GroupListRequest;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.EventReporter;

public class LessonGroupAllActivity extends BaseActivity {
    public static void start(Context context) {
        EventReporter.reportEvent(context, "More_Subject_List", "页面进入");
        Intent intent = new Intent(context, LessonGroupAllActivity.class);
        context.startActivity(intent);
    }

    private QueryListView groupListView;
    private GroupListRequest lessonGroups;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_lesson_group_all;
    }

    @Override
    protected void getViews() {
        groupListView = findViewById(R.id.qvDirectBroadcasting);
    }

    @Override
    protected boolean initData() {
        lessonGroups = new GroupListRequest();
        return true;
    }

    @Override
    protected void initViews() {
        // Only the color of the right nav text is set here, marking it as clickable. Its text is
        // not set.
        getMNavBar().setRightTextColor(getResources()
                .getColor(R.color.text_color_clickable));
        // When the last row becomes visible, the list asks the request for its next page.
        groupListView.setLoadMoreOnLastItemVisible(true);
        LessonGroupAdapter adapter = new LessonGroupAdapter(this, lessonGroups);
        // The request serves as both loader and item source for the adapter.
        groupListView.setLoaderAdapter(lessonGroups, adapter);
        groupListView.refresh();
    }

    @Override
    protected void registerListeners() {

    }
}
