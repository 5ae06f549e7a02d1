/*
 * Shows the unfinished live streams in a two-column grid loaded from
 * "/ugc/livecast/get/sep/list/unfinish". It uses the same spacing and 2dp top header as the
 * category grid. The request and adapter are created in initViews, so initData has nothing to
 * check and returns true. The nav bar's right view opens the search page with an empty query.
 */
package cn.obvalia.talk.ui.directbroadcasting;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;

import cn.cydevex.ui.widget.list.HeaderGridView;
import cn.cydevex.ui.widget.queryview.QueryGridView;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.broadcast.RoomInfoList;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.search.SearchLiveCastActivity;

/**
 * 未完成直播列表页
 */
public class PalFishUnFinishedDirectBroadcastingActivity extends BaseActivity {

    private QueryGridView gridView;
    private RoomInfoList unfinishedRequest;
    private PlaybackAdapter liveCastAdapter;

    public static void start(Context context) {
        Intent intent = new Intent(context, PalFishUnFinishedDirectBroadcastingActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_un_finished_live_cast;
    }

    @Override
    protected void getViews() {
        gridView = findViewById(AppResources.IdResources.qvLiveCast);
    }

    @Override
    protected boolean initData() {
        return true;
    }

    @Override
    protected void initViews() {
        HeaderGridView headerGridView = gridView.getRefreshableView();
        // One 15dp value sets the cell gaps and the side padding so the outer margin equals the
        // inner gaps; top and bottom padding stay 0.
        int padding = DisplayUtils.dpToPx(15.0F, this);
        headerGridView.setHorizontalSpacing(padding);
        headerGridView.setVerticalSpacing(padding);
        headerGridView.setPadding(padding, 0, padding, 0);
        headerGridView.setNumColumns(2);
        headerGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

        //create header
        View header = new View(this);
        // Full width and 2dp high: an empty spacer placed before the first row.
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                DisplayUtils.dpToPx(2.0F, this));
        header.setLayoutParams(layoutParams);
        gridView.getRefreshableView().addHeaderView(header);

        unfinishedRequest = new RoomInfoList("/ugc/livecast/get/sep/list/unfinish");
        liveCastAdapter = new PlaybackAdapter(this, unfinishedRequest);
        // Status display is switched on for each card, as in the category grid.
        liveCastAdapter.setShowStatus(true);
        gridView.init(unfinishedRequest, liveCastAdapter);
        gridView.refresh();
    }

    @Override
    protected void onNavBarRightViewClick() {
        SearchLiveCastActivity.start(this, "");
    }

    @Override
    protected void registerListeners() {

    }
}
