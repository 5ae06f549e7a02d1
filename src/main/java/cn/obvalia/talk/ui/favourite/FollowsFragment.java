/*
 * Shows a three-column grid of accounts the signed-in user follows, loading more when the last
 * item becomes visible. onCreate builds the FollowListTask and onCreateView finds the grid.
 * onActivityCreated then binds a fresh adapter and starts the first load, and onDestroy releases
 * the adapter.
 */
package cn.obvalia.talk.ui.favourite;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.cydevex.ui.widget.queryview.QueryGridView;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.teacher.FollowListTask;
import cn.obvalia.talk.ui.homepage.ServicerAdapter;

public class FollowsFragment extends Fragment {

    private QueryGridView queryGridView;
    private FollowListTask followingData;
    private ServicerAdapter homeAdapter = null;

    public static FollowsFragment newInstance() {
        return new FollowsFragment();
    }

    public FollowsFragment() {
        // Required empty public constructor
    }


    // Inflates the layout and finds the grid
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View view = inflater.inflate(AppResources.LayoutResources.view_follows_fragment, container, false);
        queryGridView = view.findViewById(AppResources.IdResources.qvServicer);
        return view;
    }

    // Creates the data source of followed students
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Queries for the signed-in user's id; the second argument is passed as 1.
        followingData = new FollowListTask(
                ServiceLocator.getHttpClient().getUserId(), 1);
    }

    // Sets up the grid once the activity exists
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The grid and the adapter are both set to 3 columns; keep the two values equal.
        queryGridView.getRefreshableView().setNumColumns(3);
        // If this runs again on the same fragment instance, the earlier adapter is released before
        // a new one replaces it.
        if (homeAdapter != null) {
            homeAdapter.release();
        }
        ServicerAdapter adapter = new ServicerAdapter(getActivity(), followingData);
        adapter.setHints("My_Follower", "学生点击");
        adapter.setNumColumns(3);
        adapter.hideDetails();
        homeAdapter = adapter;
        // The grid is prepared before init binds the source and adapter; the refresh at the end
        // then triggers the first load.
        queryGridView.prepare();
        queryGridView.init(followingData, adapter);
        queryGridView.setLoadMoreOnLastItemVisible(true);
        followingData.refresh();
    }

    // Releases the adapter when the view goes away
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases whichever adapter was bound last; homeAdapter is not cleared afterwards.
        if (homeAdapter != null) {
            homeAdapter.release();
        }
    }
}
