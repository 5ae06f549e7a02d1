/*
 * Shows who paid a transfer and how much. start packs the user id and the amount string into the
 * intent, and initData reads them back. initViews then looks the user up in the record store to
 * fill the avatar and the name. The description reads as sent when the id equals the signed-in
 * user's id from the HTTP client, and as received otherwise.
 */
package cn.obvalia.talk.ui.pay;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import cn.cydevex.ui.widget.PictureView;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.ui.base.BaseActivity;

/**
 * 转账详情：the payer of a transfer card and its amount. The user id is the user's own for a sent
 * transfer and the chat partner's for a received one.
 */
public class TransferDetailActivity extends BaseActivity {
    private PictureView avatarView;
    private TextView nameView;
    private TextView amountView;
    private TextView descView;

    /**
     * Stays 0 when the intent has no "user_id" extra.
     */
    private long userId;
    /**
     * Kept as the caller's string and placed unchanged into the amount text; null when the extra
     * is absent.
     */
    private String amount;

    public static void start(Context context, long userId, String amount) {
        Intent intent = new Intent(context, TransferDetailActivity.class);
        intent.putExtra("user_id", userId);
        intent.putExtra("amount", amount);
        // A context that is not an Activity, such as the application, has no task to join, so
        // Android requires FLAG_ACTIVITY_NEW_TASK to start the screen.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_transfer_detail;
    }

    @Override
    protected void getViews() {
        avatarView = findViewById(AppResources.IdResources.pvAvatar);
        nameView = findViewById(AppResources.IdResources.tvName);
        amountView = findViewById(AppResources.IdResources.tvAmount);
        descView = findViewById(AppResources.IdResources.tvDesc);
    }

    @Override
    protected boolean initData() {
        userId = getIntent().getLongExtra("user_id", 0);
        amount = getIntent().getStringExtra("amount");
        // Always true, since no extra is checked, so the screen opens even when a value is
        // missing.
        return true;
    }

    @Override
    protected void initViews() {
        // The member comes from the member cache, which fetches an unknown one in the background.
        GroupMember member = ServiceLocator.getRecordStore().getMember(userId);
        avatarView.setData(member.getAvatarImage());
        nameView.setText(member.getRemarkOrEnName());
        amountView.setText(getString(AppResources.StringRes.transfer_detail_amount, amount));
        // A match means the signed-in user paid, so the text says sent.
        if (userId == ServiceLocator.getHttpClient().getUserId()) {
            descView.setText(getString(AppResources.StringRes.transfer_detail_sent));
        } else {
            descView.setText(getString(AppResources.StringRes.transfer_detail_received));
        }
    }

    @Override
    protected void registerListeners() {
    }
}
