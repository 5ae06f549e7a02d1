/*
 * Hosts a check-in share fragment, which reports under the table_share_check_in event category, in
 * its layout's container. Each time the views are set up it sets the nav bar's left text and asks
 * the notify manager to show its new badge.
 */
package cn.obvalia.talk.ui.rating;

import android.content.Context;
import android.content.Intent;

import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.net.NotifyManager;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.widget.NavigationBar;

public class CheckInShareSuccessActivity extends BaseActivity {
    private CheckInShareFragment shareFragment;

    public static void open(Context context) {
        EventReporter.reportEvent(context, "table_share_check_in", "页面进入");
        context.startActivity(new Intent(context, CheckInShareSuccessActivity.class));
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_share_check_in_success;
    }

    @Override
    protected void getViews() {
        // The fragment is only created here and is not attached until initViews commits the
        // transaction.
        shareFragment = CheckInShareFragment.newInstance("table_share_check_in");
    }

    @Override
    protected boolean initData() {
        return true;
    }

    @Override
    protected void initViews() {
        NavigationBar navigationBar = getMNavBar();
        if (null != navigationBar) {
            navigationBar.setLeftText(getString(AppResources.StringRes.rating_share_check_in));
        }

        NotifyManager.getInstance().showNewBadge();

        // Using replace rather than add keeps a single share fragment in the container if this
        // runs again.
        getSupportFragmentManager().beginTransaction().replace(AppResources.IdResources.flFragmentContainer,
                shareFragment).commit();
    }

    @Override
    protected void registerListeners() {

    }
}
