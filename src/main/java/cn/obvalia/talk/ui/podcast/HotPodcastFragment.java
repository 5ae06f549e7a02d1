/*
 * Shows a paged podcast list backed by PodcastTypeList(2), with an analytics event logged on each
 * podcast tap. The fragment lifecycle sets the call order. onCreate builds the data source once
 * per fragment instance. onCreateView finds the list view. onActivityCreated builds the adapter,
 * binds it and starts loading. Because the data source is made in onCreate, it outlives a view
 * rebuild, and only the adapter is created again.
 */
package cn.obvalia.talk.ui.podcast;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.feed.AbstractEntityList;
import cn.obvalia.talk.feed.PodcastTypeList;
import cn.obvalia.talk.ui.utils.EventReporter;

/**
 * 热门播客
 */
public class HotPodcastFragment extends android.support.v4.app.Fragment {
    private QueryListView listView;
    private AbstractEntityList podcastData;
    private PodcastListAdapter adapter;

    public static HotPodcastFragment newInstance() {
        return new HotPodcastFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(AppResources.LayoutResources.view_podcast_fragment, container, false);
        listView = view.findViewById(AppResources.IdResources.qvPodcast);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The argument 2 is the only thing that sets this list apart from the one in
        // LatestPodcastFragment, which passes 1.
        podcastData = new PodcastTypeList(2);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new PodcastListAdapter(getActivity(), podcastData, true);
        adapter.setOnPodcastClickListener(new PodcastListAdapter.OnPodcastClickListener() {
            @Override
            public void onPodcastClick() {
                EventReporter.reportEvent(BaseApplication.getInstance(), "pal_fish_podcast", "点击热门Tab下的播客列表");
            }
        });
        // Reaching the last visible row triggers loading of the next page.
        listView.setLoadMoreOnLastItemVisible(true);
        listView.init(podcastData, adapter);
        // The first refresh is what fills the list; until then the adapter has no rows.
        listView.refresh();
    }
}
