/*
 * Builds the servicer's own account tab: avatar, name, balance, review and order counts, price,
 * and optional invite and auditor entries, with each tap routed to another screen and guests sent
 * to login first. Data comes from an AccountManager, an AccountSummary and, in the servicer app
 * only, a ServicerProfile, all fetched in initData. Logout and summary-change callbacks redraw the
 * user block and the stats; both listeners are added in registerListeners and removed in
 * onDestroy. onResume asks the summary to refresh, and onCreate replays a voice message saved to
 * the player's temp file by posting it on the event bus.
 */
package cn.obvalia.talk.ui.my;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.EnumHolder;
import cn.cydevex.account.AccountManager;
import cn.cydevex.util.DisplayUtils;
import cn.cydevex.util.cache.FileUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.account.AccountSummary;
import cn.obvalia.talk.account.ServicerProfile;
import cn.obvalia.talk.chat.AuditStatus;
import cn.obvalia.talk.model.config.WebUrlType;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.net.ShareBanner;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.favourite.TalkedStudentsActivity;
import cn.obvalia.talk.ui.message.chat.ChatActivity;
import cn.obvalia.talk.ui.my.account.AccountInfoActivity;
import cn.obvalia.talk.ui.my.account.LoginActivity;
import cn.obvalia.talk.ui.my.order.OrdersActivity;
import cn.obvalia.talk.ui.my.order.kt.ServicerOrderActivity;
import cn.obvalia.talk.ui.my.price.ModifyPriceEntranceActivity;
import cn.obvalia.talk.ui.my.wallet.MyWalletActivity;
import cn.obvalia.talk.ui.utils.AppUpdateManager;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.ProfileLauncher;
import cn.obvalia.talk.ui.web.WebViewActivity;
import cn.obvalia.talk.ui.widget.voice.VoicePlayer;

import java.io.File;

import org.json.JSONObject;

public class ServicerMyActivity extends BaseActivity implements View.OnClickListener, AccountManager.OnLogoutListener, AccountSummary.AccountListener {

    private ImageView avatarView;
    private TextView nicknameView;
    private TextView balanceView;
    private TextView inviteView;
    private TextView priceView;
    private TextView actionView;
    private TextView myStudentView;
    private TextView trainingRecordView;
    private View auditorView;
    private View auditorRedPointView;
    private AccountManager accountManager;
    /**
     * Source of balance, review count and order count; it is asked to refresh on every resume.
     */
    private AccountSummary servicerStats;
    /**
     * Null outside the servicer app, which leaves the price text untouched and hides the auditor
     * entry.
     */
    private ServicerProfile servicerProfile;

    /**
     * Shows the profile label when the account has an avatar, otherwise a prompt to set one;
     * re-run on resume and on every bus event that is not an update-status event.
     */
    private void refreshActionText() {
        boolean hasAvatar = ServiceLocator.getHttpClient().hasAvatar();

        if (hasAvatar) {
            actionView.setText(getString(R.string.account_info_profile));
        } else {
            actionView.setText(getString(R.string.my_activity_set_avatar));
        }
    }

    private void refreshUserInfo() {
        if (accountManager.isGuest()) {
            // Clearing the resource first drops any image set earlier before the no-login bitmap
            // is applied; for a signed-in user the avatar URL loads with the default avatar as
            // placeholder.
            avatarView.setImageResource(0);
            avatarView.setImageBitmap(ServiceLocator.getStudyService().loadResource(R.drawable.avatar_no_login));
            nicknameView.setText(getString(R.string.my_activity_to_login));
        } else {
            ServiceLocator.getPushService().displayWithPlaceholder(accountManager.getAvatarUrl(), avatarView, R.drawable.default_avatar);
            nicknameView.setText(accountManager.getUserName());
            nicknameView.setTextColor(getResources().getColor(R.color.text_color_22));
        }
    }

    private void refreshStats() {
        // Does nothing until the summary exists; the price line also needs servicerProfile, so
        // outside the servicer app it keeps its layout text.
        if (servicerStats != null) {
            balanceView.setText(getString(R.string.my_wallet_balance) + "￥" + servicerStats.getBalance());

            myStudentView.setText("" + servicerStats.getReviewCount());
            balanceView.setText("￥" + servicerStats.getBalance());
            if (servicerProfile != null) {
                priceView.setText(getString(R.string.my_activity_my_price, servicerProfile.getPriceText()) + getString(R.string.minute));
            }

            trainingRecordView.setText("" + servicerStats.getOrderCount());
        }
    }

    /**
     * Returns false and opens the login screen for a guest, so callers skip their target screen;
     * callers still report their click event either way.
     */
    private boolean checkLoggedIn() {
        boolean result = true;
        if (ServiceLocator.getHttpClient().isGuest()) {
            LoginActivity.start(this);
            result = false;
        }

        return result;
    }

