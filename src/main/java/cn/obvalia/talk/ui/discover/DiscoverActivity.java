/*
 * Builds a discovery screen that previews several feeds (albums, programs, podcasts, hot groups,
 * broadcast playbacks and a row of students), each from its own paging data source with a small
 * limit. Each section has a "more" link that opens the full list screen. onCreate calls refreshAll
 * right after super.onCreate, so the data sources from initData must already exist by then. A
 * duration tracker marks the page stale when it goes inactive, and the next onResume then reloads
 * every source once. For one specific user id, the album and program requests are skipped and
 * those sections are hidden.
 */
package cn.obvalia.talk.ui.discover;

import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.cydevex.b.paging.DataSource;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.broadcast.RoomInfoList;
import cn.obvalia.talk.chat.group.GroupMemberRequest;
import cn.obvalia.talk.model.config.WebUrlType;
import cn.obvalia.talk.feed.PodcastTypeList;
import cn.obvalia.talk.program.CateListRequest;
import cn.obvalia.talk.program.ProgramListRequest;
import cn.obvalia.talk.teacher.SignListTask;
import cn.obvalia.talk.ui.album.AlbumGridAdapter;
import cn.obvalia.talk.ui.album.AlbumListActivity;
import cn.obvalia.talk.ui.album.ProgramListActivity;
import cn.obvalia.talk.ui.album.ProgramListAdapter;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.directbroadcasting.PalFishDirectBroadcastingActivity;
import cn.obvalia.talk.ui.directbroadcasting.RecommendedBroadcastAdapter;
import cn.obvalia.talk.ui.group.kt.GroupDiscoverActivity;
import cn.obvalia.talk.ui.podcast.PalFishPodcastActivity;
import cn.obvalia.talk.ui.podcast.PodcastListAdapter;
import cn.obvalia.talk.ui.profile.TalkedStudentAdapter;
import cn.obvalia.talk.ui.search.SearchGroupAdapter;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.PageDurationTracker;
import cn.obvalia.talk.ui.web.WebViewActivity;

import java.util.ArrayList;
import java.util.Locale;

