/*
 * Lists the current user's own posts in a paged query list and keeps the count in the title up to
 * date. initData takes the account summary and the post list from ServiceLocator and returns false
 * when the summary is null. The listeners added in initData and registerListeners are removed in
 * onDestroy. An account change updates the empty prompt and the count in the title, and a podcast
 * update event replaces that podcast in the list. The plus button offers the same three create
 * options as the moments screen.
 */
package cn.obvalia.talk.ui.podcast;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.cydevex.EnumHolder;
import cn.cydevex.b.paging.PagingLoader;
import cn.cydevex.ui.widget.XCActionSheet;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.account.AccountSummary;
import cn.obvalia.talk.feed.MyPodcastList;
import cn.obvalia.talk.feed.Podcast;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.EventReporter;

import java.util.ArrayList;

public class MyPodcastActivity extends BaseActivity implements PagingLoader.OnResultListener, AccountSummary.AccountListener {
    private QueryListView listView;
    private MomentsAdapter adapter;
    private MyPodcastList podcastList;
    private AccountSummary podcastManager;
    private TextView emptyView;
    /**
     * Count passed by the launcher, shown in the title until the first onAccountChanged replaces
     * it with the account's live count.
     */
    private int count;

    public static void start(final Context context, int count) {
        EventReporter.reportEvent(context, "MyMoments", "页面进入");
        Intent intent = new Intent(context, MyPodcastActivity.class);
        intent.putExtra("count", count);
        context.startActivity(intent);
    }

    @Override
    public void onResult(boolean success, boolean isRefresh, String errorMessage) {
        // Logs pull-to-refresh only when a load both succeeded and was a refresh; failures and
        // next-page loads are not reported.
        if (success && isRefresh) {
            EventReporter.reportEvent(MyPodcastActivity.this, "MyMoments", "下拉刷新");
        }
    }

    @Override
    public void onAccountChanged() {
        // The empty prompt shows only when the live count is zero, and the title count follows the
        // same value.
        if (podcastManager.getLiveCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        getMNavBar().setLeftText(getString(R.string.my_moments) + "(" + podcastManager.getLiveCount() + ")");
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_my_podcast;
    }

    @Override
    protected void getViews() {
        listView = findViewById(R.id.qvPodcast);
        emptyView = findViewById(R.id.tvPrompt);
    }

    @Override
    protected boolean initData() {
        count = getIntent().getIntExtra("count", 0);
        podcastManager = ServiceLocator.getCallBus();
        // Without an account summary no list or listener is set up, and false is returned to
        // BaseActivity.
        if (podcastManager != null) {
            podcastList = ServiceLocator.getReportService();
            podcastManager.addListener(this);
            return true;
        }
        return false;
    }

    @Override
    protected void initViews() {
        getMNavBar().setRightImageResource(R.mipmap.add_note);
        getMNavBar().setLeftText(getString(R.string.my_moments) + "(" + count + ")");
        adapter = new MomentsAdapter(this, podcastList, true);
        listView.init(podcastList, adapter);

        // Guests get no first load, so the list stays as initialised.
        if (!ServiceLocator.getHttpClient().isGuest()) {
            podcastList.refresh();
        }
    }

    @Override
    protected void registerListeners() {
        podcastList.addResultListener(this);
        adapter.setItemClickListener(new MomentsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick() {
                EventReporter.reportEvent(MyPodcastActivity.this, "MyMoments", "点击进入动态");
            }
        });
        adapter.setPlayListener(new MomentsAdapter.OnPlayListener() {
            @Override
            public void onPlay() {
                EventReporter.reportEvent(MyPodcastActivity.this, "MyMoments", "语音播放");
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null checks cover the case where initData returned early and neither field was assigned.
        if (podcastList != null) {
            podcastList.removeResultListener(this);
        }
        if (podcastManager != null) {
            podcastManager.removeListener(this);
        }
    }

    @Override
    public void onEventMainThread(EnumHolder holder) {
        super.onEventMainThread(holder);
        if (holder.getEnumValue() == PodcastEvent.kUpdatePodcastList) {
            Object object = holder.getValue();
            // The instanceof check alone already rejects null; only Podcast values replace an
            // entry in the list.
            if (object != null && object instanceof Podcast) {
                podcastList.updatePodcast((Podcast) object);
            }
        }
    }

    @Override
    protected void onNavBarRightViewClick() {
        final MyPodcastActivity activity = this;
        final ArrayList<String> itemNames = new ArrayList<>();
        final String audioLabel = getString(R.string.create_audio_podcast);
        final String videoLabel = getString(R.string.create_video_podcast);
        final String createLabel = getString(R.string.moments_create_title);
        itemNames.add(createLabel);
        itemNames.add(audioLabel);
        itemNames.add(videoLabel);
        EventReporter.reportEvent(this, "MyMoments", "点击加号");
        XCActionSheet.show(this, itemNames, new XCActionSheet.ItemListener() {
            @Override
            public void onItemSelected(String itemName) {
                if (itemName.equals(audioLabel)) {
                    EventReporter.reportEvent(MyPodcastActivity.this, "MyMoments", "添加语音播客");
                    // This screen uses request code 1 for podcast edits and 2 for moment creation.
                    PodcastEditActivity.start(activity, Podcast.PodcastType.kAudio, 1);
                } else if (itemName.equals(createLabel)) {
                    EventReporter.reportEvent(MyPodcastActivity.this, "MyMoments", "添加图文");
                    MomentCreateActivity.start(activity, null, 2);
                } else if (itemName.equals(videoLabel)) {
                    EventReporter.reportEvent(MyPodcastActivity.this, "MyMoments", "添加视频播客");
                    PodcastEditActivity.start(activity, Podcast.PodcastType.kVideo, 1);
                }
            }
        });
    }
}
