/*
 * Shows the rooms from the enroll-list request in a two-column grid that loads more pages as it
 * scrolls. onCreate builds the request and onCreateView finds the grid. onActivityCreated needs
 * both to have run, then sets spacing, adds a thin header, binds a PlaybackAdapter and starts the
 * first load.
 */
package cn.obvalia.talk.ui.directbroadcasting;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;

import cn.cydevex.ui.widget.list.HeaderGridView;
import cn.cydevex.ui.widget.queryview.QueryGridView;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.broadcast.RoomInfoList;

public class EnrollListFragment extends Fragment {
    private QueryGridView gridView;
    private RoomInfoList enrollRequest;

    public static EnrollListFragment newInstance() {
        return new EnrollListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(AppResources.LayoutResources.view_palfish_direct_broadcasting_playback, container, false);
        gridView = rootView.findViewById(AppResources.IdResources.qvDirectBroadcasting);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enrollRequest = new RoomInfoList("/ugc/livecast/get/enrolllist");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        HeaderGridView refreshView = gridView.getRefreshableView();
        // One 15dp value sets the column gap, the row gap and the side padding, so the outer
        // margins match the gutters between cards.
        int space = DisplayUtils.dip2px(15, getContext());
        refreshView.setHorizontalSpacing(space);
        refreshView.setVerticalSpacing(space);
        refreshView.setPadding(space , 0, space, 0);
        refreshView.setNumColumns(2);
        refreshView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

        // The next page is requested when the last grid item becomes visible.
        gridView.setLoadMoreOnLastItemVisible(true);

        // A blank 2dp header adds a small gap above the first row of cards.
        View headerView = new View(getContext());
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dip2px(2, getContext()));
        headerView.setLayoutParams(params);
        gridView.getRefreshableView().addHeaderView(headerView);

        PlaybackAdapter roomListAdapter =  new PlaybackAdapter(getContext(), enrollRequest);
        roomListAdapter.setShowStatus(true);
        roomListAdapter.setHints("my_course_buy", "点击直播课");
        gridView.bindData(enrollRequest, roomListAdapter);
        // Binding alone does not fetch anything; this refresh starts the first request.
        gridView.refresh();
    }
}
