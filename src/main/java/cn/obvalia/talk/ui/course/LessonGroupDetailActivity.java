/*
 * Shows one lesson group as a picture header with the group background, a paged list of the
 * group's lessons, and a button to chat with the group's online service. The group comes from an
 * intent extra, passed either as an object or built from JSON in start, and it seeds the loader,
 * the title and the header. Each successful load replaces the group with the loader's copy and
 * refreshes the title, the header picture and the service button. The activity adds itself as the
 * loader's result listener in registerListeners and removes itself in onDestroy.
 */
package cn.obvalia.talk.ui.course;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import cn.cydevex.b.paging.PagingLoader;
import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.course.GroupInfo;
import cn.obvalia.talk.course.HomeModuleType;
import cn.obvalia.talk.curriculum.query.GroupHaveRequest;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.course.adapter.CategoryLessonAdapter;
import cn.obvalia.talk.ui.message.chat.ChatActivity;
import cn.obvalia.talk.ui.utils.EventReporter;

public class LessonGroupDetailActivity extends BaseActivity implements PagingLoader.OnResultListener {
    public static void start(Context context, GroupInfo courseGroup) {
        // The group title goes with the analytics event, so courseGroup must be non-null here.
        EventReporter.reportEvent(context, "lesson_group", courseGroup.getTitle());
        Intent intent = new Intent(context, LessonGroupDetailActivity.class);
        intent.putExtra("course_group", courseGroup);
        context.startActivity(intent);
    }

    public static void start(Context context, String courseGroupJson) {
        // The JSON is parsed into the same group type, so both start methods give the page the
        // same extra.
        GroupInfo courseGroup = new GroupInfo(courseGroupJson);
        EventReporter.reportEvent(context, "lesson_group", courseGroup.getTitle());
        Intent intent = new Intent(context, LessonGroupDetailActivity.class);
        intent.putExtra("course_group", courseGroup);
        context.startActivity(intent);
    }

    private QueryListView listView;
    private GroupHaveRequest courseGroupLoader;
    private GroupInfo courseGroup;
    private ImageView connectButton;
    private PictureView pictureView;

    private PictureView getPictureHeader() {
        // The header is 153 dp tall and fills the width. It is also kept in pictureView so later
        // load results can swap its picture.
        PictureView headerView = new PictureView(this);
        headerView.setLayoutParams(
                new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(153, this)));
        headerView.setData(courseGroup.getBackgroundUri());
        pictureView = headerView;
        return headerView;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_lesson_list;
    }

    @Override
    protected void getViews() {
        listView = findViewById(R.id.qvCourse);
        connectButton = findViewById(R.id.imvConnectService);
    }

    @Override
    protected boolean initData() {
        courseGroup = (GroupInfo) getIntent().getSerializableExtra("course_group");
        // Without a group there is nothing to load, so initData reports false.
        if (null == courseGroup) return false;
        courseGroupLoader = new GroupHaveRequest(courseGroup);
        return true;
    }

    @Override
    protected void initViews() {
        getMNavBar().setRightText(this.getString(R.string.spec_detail_more));
        getMNavBar().setLeftText(courseGroup.getTitle());
        ListView listView = this.listView.getRefreshableView();
        // The header goes into the inner list view before the adapter is bound below.
        listView.addHeaderView(getPictureHeader());
        CategoryLessonAdapter adapter = new CategoryLessonAdapter(
                this, courseGroupLoader, HomeModuleType.kSpec);
        this.listView.setLoadMoreOnLastItemVisible(true);
        this.listView.setLoaderAdapter(courseGroupLoader, adapter);
        // Starts the first page load. Results reach onResult through the listener added in
        // registerListeners.
        courseGroupLoader.refresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The loader is null when initData failed, so the listener is removed only if a loader was
        // built.
        if (null != courseGroupLoader) {
            courseGroupLoader.removeResultListener(this);
        }
    }

    @Override
    protected void onNavBarRightViewClick() {
        LessonGroupAllActivity.start(this);
    }

    @Override
    protected void registerListeners() {
        courseGroupLoader.addResultListener(this);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the service from the latest load. The button is visible only when such a
                // service exists.
                ChatActivity.startChatWithMember(LessonGroupDetailActivity.this,
                        courseGroupLoader.getOnlineService());
            }
        });
    }

    @Override
    public void onResult(boolean succ, boolean refresh, String reason) {
        if (succ) {
            // The loader's group replaces the one from the intent, so the title and header follow
            // the server's data.
            courseGroup = courseGroupLoader.getGroup();
            // The service chat button is only shown when the group has an online service
            if (null != courseGroupLoader.getOnlineService()) {
                connectButton.setVisibility(View.VISIBLE);
            } else {
                connectButton.setVisibility(View.GONE);
            }
            getMNavBar().setLeftText(courseGroup.getTitle());
            if (null != pictureView) {
                pictureView.setData(courseGroup.getBackgroundUri());
            }
        } else {
            // A failed load hides the chat button, since no online service is known.
            connectButton.setVisibility(View.GONE);
        }
    }
}
