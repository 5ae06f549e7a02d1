/*
 * Lists the groups that the signed-in servicer created, with a nav button to create another one.
 * The title first shows the count passed to start, and it is rewritten from the servicer profile's
 * group count whenever that account changes. The list is backed by a paging request for the
 * current user's id and is reloaded on every resume, which includes coming back from the create
 * screen.
 */
package cn.obvalia.talk.ui.group;

import android.content.Context;
import android.content.Intent;

import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.account.AccountSummary;
import cn.obvalia.talk.account.ServicerProfile;
import cn.obvalia.talk.chat.group.GroupMemberListRequest;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.profile.UserGroupAdapter;
import cn.obvalia.talk.ui.utils.EventReporter;

public class MyGroupsActivity extends BaseActivity implements AccountSummary.AccountListener {

    private QueryListView groupListView;

    private GroupMemberListRequest dataProvider;

    private ServicerProfile servicerProfile;

    private int count;

    private UserGroupAdapter listAdapter;

    public static void start(Context context, int count) {
        Intent intent = new Intent(context, MyGroupsActivity.class);
        intent.putExtra("count", count);
        context.startActivity(intent);
    }



    @Override
    public void onAccountChanged() {
        getMNavBar().setLeftText(getString(AppResources.StringRes.my_groups) + "(" + servicerProfile.getGroupCount() + ")");
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_my_groups;
    }

    @Override
    protected void getViews() {
        groupListView = findViewById(AppResources.IdResources.qvGroups);
    }

    @Override
    protected boolean initData() {
        // If the extra is missing, the title shows 0 until the account listener updates it.
        count = getIntent().getIntExtra("count", 0);
        servicerProfile = ServiceLocator.getServicerAccount();
        // Without a servicer account nothing is registered and initData returns false.
        if (servicerProfile != null) {
            servicerProfile.addListener(this);
            dataProvider = new GroupMemberListRequest(ServiceLocator.getHttpClient().getUserId(), "/im/group/create/ext");
            return true;
        }
        return false;
    }

    @Override
    protected void initViews() {
        getMNavBar().setLeftText(getString(AppResources.StringRes.my_groups) + "(" + count + ")");
        getMNavBar().setRightImageResource(AppResources.ImageResources.group_add);
        listAdapter = new UserGroupAdapter(this, dataProvider);
        listAdapter.setHints("teacher_homepage", "点击自己群组");
        // Further pages load once the last item becomes visible.
        groupListView.setLoadMoreOnLastItemVisible(true);
        groupListView.setQueryList(dataProvider, listAdapter);
    }

    @Override
    protected void registerListeners() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (servicerProfile != null) {
            // Drops the listener added in initData. The null check covers the case where no
            // account was found.
            servicerProfile.removeListener(this);
        }
    }

    @Override
    protected void onNavBarRightViewClick() {
        EventReporter.reportEvent(this, "teacher_homepage", "点击创建群");
        GroupCreateActivity.start(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        groupListView.refresh();
    }
}
