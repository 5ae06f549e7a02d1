/*
 * Lists one user's live rooms, taken from the hot-list endpoint with the owner set to that user.
 * The activity observes the request from initData until onDestroy, and onDataChanged swaps between
 * the list and a prompt based on the row count. The list reloads on every resume and when a delete
 * event arrives. When the user is the logged-in one, the nav bar's right button leads to live
 * creation.
 */
package cn.obvalia.talk.ui.directbroadcasting;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.cydevex.EnumHolder;
import cn.cydevex.b.paging.DataSource;
import cn.cydevex.ui.widget.XCActionSheet;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.broadcast.DirectBroadcastingRoomManager;
import cn.obvalia.talk.broadcast.RoomInfoList;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.model.config.WebUrlType;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.TextRowFactory;
import cn.obvalia.talk.ui.utils.text.SpanUtils;
import cn.obvalia.talk.ui.web.WebViewActivity;

import java.util.ArrayList;

/**
 * 老师所有的直播课程
 */
public class TeacherDirectBroadcastingActivity extends BaseActivity
        implements DataSource.Observer {

    private QueryListView broadcastListView;
    private RoomInfoList broadcastRequest;
    private long userId;
    private TextView promptView;

    /**
     * The entry event is reported before the intent is built. The uid and the profile flag are the
     * extras that initData and initViews read back.
     */
    public static void start(Context context, long userId, boolean startFromProfile) {
        EventReporter.reportEvent(context, "tab_my_live_cast", "页面进入");
        Intent intent = new Intent(context, TeacherDirectBroadcastingActivity.class);
        intent.putExtra("uid", userId);
        intent.putExtra("start_from_profile", startFromProfile);
        context.startActivity(intent);
    }

    @Override
    public void onDataChanged() {
        // With no rooms, the list is hidden and the clickable prompt shows in its place.
        if (broadcastRequest.getCount() > 0) {
            promptView.setVisibility(View.GONE);
            broadcastListView.setVisibility(View.VISIBLE);
        } else {
            promptView.setVisibility(View.VISIBLE);
            broadcastListView.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_my_direct_broadcasting;
    }

    @Override
    protected void getViews() {
        broadcastListView = findViewById(AppResources.IdResources.qvDirectBroadcasting);
        promptView = findViewById(AppResources.IdResources.tvPrompt);
    }

    @Override
    protected boolean initData() {
        // The uid defaults to 0 when the extra is missing; that value is still set as the request
        // owner.
        userId = getIntent().getLongExtra("uid", 0);
        broadcastRequest = new RoomInfoList("/ugc/livecast/get/hot/list");
        broadcastRequest.setOwner(userId);
        broadcastRequest.addObserver(this);
        return true;
    }

    @Override
    protected void initViews() {
        // Only on the viewer's own page does the nav bar get the add image that leads to
        // onNavBarRightViewClick; other pages show a caption instead.
        if (userId == ServiceLocator.getHttpClient().getUserId()) {
            getMNavBar().setRightImageResource(AppResources.MipmapResources.group_add);
        } else {
            getMNavBar().setLeftText(getString(AppResources.StringRes.direct_broadcasting_all));
        }

        String promptHint = getString(AppResources.StringRes.create_direct_broadcasting_prompt);
        // The span makes the whole prompt clickable and opens the live-creation help page. The
        // same span goes into the empty-state prompt and into the list's header row.
        SpannableString spannableHint = SpanUtils.setClickable(0, promptHint.length(), promptHint,
                getResources().getColor(AppResources.ColorResources.text_color_clickable), false,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WebViewActivity.open(TeacherDirectBroadcastingActivity.this, WebUrlType.kCreateLivePrompt.getUrl());
                    }
                });

        promptView.append("\n");
        promptView.append(spannableHint);


        ListView refreshableView = broadcastListView.getRefreshableView();
        refreshableView.addHeaderView(TextRowFactory.createTextRow(this, spannableHint));
        DirectBroadcastingListAdapter adapter = new DirectBroadcastingListAdapter(this, broadcastRequest);
        // Click events are tagged by entry point, profile or the live-cast tab, through the
        // adapter's hints.
        if (getIntent().getBooleanExtra("start_from_profile", false)) {
            adapter.setHints("teacher_profile", "点击直播");
        } else {
            adapter.setHints("tab_my_live_cast", "点击直播列表");
        }
        broadcastListView.bindData(broadcastRequest, adapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the observer stops onDataChanged from touching this activity's views after it
        // is destroyed.
        broadcastRequest.removeObserver(this);
    }

    @Override
    protected void registerListeners() {

    }

    @Override
    public void onEventMainThread(EnumHolder e) {
        super.onEventMainThread(e);
        if (e.getEnumValue() == DirectBroadcastingRoomManager.BroadcastAction.kDirectBroadcastingDelete) {
            // A deleted room triggers a reload so it leaves the list.
            broadcastListView.refresh();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume, including the first, is what loads the list at all, since
        // initViews only binds it.
        broadcastListView.refresh();
    }

    /**
     * Without a servicer account nothing happens. A servicer who may not give lesson lives goes
     * straight to an ordinary live. One who may picks ordinary or series, and the boolean passed
     * means series.
     */
    @Override
    protected void onNavBarRightViewClick() {
        if (ServiceLocator.getServicerAccount() != null) {
            if (!ServiceLocator.getServicerAccount().isCanLessonLive()) {

                DirectBroadcastingCreateActivity.start(this, false);
            } else {
                ArrayList<String> liveTypes = new ArrayList<>();
                final String ordinaryLive = getString(AppResources.StringRes.ordinary_live);
                final String seriesLive = getString(AppResources.StringRes.series_live);
                liveTypes.add(ordinaryLive);
                liveTypes.add(seriesLive);
                XCActionSheet.show(this, liveTypes, new XCActionSheet.ItemListener() {
                    @Override
                    public void onItemSelected(String item) {
                        // The choice is matched by its label text, so the two labels must differ
                        // for the series option to be reachable.
                        if (item.equals(ordinaryLive)) {
                            DirectBroadcastingCreateActivity.start(TeacherDirectBroadcastingActivity.this, false);
                        } else if (item.equals(seriesLive)) {
                            DirectBroadcastingCreateActivity.start(TeacherDirectBroadcastingActivity.this, true);
                        }
                    }
                });
            }
        }
    }
}