public class DiscoverActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Started in onCreate and stopped in onDestroy; its inactive callback is the only place that
     * sets needsRefresh.
     */
    private PageDurationTracker durationTracker;

    private TextView albumMoreView;
    private TextView programMoreView;
    private TextView podcastMoreView;
    private TextView directBroadcastingMoreView;
    private TextView groupMoreView;

    private GridView albumGrid;
    private ListView programList;
    private ListView podcastList;
    private ListView groupList;
    private GridView directBroadcastingGrid;
    private GridView talkedStudentsGrid;

    private View programLayout;
    private View albumLayout;

    /**
     * Preview data sources: each is created in initData, bound to an adapter in initViews and
     * reloaded together by refreshAll.
     */
    private CateListRequest albumData;
    private ProgramListRequest programData;
    private PodcastTypeList podcastData;
    private GroupMemberRequest groupData;
    /**
     * Unlike the other sources, this one is not handed to its adapter; the observer added in
     * registerListeners copies its items into playbackAdapter on each change.
     */
    private RoomInfoList playbackData;
    private RecommendedBroadcastAdapter playbackAdapter;
    private SignListTask studentData;

    /**
     * Set when the tracker reports the page inactive and cleared in onResume after a reload, so a
     * return after inactivity refreshes exactly once.
     */
    private boolean needsRefresh = false;

    /**
     * Reloads every preview source; the user-id test here must stay in step with the one in
     * onCreate that hides the same two sections.
     */
    private void refreshAll() {
        // Albums and programs are not shown for this account
        if (ServiceLocator.getHttpClient().getUserId() != 115409L) {
            albumData.refresh();
            programData.refresh();
        }
        podcastData.refresh();
        groupData.refresh();
        playbackData.refresh();
        studentData.refresh();
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.acitivity_discover;
    }

    @Override
    protected void getViews() {
        albumMoreView = findViewById(AppResources.IdResources.tvAlbumMore);
        programMoreView = findViewById(AppResources.IdResources.tvProgramMore);
        podcastMoreView = findViewById(AppResources.IdResources.tvPodcastMore);
        groupMoreView = findViewById(AppResources.IdResources.tvGroupMore);
        directBroadcastingMoreView = findViewById(AppResources.IdResources.tvDirectBroadcastingMore);

        albumGrid = findViewById(AppResources.IdResources.gvAlbum);
        programList = findViewById(AppResources.IdResources.lvProgram);
        podcastList = findViewById(AppResources.IdResources.lvPodcast);
        groupList = findViewById(AppResources.IdResources.lvGroup);
        directBroadcastingGrid = findViewById(AppResources.IdResources.gvDirectBroadcasting);
        talkedStudentsGrid = findViewById(AppResources.IdResources.gvTalkedStudents);
        albumLayout = findViewById(AppResources.IdResources.vgAlbum);
        programLayout = findViewById(AppResources.IdResources.vgProgram);
    }

    @Override
    protected boolean initData() {
        // The limits keep each preview small: at most 2 albums, 2 podcasts, 3 groups and 7
        // students. The program and playback sources take their sizing as constructor arguments
        // instead.
        albumData = new CateListRequest(2);
        albumData.setLimit(2);
        programData = new ProgramListRequest("/ugc/prog/getall", 2, 3);
        podcastData = new PodcastTypeList(2);
        podcastData.setLimit(2);
        groupData = new GroupMemberRequest("/im/group/hot");
        groupData.setLimit(3);
        playbackData = new RoomInfoList("/ugc/livecast/playback/hot/list", 2);

        studentData = new SignListTask();
        // The limit of 7 matches the 7 columns set on talkedStudentsGrid in initViews, so the
        // students fill at most one row.
        studentData.setLimit(7);

        return true;
    }

    @Override
    protected void initViews() {
        AlbumGridAdapter albumAdapter = new AlbumGridAdapter(this, albumData, 2);
        albumAdapter.setTopPadding(false);
        albumAdapter.setHints("discovery", "点击专辑");
        albumGrid.setAdapter(albumAdapter);

        programList.setAdapter(new ProgramListAdapter(this, programData));

        PodcastListAdapter podcastAdapter = new PodcastListAdapter(this, podcastData, true);
        podcastAdapter.setShowLastDivider(false);
        podcastAdapter.setOnPodcastClickListener(new PodcastListAdapter.OnPodcastClickListener() {
            @Override
            public void onPodcastClick() {
                EventReporter.reportEvent(DiscoverActivity.this, "discovery", "点击播客");
            }
        });
        podcastList.setAdapter(podcastAdapter);

        SearchGroupAdapter groupAdapter = new SearchGroupAdapter(this, groupData);
        groupAdapter.setHints("discovery", "点击群组");
        groupAdapter.setShowDivider(false);
        groupList.setAdapter(groupAdapter);

        // Built with a null source because its items are pushed in through setItems by the
        // playbackData observer, not read from a data source.
        playbackAdapter = new RecommendedBroadcastAdapter(this, null);
        playbackAdapter.setTrackingParams("discovery", "点击回放");
        directBroadcastingGrid.setAdapter(playbackAdapter);

        // The column count mirrors studentData's limit of 7; change both together.
        talkedStudentsGrid.setNumColumns(7);
        TalkedStudentAdapter studentAdapter = new TalkedStudentAdapter(this, studentData);
        studentAdapter.setHints("discovery", "学习之星学生点击");
        talkedStudentsGrid.setAdapter(studentAdapter);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id. Each branch reports an analytics event first and
        // then opens the matching full screen. tvStudentMore has no field and is looked up
        // directly in registerListeners.
        final int id = v.getId();
        if (AppResources.IdResources.tvAlbumMore == id) {
            EventReporter.reportEvent(this, "discovery", "点击专辑更多");
            AlbumListActivity.start(this);
        } else if (AppResources.IdResources.tvProgramMore == id) {
            EventReporter.reportEvent(this, "discovery", "点击节目更多");
            ProgramListActivity.start(this);
        } else if (AppResources.IdResources.tvPodcastMore == id) {
            EventReporter.reportEvent(this, "discovery", "点击播客更多");
            PalFishPodcastActivity.start(this);
        } else if (AppResources.IdResources.tvGroupMore == id) {
            EventReporter.reportEvent(this, "discovery", "点击群组更多");
            GroupDiscoverActivity.Companion.start(this);
        } else if (AppResources.IdResources.tvDirectBroadcastingMore == id) {
            EventReporter.reportEvent(this, "discovery", "点击回放更多");
            PalFishDirectBroadcastingActivity.start(this, true);
        } else if (AppResources.IdResources.tvStudentMore == id) {
            EventReporter.reportEvent(this, "discovery", "学习之星更多点击");
            // The ranking URL template is filled positionally with app type, role type, user id,
            // the default locale's language code and 1, so the argument order must match the
            // placeholders in kRankingList's template.
            String url = String.format(WebUrlType.kRankingList.getUrl(),
                    BaseApplication.getAppType(),
                    BaseApplication.getRoleType(),
                    ServiceLocator.getHttpClient().getUserId(),
                    Locale.getDefault().getLanguage(),
                    1);

            // Opens the ranking page with a top-right icon that links to the kKnowRankingList
            // page.
            WebViewActivity.open(this, url,
                    new WebViewActivity.RightTopCornerClickData(AppResources.DrawableResources.icon_know_ranking,
                            WebUrlType.kKnowRankingList.getUrl()));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        durationTracker = new PageDurationTracker(this);
        // Only the inactive event matters here; the active event does nothing, and the reload
        // waits for the next onResume.
        durationTracker.setCallback(new PageDurationTracker.BadgeCallback() {
            @Override
            public void onInactive() {
                needsRefresh = true;
            }

            @Override
            public void onActive() {
            }
        });
        durationTracker.start();

        // The first load always happens here, independent of needsRefresh.
        refreshAll();

        // Runs after refreshAll; this uses the same id for which refreshAll skipped the album and
        // program requests.
        if (ServiceLocator.getHttpClient().getUserId() == 115409L) {
            albumLayout.setVisibility(View.GONE);
            programLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the tracker so its callback no longer flips needsRefresh after the screen is gone.
        durationTracker.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared only after the reload. The page-entry event below is reported on
        // every resume, including the first one.
        if (needsRefresh) {
            refreshAll();
            needsRefresh = false;
        }

        EventReporter.reportEvent(this, "discovery", "页面进入");
    }

    @Override
    protected void registerListeners() {
        albumMoreView.setOnClickListener(this);
        programMoreView.setOnClickListener(this);
        podcastMoreView.setOnClickListener(this);
        groupMoreView.setOnClickListener(this);
        directBroadcastingMoreView.setOnClickListener(this);
        findViewById(AppResources.IdResources.tvStudentMore).setOnClickListener(this);

        // Each change rebuilds a new list by copying getCount items in index order, then replaces
        // the adapter's items wholesale.
        playbackData.addObserver(new DataSource.Observer() {
            @Override
            public void onDataChanged() {
                ArrayList displayItems = new ArrayList<>();
                for (int i = 0; i < playbackData.getCount(); i++) {
                    displayItems.add(playbackData.getItem(i)); }

                playbackAdapter.setItems(displayItems);
            }
        });
    }
}