    /**
     * Unlike checkLoggedIn, the guest check here goes through accountManager, which initData
     * fetched from the same getHttpClient call.
     */
    private void openUserInfo() {
        if (accountManager.isGuest()) {
            LoginActivity.start(this);
        } else {
            AccountInfoActivity.start(this);
        }
    }

    /**
     * Mirrors AppUpdateManager's badge flag on the nav bar's right item; the badge is hidden again
     * when that item is tapped.
     */
    private void refreshNavBadge() {
        boolean showBadge = AppUpdateManager.getInstance().isBadgeShown();
        getMNavBar().setRightBadgeVisible(showBadge);
    }

    @Override
    public void onLogout() {
        refreshUserInfo();
    }

    @Override
    public void onAccountChanged() {
        refreshStats();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_my_servicer;
    }

    @Override
    protected void getViews() {
        avatarView = findViewById(R.id.pvAvatar);
        nicknameView = findViewById(R.id.tvNickname);
        balanceView = findViewById(R.id.tvBalance);
        inviteView = findViewById(R.id.tvInvite);

        priceView = findViewById(R.id.tvPrice);
        actionView = findViewById(R.id.tvAction);
        myStudentView = findViewById(R.id.tvMyStudent);
        trainingRecordView = findViewById(R.id.tvTrainingRecord);
        auditorView = findViewById(R.id.vgAuditor);
        auditorRedPointView = findViewById(R.id.auditorRedPoint);
    }

    @Override
    protected boolean initData() {
        // The collaborators are fetched once here and kept for the activity's life; onDestroy
        // needs accountManager and servicerStats to be non-null to remove its listeners.
        accountManager = ServiceLocator.getHttpClient();
        servicerStats = ServiceLocator.getCallBus();
        if (BaseApplication.isServicerApp()) {
            servicerProfile = ServiceLocator.getServicerAccount();
        }

        return true;
    }

