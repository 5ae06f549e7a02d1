/*
 * Shows a two-column grid of live-cast rooms that loads more when its last item is visible; the
 * source list depends on the fragment's arguments. newInstance stores the category and a
 * playback-only flag, and onCreateView only finds the grid. onActivityCreated, which runs after
 * it, picks the request path, wires a RoomInfoList into the grid through a PlaybackAdapter, shows
 * a loading dialog and starts the first refresh. The fragment listens to that list so onResult can
 * close the dialog, and onDestroy unregisters it. For the non-playback category 0, a header
 * holding a second, separately refreshed room grid sits above the main grid.
 */
package cn.obvalia.talk.ui.directbroadcasting;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;

import cn.cydevex.b.paging.PagingLoader;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.ui.widget.list.HeaderGridView;
import cn.cydevex.ui.widget.queryview.QueryGridView;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.broadcast.RoomInfoList;

public class PlaybackListFragment extends Fragment implements PagingLoader.OnResultListener {
    private QueryGridView gridView;

    private RoomInfoList listModel;

    private RoomInfoList headerModel;

    private int category;

    /**
     * Builds the header for the non-playback category 0 view: a nested grid over its own
     * RoomInfoList that is refreshed at once, plus a link that opens the full unfinished list. The
     * fragment does not listen to headerModel, so its results never close the loading dialog.
     */
    private View createHeaderView() {
        final View header = LayoutInflater.from(getActivity()).inflate(AppResources.LayoutResources.view_live_call_hall_header, null);
        GridView gvLiveCast = header.findViewById(AppResources.IdResources.gvLiveCast);
        header.findViewById(AppResources.IdResources.tvMore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PalFishUnFinishedDirectBroadcastingActivity.start(getActivity());
            }
        });
        headerModel = new RoomInfoList("/ugc/livecast/get/sep/list/unfinish", 6);
        PlaybackAdapter liveCallHallListAdapter = new PlaybackAdapter(getActivity(), headerModel);
        liveCallHallListAdapter.setShowStatus(true);
        gvLiveCast.setAdapter(liveCallHallListAdapter);
        headerModel.refresh();
        return header;
    }

    public static PlaybackListFragment newInstance(int category, boolean isPlaybackOnly) {
        PlaybackListFragment fragment = new PlaybackListFragment();
        fragment.setArguments(new Bundle());
        // The keys "category" and "isplayback" are read back in onActivityCreated; renaming one side alone breaks
        // the other.
        fragment.getArguments().putInt("category", category);
        fragment.getArguments().putSerializable("isplayback", isPlaybackOnly);
        return  fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(AppResources.LayoutResources.view_palfish_direct_broadcasting_playback, container, false);
        gridView = v.findViewById(AppResources.IdResources.qvDirectBroadcasting);
        return v;
    }

    @Override
    public void onResult(boolean success, boolean isEmpty, String error) {
        // Runs for every result of listModel, success or failure, so the dialog shown before the
        // first refresh is closed either way.
        LoadingDialog.dismiss(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        boolean isPlayback = getArguments().getBoolean("isplayback");
        category = getArguments().getInt("category");
        // The playback-only flag wins over category. Otherwise -1 and 0 each have their own path,
        // and every other category shares the last path, with setCategory passing the value along;
        // for example, isPlayback false with category 3 takes the last path.
        String url = isPlayback ? "/ugc/livecast/playback/hot/list" :
                category == -1 ? "/ugc/livecast/get/newhot/list" :
                        category == 0 ? "/ugc/livecast/get/sep/list/finish" : "/ugc/livecast/get/sep/list";
        listModel = new RoomInfoList(url);
        listModel.setCategory(category);
        listModel.addResultListener(this);
        HeaderGridView headerGridView = gridView.getRefreshableView();
        // The same 15dp is used for the spacing between cells and for the left and right padding,
        // with no top or bottom padding.
        int padding = DisplayUtils.dpToPx(15, getActivity());
        headerGridView.setHorizontalSpacing(padding);
        headerGridView.setVerticalSpacing(padding);
        headerGridView.setPadding(padding, 0, padding, 0);
        headerGridView.setNumColumns(2);
        headerGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridView.setLoadMoreOnLastItemVisible(true);
        // With clipping and padding clipping turned off, children are not cut off at the grid's
        // bounds or padding while the larger header is shown.
        if (!isPlayback && category == 0) {
            gridView.getRefreshableView().setClipChildren(false);
            gridView.getRefreshableView().setClipToPadding(false);
            gridView.getRefreshableView().addHeaderView(this.createHeaderView());
        } else {
            // Every other list gets only a 2dp blank header as a top gap.
            View header = new View(getActivity());
            header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(2, getActivity())));
            gridView.getRefreshableView().addHeaderView(header);
        }
        PlaybackAdapter adapter = new PlaybackAdapter(getActivity(), listModel);
        // Status badges are shown in live lists but hidden in playback-only ones.
        adapter.setShowStatus(!isPlayback);
        adapter.setHints("s_live_list_page", "点击TAB直播课进入");
        gridView.setLoaderAndAdapter(listModel, adapter);
        // The dialog shown here is closed by onResult once the refresh reports back.
        LoadingDialog.show(getActivity());
        listModel.refresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // listModel is still null if onActivityCreated never ran.
        if (listModel != null) {
            listModel.removeResultListener(this);
        }
    }
}
