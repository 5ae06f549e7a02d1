package cn.obvalia.talk.ui.pay;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import cn.obvalia.talk.AppResources;

/**
 * 转账：the recharge flow with the chat partner as the order's payee. The paid order reaches the
 * partner; the chat shows it as a transfer card.
 */
public class TransferActivity extends RechargeActivity {

    public static void start(Activity activity, long userId) {
        Intent intent = new Intent(activity, TransferActivity.class);
        intent.putExtra("payee", userId);
        activity.startActivity(intent);
    }

    @Override
    protected boolean initData() {
        return getPayee() > 0 && super.initData();
    }

    @Override
    protected void initViews() {
        super.initViews();
        getMNavBar().setLeftText(getString(AppResources.StringRes.activity_transfer_title));
        // A transfer is paid in full from the pay app, so the balance row is hidden.
        findViewById(AppResources.IdResources.vgBalance).setVisibility(View.GONE);
    }

    @Override
    protected long getPayee() {
        return getIntent().getLongExtra("payee", 0);
    }
}
