/*
 * Shows a two-column grid of live streams for one category, loaded from
 * "/ugc/livecast/get/sep/list" with that category set on the request. The category id comes from
 * the "live_category" extra written by start().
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

/**
 * 分类直播列表页
 */
public class PalFishDirectBroadcastingJuniorActivity extends BaseActivity {

    private QueryGridView gridView;
    private RoomInfoList liveCastRequest;
    private int liveCategory;

    /**
     * 启动
     * @param context  context
     * @param category 直播分类
     */
    public static void start(Context context, int category) {
        Intent intent = new Intent(context, PalFishDirectBroadcastingJuniorActivity.class);
        intent.putExtra("live_category", category);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_palfish_direct_broadcasting_junior;
    }

    @Override
    protected void getViews() {
        gridView = findViewById(AppResources.IdResources.qvDirectBroadcasting);
    }

    @Override
    protected boolean initData() {
        // The assignment happens inside the test. A missing extra or an explicit 0 leaves
        // liveCategory at 0, so initData returns false without building a request.
        if (getIntent() != null
                && (liveCategory = getIntent().getIntExtra("live_category", 0)) != 0) {
            liveCastRequest = new RoomInfoList("/ugc/livecast/get/sep/list");
            liveCastRequest.setCategory(liveCategory);
        } else {
            return false;
        }
        return true;
    }

    @Override
    protected void initViews() {
        HeaderGridView headerGridView = gridView.getRefreshableView();
        // One 15dp value is used for the gaps between cells and for the left and right padding, so
        // the outer margin matches the inner gaps.
        int padding = DisplayUtils.dpToPx(15.0F, this);
        headerGridView.setHorizontalSpacing(padding);
        headerGridView.setVerticalSpacing(padding);
        headerGridView.setPadding(padding, 0, padding, 0);
        headerGridView.setNumColumns(2);
        headerGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

        //create header
        View header = new View(this);
        // The blank header is full width and 2dp tall, leaving a small gap above the first row of
        // cards.
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                DisplayUtils.dpToPx(2.0F, this));
        header.setLayoutParams(layoutParams);
        headerGridView.addHeaderView(header);

        PlaybackAdapter adapter = new PlaybackAdapter(this, liveCastRequest);
        // The adapter is asked to show each item's status in this grid.
        adapter.setShowStatus(true);
        gridView.init(liveCastRequest, adapter);
        gridView.refresh();
    }

    @Override
    protected void registerListeners() {

    }
}
