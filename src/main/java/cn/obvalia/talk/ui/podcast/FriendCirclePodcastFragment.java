/*
 * Shows a list of recommended moments with a topics header above the rows, and reloads that header
 * whenever the list data changes. onViewCreated builds everything. It creates a
 * RecommendMomentsList, wraps it in a MomentsAdapter with analytics listeners, attaches the
 * MomentsRecommendHeader view, registers this fragment as the list's observer and starts the first
 * refresh. It relies on onCreateView having already set listView. The public refresh lets a host
 * reload both the rows and the header topics.
 */
package cn.obvalia.talk.ui.podcast;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.cydevex.b.paging.DataSource;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.feed.RecommendMomentsList;
import cn.obvalia.talk.ui.utils.EventReporter;

public class FriendCirclePodcastFragment extends android.support.v4.app.Fragment implements DataSource.Observer {
    private QueryListView listView;
    private RecommendMomentsList podcastData;
    private MomentsAdapter friendCircleAdapter;
    private MomentsRecommendHeader headerAdapter;

    public static FriendCirclePodcastFragment newInstance() {
        return new FriendCirclePodcastFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(AppResources.LayoutResources.view_podcast_fragment, container, false);
        listView = view.findViewById(AppResources.IdResources.qvPodcast);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        podcastData = new RecommendMomentsList();
        friendCircleAdapter = new MomentsAdapter(getActivity(), podcastData, true);
        friendCircleAdapter.enableFollowButton();
        friendCircleAdapter.setItemClickListener(new MomentsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick() {
                // Each tap on a moment only logs an analytics event; the adapter does whatever
                // else the tap requires.
                EventReporter.reportEvent(BaseApplication.getInstance(), "FriendCircle", "点击进入动态");
            }
        });
        friendCircleAdapter.setPlayListener(new MomentsAdapter.OnPlayListener() {
            @Override
            public void onPlay() {
                EventReporter.reportEvent(BaseApplication.getInstance(), "FriendCircle", "语音播放");
            }
        });
        friendCircleAdapter.setRefreshListener(new MomentsAdapter.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // This listener is the only path, besides the public refresh, through which the
                // adapter itself can reload the list.
                EventReporter.reportEvent(BaseApplication.getInstance(), "FriendCircle", "上次看到这里-点击刷新");
                // The guard makes the callback do nothing if listView was never set.
                if (listView != null) {
                    listView.refresh();
                }
            }
        });
        podcastData.addLoadListener(new RecommendMomentsList.OnEmptyListener() {
            @Override
            public void onEmpty() {
            }
        });
        // The header is built against the list's inner view and attached before listView.init
        // passes the data source and adapter to the list.
        headerAdapter = new MomentsRecommendHeader(getActivity(), listView.getRefreshableView());
        listView.getRefreshableView().addHeaderView(headerAdapter.getHeaderView());
        // Registering here makes onDataChanged run on each change of podcastData, which keeps the
        // header topics in step with the rows.
        podcastData.addObserver(this);
        // When the last row becomes visible, the list asks the data source for the next page.
        listView.setLoadMoreOnLastItemVisible(true);
        listView.init(podcastData, friendCircleAdapter);
        listView.refresh();
    }

    @Override
    public void onDataChanged() {
        if (headerAdapter != null) {
            headerAdapter.reloadTopics();
        }
    }

    /**
     * The two null guards make this a no-op for each part that has not been created yet.
     */
    public void refresh() {
        if (listView != null) {
            listView.refresh();
        }

        if (headerAdapter != null) {
            headerAdapter.reloadTopics();
        }
    }
}
