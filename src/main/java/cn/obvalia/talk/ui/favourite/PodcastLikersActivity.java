/*
 * Lists the users who liked a podcast. The podcast id and liker count come from the intent filled
 * by start. initData builds the LiveLikeList, and initViews sets the title, binds the list and
 * triggers the first load.
 */
package cn.obvalia.talk.ui.favourite;

import android.content.Context;
import android.content.Intent;

import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.feed.LiveLikeList;
import cn.obvalia.talk.ui.base.BaseActivity;

public class PodcastLikersActivity extends BaseActivity {

    private LiveLikeList likersData;

    private QueryListView likersListView;

    private long podcastId;

    public static void start(Context context, long podcastId, int likers) {
        Intent intent = new Intent(context, PodcastLikersActivity.class);
        intent.putExtra("podcast_id", podcastId);
        intent.putExtra("liker_count", likers);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_student_list;
    }

    @Override
    protected void getViews() {
        likersListView = findViewById(AppResources.IdResources.qvMemberInfo);
    }

    @Override
    protected boolean initData() {
        // A missing extra yields id 0, and the list is still built for it.
        podcastId = getIntent().getLongExtra("podcast_id", 0);
        likersData = new LiveLikeList(podcastId);
        return true;
    }

    @Override
    protected void initViews() {
        // The liker count is formatted into the title string; a missing extra shows 0.
        getMNavBar().setLeftText(getString(AppResources.StringRes.moment_liker_list_title,
                getIntent().getIntExtra("liker_count", 0)));
        // The adapter is held only by the list view after init.
        MemberInfoAdapter likersAdapter = new MemberInfoAdapter(this, likersData);

        likersListView.init(likersData, likersAdapter);
        likersListView.refresh();
    }

    @Override
    protected void registerListeners() {

    }

}
