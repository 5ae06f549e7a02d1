/*
 * Shows another user's badges in a read-only grid. start packs the badge list and a TeacherDetail
 * into the Intent as serializable extras. initData reads them back and fails when the list is
 * missing. initViews binds the list straight to a BadgeAdapter with no header. Every tap, lit or
 * not, opens the badge detail dialog with that user's avatar.
 */
package cn.obvalia.talk.ui.badge;

import android.content.Context;
import android.content.Intent;

import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources.IdResources;
import cn.obvalia.talk.AppResources.LayoutResources;
import cn.obvalia.talk.badge.BadgeHolder;
import cn.obvalia.talk.teacher.TeacherDetail;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.dialog.BadgeDetailDialog;
import cn.obvalia.talk.ui.utils.EventReporter;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.util.ArrayList;

public class OtherBadgeListActivity extends BaseActivity implements BadgeAdapter.OnBadgeClickListener {

    private GridViewWithHeaderAndFooter badgeGrid;
    private BadgeAdapter adapter;
    private ArrayList<BadgeHolder> badges;
    private TeacherDetail userInfo;

    /**
     * The extra keys here must match the ones initData reads back.
     */
    public static void start(Context context, ArrayList<BadgeHolder> badges, TeacherDetail userInfo) {
        Intent intent = new Intent(context, OtherBadgeListActivity.class);

        intent.putExtra("badges", badges);
        intent.putExtra("user_info", userInfo);

        context.startActivity(intent);

    }

    @Override
    public void onBadgeClick(BadgeHolder badge) {
        EventReporter.reportEvent(OtherBadgeListActivity.this, "my_tab", "点击徽章");
        BadgeDetailDialog dialog = BadgeDetailDialog.show(OtherBadgeListActivity.this);
        if (dialog != null) {
            dialog.setBadge(badge)
                    .loadAvatar(userInfo != null ? userInfo.getAvatar() : "");
        }
    }


    @Override
    protected int getLayoutResId() {
        return LayoutResources.activity_badge_list;
    }

    @Override
    protected void getViews() {
        badgeGrid = findViewById(IdResources.gvBadges);
    }

    @Override
    protected boolean initData() {
        badges = (ArrayList<BadgeHolder>) getIntent().getSerializableExtra("badges");
        userInfo = (TeacherDetail) getIntent().getSerializableExtra("user_info");
        // Only the badge list is required; a missing user info is allowed and handled in
        // onBadgeClick.
        return badges != null;
    }

    @Override
    protected void initViews() {
        adapter = new BadgeAdapter(this, badges);
        adapter.setOnBadgeClickListener(this);
        // Adds 15dp above and below the cells; this grid has no header view.
        badgeGrid.setPadding(0, DisplayUtils.dpToPx(15, this), 0, DisplayUtils.dpToPx(15, this));
        badgeGrid.setAdapter(adapter);
    }

    /**
     * Nothing to subscribe to, since all data comes from the Intent.
     */
    @Override
    protected void registerListeners() {

    }
}
