/*
 * Shows one profile as a single scrolling list: a header built from a TeacherDetail, followed by
 * that profile's podcast moments, loaded a page at a time. newInstance stores the profile in the
 * arguments, onCreateView finds the list view, and onActivityCreated reads the profile back,
 * builds the data source and header, wires both into the list and starts the first load. The
 * fragment observes the podcast list so that the header's moments section is shown only while the
 * list has entries.
 */
package cn.obvalia.talk.ui.profile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.cydevex.b.paging.DataSource;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.obvalia.talk.AppResources.IdResources;
import cn.obvalia.talk.AppResources.LayoutResources;
import cn.obvalia.talk.feed.MyPodcastList;
import cn.obvalia.talk.teacher.TeacherDetail;
import cn.obvalia.talk.ui.podcast.MomentsAdapter;

public class CustomerProfileFragment extends Fragment implements DataSource.Observer {

    private CustomerProfileHeader profileHeader;
    private MyPodcastList podcastList;
    private QueryListView listView;

    public static CustomerProfileFragment newInstance(TeacherDetail profile) {
        CustomerProfileFragment fragment = new CustomerProfileFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("profile", profile);
        // The "profile" key must match the one read back in onActivityCreated.
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutResources.view_customer_profile_detail_fragment, container, false);
        listView = view.findViewById(IdResources.id_stickynavlayout_innerscrollview);
        return view;
    }

    public void updateProfile(TeacherDetail profile) {
        // Ignored until onActivityCreated has created profileHeader, so earlier updates are dropped.
        if (profileHeader != null) profileHeader.setProfile(profile);
    }

    @Override
    public void onDataChanged() {
        // podcastList is assigned before profileHeader in onActivityCreated, so a non-null header
        // means the list exists; a count of 0 hides the moments section.
        if (profileHeader != null) profileHeader.setMomentVisible(podcastList.getCount() != 0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Assumes the fragment was built with newInstance; without those arguments, this line or
        // the next throws.
        TeacherDetail profile = (TeacherDetail) getArguments().getSerializable("profile");
        podcastList = new MyPodcastList(profile.getId());
        // The observer is registered before the header exists; onDataChanged ignores any
        // notification that arrives in that gap.
        podcastList.addObserver(this);
        profileHeader = new CustomerProfileHeader(getActivity(), profile);
        profileHeader.setProfile(profile);
        listView.disableRefresh();
        // The header goes into the inner list view before the data source and adapter are attached
        // below.
        listView.getRefreshableView().addHeaderView(profileHeader.getHeaderView());
        MomentsAdapter adapter = new MomentsAdapter(getActivity(), podcastList, false);
        listView.setLoadMoreOnLastItemVisible(true);
        listView.setDataSourceAndAdapter(podcastList, adapter);
        // Loads the first page; further pages load when the last item becomes visible.
        podcastList.refresh();
    }
}
