/*
 * Shows a group's details screen: a member grid with a detail footer, rebuilt whenever the group
 * store reports a change. start parks the group in a static field, initData moves it into the
 * instance, and initViews asks the store for the members and wires up the footer presenter and the
 * grid adapter. The presenter also receives activity results, handles the share button and deletes
 * its temp file when the screen is destroyed.
 */
package cn.obvalia.talk.ui.group;

import android.content.Context;
import android.content.Intent;

import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.chat.group.GroupManager;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.net.GroupInfo;
import cn.obvalia.talk.ui.base.BaseActivity;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

public class GroupInfoActivity extends BaseActivity implements GroupManager.GroupsListener {

    // Handed from start() to the activity instance it launches
    private static GroupInfo pendingGroup = null;

    private GroupInfo group;

    private GridViewWithHeaderAndFooter memberGrid;

    private GroupMemberGridAdapter memberAdapter;

    private GroupDetailView presenter;

    public static void start(Context context, GroupInfo group) {
        if (null != group) {
            GroupInfoActivity.pendingGroup = group;
            context.startActivity(new Intent(context, GroupInfoActivity.class));
        }
    }

    private void bindGroup(GroupInfo group) {
        presenter.refresh(group);
    }

    @Override
    protected int getLayoutResId() {
        return  AppResources.LayoutResources.activity_group_info;
    }

    @Override
    protected void getViews() {
        memberGrid = findViewById(AppResources.IdResources.gvMembers);
    }

    @Override
    protected boolean initData() {
        // The static is cleared at once, so a later launch that skips start finds nothing. With no
        // pending group the method returns false.
        group = pendingGroup;
        pendingGroup = null;
        return group != null;
    }

    @Override
    protected void initViews() {
        getMNavBar().setLeftText(getString(AppResources.StringRes.im_group_info_title));
        ServiceLocator.getLessonStore().requestMembers(group.getDialogId());
        presenter = new GroupDetailView(this, group);
        memberAdapter = new GroupMemberGridAdapter(this, group);
        memberAdapter.setMaxCount(15);
        memberGrid.addFooterView(presenter.getFooterView());
        bindGroup(group);
        memberGrid.setAdapter(memberAdapter);
    }

    @Override
    protected void registerListeners() {
        ServiceLocator.getLessonStore().addListener(this);
    }

    @Override
    public void onGroupsChanged() {
        // The held group is replaced by the store's current copy for the same dialog id before the
        // footer and member grid are rebuilt from it.
        group = ServiceLocator.getLessonStore().getGroup(group.getDialogId());
        bindGroup(group);
        memberAdapter.reloadMembers();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        presenter.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the listener added in registerListeners, so the store stops calling back into a
        // destroyed screen.
        ServiceLocator.getLessonStore().removeListener(this);
        // presenter is set only in initViews, so it is still null if that never ran, and both null
        // checks guard that case.
        if (presenter != null) {
            presenter.deleteTempFile();
        }
    }
    @Override
    protected void onNavBarRightViewClick() {
        super.onNavBarRightViewClick();
        if (presenter != null) {
            presenter.shareGroup();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        DisplayUtils.adjustForStatusBar(this);
    }
}
