/*
 * Shows a three-column grid of the current user's follow list, paged by a FollowListTask and drawn
 * by a ServicerAdapter. onCreate builds the task from the HTTP client's user id, onCreateView
 * finds the QueryGridView, and onActivityCreated binds the two and starts the first load.
 * onActivityCreated therefore depends on both earlier callbacks having set their fields. The
 * adapter is released in onDestroy.
 */
package cn.obvalia.talk.ui.favourite;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.cydevex.ui.widget.list.HeaderGridView;
import cn.cydevex.ui.widget.queryview.QueryGridView;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.teacher.FollowListTask;
import cn.obvalia.talk.ui.homepage.ServicerAdapter;

public class FollowsFragment2 extends Fragment {

    private QueryGridView servicerGrid;

    private FollowListTask followingData;
    ServicerAdapter adapter = null;

    public static FollowsFragment2 newInstance() {
        return new FollowsFragment2();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.view_follows_fragment, container, false);
        servicerGrid = view.findViewById(R.id.qvServicer);
        return view;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The task is created once per fragment instance, so it outlives view recreation; the
        // second argument is passed through unchanged.
        followingData = new FollowListTask(ServiceLocator.getHttpClient().getUserId(), 2);
    }

    /**
     * 设定adapter
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        HeaderGridView gridView = servicerGrid.getRefreshableView();
        gridView.setNumColumns(3);

        // If onActivityCreated runs again for the same fragment, the adapter from the earlier call
        // is released before it is replaced.
        if (adapter != null) {
            adapter.release();
        }
        adapter = new ServicerAdapter(this.getActivity(), followingData);
        adapter.setHints("My_Follower", "老师点击");
        // prepare is called before bind, and refresh comes last, so the first page is requested
        // only after the grid and adapter are attached to the task.
        servicerGrid.prepare();
        servicerGrid.bind(followingData, adapter);
        // Scrolling to the last visible item requests the next page.
        servicerGrid.setLoadMoreOnLastItemVisible(true);
        followingData.refresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.release();
        }
    }

}
