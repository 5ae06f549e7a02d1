/*
 * onCreate creates FansPodcastList and subscribes this fragment to three sources: EventBus,
 * data-change notifications and load results. onActivityCreated then builds a MomentsAdapter,
 * binds it to the list view and starts the first load. Later changes arrive by several paths:
 * EventBus messages, podcasts returned through onActivityResult, and list refreshes. The data
 * source applies each of these, and its change notification makes onDataChanged update the prompt.
 * onDestroy removes the same three subscriptions.
 */
package cn.obvalia.talk.ui.podcast;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.cydevex.EnumHolder;
import cn.cydevex.b.paging.DataSource;
import cn.cydevex.b.paging.PagingLoader;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.feed.AbstractEntityList;
import cn.obvalia.talk.feed.FansPodcastList;
import cn.obvalia.talk.feed.Podcast;
import cn.obvalia.talk.ui.utils.EventReporter;

/**
 * Shows the followed feed (FansPodcastList) and keeps it in step with delete and update events. A prompt is
 * shown while the list is empty.
 */
public class MyPodcastListFragment extends android.support.v4.app.Fragment implements DataSource.Observer, PagingLoader.OnResultListener {
    private QueryListView listView;
    private AbstractEntityList podcastData;
    private MomentsAdapter adapter;
    private TextView promptView;

    /**
     * The prompt shows only at count 0; with 1 or more items it is GONE, so it takes up no layout
     * space. It relies on promptView having been found in onCreateView.
     */
    private void updatePromptVisibility() {
        if (podcastData.getCount() < 1) {
            promptView.setVisibility(View.VISIBLE);
        } else {
            promptView.setVisibility(View.GONE);
        }
    }

    public static MyPodcastListFragment newInstance() {
        return new MyPodcastListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(AppResources.LayoutResources.view_podcast_fragment, container, false);
        listView = view.findViewById(AppResources.IdResources.qvPodcast);
        promptView = view.findViewById(AppResources.IdResources.tvPrompt);
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result is accepted only when it is RESULT_OK, carries an Intent and has request code
        // 1000 or 1001; any other result is ignored.
        if (resultCode == Activity.RESULT_OK && data != null
                && (requestCode == 1001 || requestCode == 1000)) {
            if (podcastData != null) {
                // The Podcast is read from the Serializable extra under the key "live" and handed
                // to the data source, which notifies observers of the change.
                Podcast podcast = (Podcast) data.getSerializableExtra("live");
                podcastData.addItem(podcast);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        podcastData = new FansPodcastList();
        // onDestroy() reverses these registrations, using the same check before removing.
        if (!de.greenrobot.event.EventBus.getDefault().isRegistered(this)) {
            de.greenrobot.event.EventBus.getDefault().register(this);
        }
        // As an observer, this fragment gets onDataChanged after every change to the list,
        // including additions made in onActivityResult and the event handlers below.
        podcastData.addObserver(this);
        // As a result listener, this fragment gets onResult after every load attempt, whether it
        // succeeded or failed.
        podcastData.addResultListener(this);
    }

    @Override
    public void onResult(boolean success, boolean refresh, String reason) {
        // Only successful loads with the refresh flag set are reported; failed loads, and loads
        // where refresh is false, log nothing.
        if (success && refresh) {
            EventReporter.reportEvent(BaseApplication.getInstance(), "FriendCircle", "下拉刷新");
        }
    }

    @Override
    public void onDataChanged() {
        updatePromptVisibility();
    }

    public void refresh() {
        if (listView != null) {
            listView.refresh();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new MomentsAdapter(getActivity(), podcastData, true);
        adapter.setItemClickListener(new MomentsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick() {
                EventReporter.reportEvent(BaseApplication.getInstance(), "FriendCircle", "点击进入动态");
            }
        });
        adapter.setPlayListener(new MomentsAdapter.OnPlayListener() {
            @Override
            public void onPlay() {
                EventReporter.reportEvent(BaseApplication.getInstance(), "FriendCircle", "语音播放");
            }
        });
        listView.setLoadMoreOnLastItemVisible(true);
        listView.init(podcastData, adapter);
        listView.refresh();
    }

    /**
     * EventBus delivers posted EnumHolder objects here on the main thread, because of this method
     * name, so the list and the prompt can be changed directly.
     */
    public void onEventMainThread(EnumHolder holder) {
        if (holder.getEnumValue() == PodcastEvent.kDeletePodcast) {
            // For a delete event, the value must be a Long; it is unboxed and used to remove the
            // matching item by id.
            long podcastId = (Long) holder.getValue();
            podcastData.removeItemById(podcastId);
        } else if (holder.getEnumValue() == PodcastEvent.kUpdatePodcastList) {
            Object object = holder.getValue();
            // For an update event, a value that is not a Podcast is ignored, so a wrong payload
            // does not change the list.
            if (object != null && object instanceof Podcast) {
                Podcast item = (Podcast) object;
                podcastData.updateItem(item);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (de.greenrobot.event.EventBus.getDefault().isRegistered(this)) {
            de.greenrobot.event.EventBus.getDefault().unregister(this);
        }
        // Removing the observer and the result listener means the data source no longer calls back
        // into this fragment after it is destroyed.
        podcastData.removeObserver(this);
        podcastData.removeResultListener(this);
    }
}
