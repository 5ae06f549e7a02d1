/*
 * Shows a paged list of students for a given user id, fetched by a TeacherListTask on a fixed
 * path, with a count supplied by the caller in the title. start() reports an entry event and
 * passes the count and uid as extras. initData builds the request, and initViews sets the title,
 * attaches the adapter and triggers the first load.
 */
package cn.obvalia.talk.ui.profile;

import android.content.Context;
import android.content.Intent;

import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.obvalia.talk.AppResources.IdResources;
import cn.obvalia.talk.AppResources.LayoutResources;
import cn.obvalia.talk.AppResources.StringRes;
import cn.obvalia.talk.teacher.TeacherListTask;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.EventReporter;

public class TalkedStudentsActivity extends BaseActivity {

    private QueryListView listView;

    private TeacherListTask request;

    private TalkStudentRankAdapter adapter;

    private int talkedCount;

    public static void start(Context context, long uid, int talkedCount) {
        EventReporter.reportEvent(context, "Loyal_Student", "页面进入");
        Intent intent = new Intent(context, TalkedStudentsActivity.class);
        intent.putExtra("talked_student_count", talkedCount);
        intent.putExtra("uid", uid);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return LayoutResources.activity_student_list;
    }

    @Override
    protected void getViews() {
        listView = findViewById(IdResources.qvMemberInfo);
    }

    @Override
    protected boolean initData() {
        // Defaults to 0 when the extra is missing, so the title then ends in "(0)".
        talkedCount = getIntent().getIntExtra("talked_student_count", 0);
        request = new TeacherListTask("/order/tea/stu");
        // A missing uid extra gives owner 0.
        request.setOwner(getIntent().getLongExtra("uid", 0));
        return true;
    }

    @Override
    protected void initViews() {
        // Example: a talkedCount of 8 makes the title the resource text followed by "(8)"; the
        // number comes from the caller, not from the loaded list.
        getMNavBar().setLeftText(getString(StringRes.my_favourite_title_student) + "(" + talkedCount + ")");
        adapter = new TalkStudentRankAdapter(this, request);
        adapter.setHints("Loyal_Student", "点击学生进入详情");
        listView.setLoadMoreOnLastItemVisible(true);
        // The same request object serves as the list's data source and is shared with the adapter;
        // more pages load when the last item becomes visible.
        listView.setDataSourceAndAdapter(request, adapter);
        listView.refresh();
    }

    @Override
    protected void registerListeners() {

    }
}