    @Override
    protected void initViews() {
        refreshUserInfo();
        refreshStats();

        // The invite entry is hidden when the config flag reg_hongbao is false or absent, since
        // optBoolean defaults to false. Otherwise it shows the configured title in a Chinese
        // locale and a fixed English label elsewhere.
        boolean showInvate = ServiceLocator.getTaskService().getConfig().optBoolean("reg_hongbao");
        if (!showInvate) {
            inviteView.setVisibility(View.GONE);
        } else if (DisplayUtils.isChinese()) {
            inviteView.setText(ServiceLocator.getTaskService().getConfig().optString("reg_hongbao_title"));
        } else {
            inviteView.setText("Invite friends");
        }

        refreshNavBadge();

        // The counts are written again here without a null check, so servicerStats must be
        // non-null by this point.
        myStudentView.setText("" + servicerStats.getReviewCount());
        trainingRecordView.setText("" + servicerStats.getOrderCount());

        // The auditor entry is hidden when there is no servicer profile or once the privilege is
        // kAuditThrough. Otherwise it is shown,
        // with its red dot driven by shouldShowBadge.
        if (servicerProfile == null || servicerProfile.getPrivilege() == AuditStatus.kAuditThrough) {
            this.auditorView.setVisibility(View.GONE);
        } else {
            this.auditorView.setVisibility(View.VISIBLE);
            // The red dot follows the update manager's shouldShowBadge flag at setup time; tapping
            // the entry hides it.
            if (AppUpdateManager.getInstance().shouldShowBadge()) {
                this.auditorRedPointView.setVisibility(View.VISIBLE);
            } else {
                this.auditorRedPointView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Each view registered in registerListeners has a branch below, matched on the tapped
        // view's id.
        int id = v.getId();
        if (R.id.vgUserInfo == id) {
            openUserInfo();

        } else if (R.id.vgMyWallet == id) {
            if (checkLoggedIn()) {
                MyWalletActivity.start(this);
            }
            EventReporter.reportEvent(this, "my_tab", "立即充值/账户充值 按钮点击");

        } else if (R.id.vgTrainingRecord == id) {
            if (checkLoggedIn()) {
                // Servicer builds open the servicer order list, and other builds open the general
                // order list.
                if (BaseApplication.isServicerApp()) {
                    ServicerOrderActivity.Companion.start(this);
                } else {
                    OrdersActivity.start(this);
                }
            }
            EventReporter.reportEvent(this, "my_tab", "点击陪练记录");
        } else if (R.id.tvFeedback == id) {
            EventReporter.reportEvent(this, "my_tab", "点击联系客服");
            // Feedback opens a chat with the member returned by the record store's getSelf,
            // without a login check.
            ChatActivity.startChatWithMember(this, ServiceLocator.getRecordStore().getSelf());

        } else if (R.id.tvInvite == id) {
            if (checkLoggedIn()) {
                // The bonus URL is a format template filled with the user id and the app type, in
                // that order.
                WebViewActivity.open(this, String.format(WebUrlType.kBonusUrl.getUrl(),
                        ServiceLocator.getHttpClient().getUserId(), BaseApplication.getAppType()));
            }
            EventReporter.reportEvent(this, "my_tab", "点击邀请好友得红包");

        } else if (R.id.vgMyPrice == id) {
            if (checkLoggedIn()) {
                ModifyPriceEntranceActivity.start(this);
            }

        } else if (R.id.tvUseStandard == id) {
            EventReporter.reportEvent(this, "my_tab", "点击使用规范");
            WebViewActivity.open(this, getString(R.string.my_activity_use_standard),
                    getString(R.string.my_activity_use_standard_url), (ShareBanner) null);

        } else if (R.id.vgMyStudents == id) {
            EventReporter.reportEvent(this, "my_tab", "点击我的学生");
            // The students screen receives the current review count as its argument.
            TalkedStudentsActivity.start(this, servicerStats.getReviewCount());

        } else if (R.id.vgAuditor == id) {
            WebViewActivity.open(this, WebUrlType.kAuditorGuide.getUrl());
            // The first tap while the dot is shown hides it and clears the guide flag in
            // AppUpdateManager; later taps only open the guide page.
            if (auditorRedPointView.getVisibility() == View.VISIBLE) {
                auditorRedPointView.setVisibility(View.GONE);
                AppUpdateManager.getInstance().clearGuideLineFlag();
            }
        } else if (R.id.pvAvatar == id) {
            // The profile launcher gets a member built from the account's id, name and role type,
            // with the avatar URL passed for both image arguments.
            ProfileLauncher.launchProfile(this, new GroupMember(accountManager.getUserId(),
                    accountManager.getUserName(), accountManager.getAvatarUrl(),
                    accountManager.getAvatarUrl(), BaseApplication.getRoleType()));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A voice message saved earlier as GBK-encoded JSON at the player's temp path is rebuilt
        // and posted as a start-play event on the default EventBus. A missing file or a null parse
        // result posts nothing.
        File voiceFile = new File(VoicePlayer.getTempFilePath());
        if (voiceFile.exists()) {
            JSONObject jsonObject = FileUtils.readJsonObject(voiceFile, "GBK");
            if (jsonObject != null) {
                EnumHolder event = new EnumHolder(VoicePlayer.PlayerAction.kStartPlay);
                event.setValue(new VoicePlayer.VoiceMessage().fromJson(jsonObject));
                de.greenrobot.event.EventBus.getDefault().post(event);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the two listeners added in registerListeners, so the account manager and summary
        // stop calling back into this finished activity.
        accountManager.removeLogoutListener(this);
        servicerStats.removeListener(this);
    }

    @Override
    public void onEventMainThread(EnumHolder enumEventType) {
        super.onEventMainThread(enumEventType);
        // An update status event refreshes the nav badge; any other event refreshes the action text.
        if (AppUpdateManager.UpdateEvent.kAppUpdateStatus == enumEventType.getEnumValue()) {
            refreshNavBadge();
        } else {
            refreshActionText();
        }
    }

    @Override
    protected void onNavBarRightViewClick() {
        SettingActivity.start(this);
        getMNavBar().setRightBadgeVisible(false);
        AppUpdateManager.getInstance().clearBadge();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The summary reloads each time the tab returns to the foreground, and the avatar state
        // behind the action text is re-read on every resume as well.
        servicerStats.refresh();
        refreshActionText();
    }

    @Override
    protected void registerListeners() {
        findViewById(R.id.vgUserInfo).setOnClickListener(this);
        findViewById(R.id.vgMyWallet).setOnClickListener(this);
        findViewById(R.id.vgTrainingRecord).setOnClickListener(this);
        findViewById(R.id.tvFeedback).setOnClickListener(this);
        findViewById(R.id.tvInvite).setOnClickListener(this);

        findViewById(R.id.vgMyPrice).setOnClickListener(this);
        findViewById(R.id.tvUseStandard).setOnClickListener(this);
        findViewById(R.id.vgMyStudents).setOnClickListener(this);

        avatarView.setOnClickListener(this);
        this.auditorView.setOnClickListener(this);

        // The listeners are added last, after the views and data they update exist; onDestroy
        // removes these same two.
        accountManager.addLogoutListener(this);
        servicerStats.addListener(this);
    }
}
