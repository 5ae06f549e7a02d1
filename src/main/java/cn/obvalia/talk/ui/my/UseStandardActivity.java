/*
 * Shows a static layout whose nav bar title is the use-standard string in the servicer app and the
 * use-guidance string otherwise; it binds no views, loads no data and registers no listeners.
 */
package cn.obvalia.talk.ui.my;

import cn.obvalia.talk.R;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.ui.base.BaseActivity;

public class UseStandardActivity extends BaseActivity {

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_use_standard;
    }

    @Override
    protected void getViews() {

    }

    @Override
    protected boolean initData() {
        return true;
    }

    @Override
    protected void initViews() {
        if (BaseApplication.isServicerApp()) {
            getMNavBar().setLeftText(getString(R.string.my_activity_use_standard));
        } else {
            getMNavBar().setLeftText(getString(R.string.my_activity_use_guidance));
        }
    }

    @Override
    protected void registerListeners() {

    }
}
