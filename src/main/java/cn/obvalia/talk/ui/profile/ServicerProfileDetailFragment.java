/*
 * Shows a teacher's profile header above a paged list of that teacher's podcast posts.
 * onActivityCreated reads the profile, registers on EventBus, builds the header and list,
 * subscribes to podcastData and starts the first load; onDataChanged shows or hides the header's
 * moment section according to the post count. Podcast updates sent through EventBus reach
 * onEventMainThread, which patches the matching post in the loaded list. onDestroyView undoes the
 * observer and EventBus registrations made in onActivityCreated.
 */
package cn.obvalia.talk.ui.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import de.greenrobot.event.EventBus;
import cn.cydevex.EnumHolder;
import cn.cydevex.b.paging.DataSource;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources.IdResources;
import cn.obvalia.talk.AppResources.LayoutResources;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.feed.MyPodcastList;
import cn.obvalia.talk.feed.Podcast;
import cn.obvalia.talk.chat.TeacherInfo;
import cn.obvalia.talk.ui.podcast.MomentsAdapter;
import cn.obvalia.talk.ui.podcast.PodcastEvent;
import cn.obvalia.talk.ui.utils.EventReporter;

public class ServicerProfileDetailFragment extends android.support.v4.app.Fragment implements DataSource.Observer {

    private MyPodcastList podcastData;

    private TeacherInfo profile;

    private ServicerProfileHeader headerView;

    private QueryListView listView;

    /**
     * Adds a blank 96dp row below the last post as bottom spacing.
     */
    private View createFooterView() {
        View footer = new View(getActivity());
        footer.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                DisplayUtils.dpToPx(96.0F, getActivity())));
        return footer;
    }

    /**
     * The profile is stored as a Serializable under "profile", the key onActivityCreated reads
     * back.
     */
    public static ServicerProfileDetailFragment newInstance(TeacherInfo profile) {
        ServicerProfileDetailFragment fragment = new ServicerProfileDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("profile", profile);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater
                .inflate(LayoutResources.view_servicer_profile_detail_fragment, container, false);

        listView = view.findViewById(IdResources.id_stickynavlayout_innerscrollview);
        return view;
    }

    public void updateProfile(TeacherInfo profile) {
        if (null != headerView) {
            // Unlike LiveCastHeader.setProfile, no null check happens here, so a null profile is
            // handed on to the header.
            headerView.setServicer(profile);
        }
    }

    @Override
    public void onDataChanged() {
        // A count of 0 hides the moment section, and any other count shows it.
        headerView.setMomentVisible(podcastData.getCount() == 0 ? false : true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The profile is read here rather than in onCreate(Bundle), and everything below depends on it.
        if (null != getArguments()) {
            profile = (TeacherInfo) getArguments().getSerializable("profile");
        }
        // Paired with EventBus.getDefault().unregister(this) in onDestroyView().
        EventBus.getDefault().register(this);

        headerView = new ServicerProfileHeader(getActivity(), profile);
        headerView.setServicer(profile);
        // Pull-to-refresh is turned off; new pages come only from the last-item trigger enabled
        // below.
        listView.disableRefresh();
        listView.getRefreshableView().addHeaderView(headerView.getHeaderView());
        listView.getRefreshableView().addFooterView(createFooterView());

        // Calls profile.getId() directly, so the arguments must contain a profile.
        podcastData = new MyPodcastList(profile.getId());
        // Registered before refresh() and after headerView exists, so the first result can update
        // the header. It is removed in onDestroyView().
        podcastData.addObserver(this);
        MomentsAdapter adapter = new MomentsAdapter(getActivity(), podcastData, false);
        // Both listeners only report analytics events; playback and navigation are left to the
        // adapter.
        adapter.setPlayListener(new MomentsAdapter.OnPlayListener() {
            @Override
            public void onPlay() {
                EventReporter.reportEvent(BaseApplication.getInstance(), "teacher_profile", "点击语音播客播放");
            }
        });
        adapter.setItemClickListener(new MomentsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick() {
                EventReporter.reportEvent(BaseApplication.getInstance(), "teacher_profile", "点击动态进入详情");
            }
        });
        listView.setLoadMoreOnLastItemVisible(true);
        listView.init(podcastData, adapter);

        podcastData.refresh();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        podcastData.removeObserver(this);
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus calls this on the main thread for EnumHolder events. Only kUpdatePodcastList events
     * that carry a Podcast value are applied, and any other event or value is ignored.
     */
    public void onEventMainThread(EnumHolder event) {
        if (event.getEnumValue() == PodcastEvent.kUpdatePodcastList) {
            Object value = event.getValue();
            if (value != null && value instanceof Podcast) {
                podcastData.updatePodcast((Podcast) value);
            }
        }
    }
}
