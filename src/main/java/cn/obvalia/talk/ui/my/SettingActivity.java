/*
 * Drives the settings screen: version check and update download, logout, the servicer-only default
 * call mode, translation language, the inviter entry and several web pages. initData makes this
 * activity the VersionChecker listener and onDestroy hands that role back to the AppUpdateManager.
 * In the servicer app it also listens to the ServicerProfile for call-mode changes. The inviter
 * row is filled from ReferApi in onCreate; when no inviter exists it starts SetInviterActivity
 * with request code 1000, and onActivityResult uses that result to show the chosen member.
 */
package cn.obvalia.talk.ui.my;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.account.AccountManager;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.util.AppUtils;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.account.AccountSummary;
import cn.obvalia.talk.account.ServicerProfile;
import cn.obvalia.talk.model.config.WebUrlType;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.device.VersionChecker;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.base.GuidePageActivity;
import cn.obvalia.talk.ui.base.MainActivity;
import cn.obvalia.talk.ui.my.translation.TranslationLanguageSettingActivity;
import cn.obvalia.talk.ui.utils.AppUpdateManager;
import cn.obvalia.talk.ui.utils.DebugEnvHelper;
import cn.obvalia.talk.ui.utils.ProfileLauncher;
import cn.obvalia.talk.ui.utils.api.ReferApi;
import cn.obvalia.talk.ui.web.WebViewActivity;

public class SettingActivity extends BaseActivity implements View.OnClickListener,
        AccountSummary.AccountListener, VersionChecker.VersionCheckListener {
    private AccountManager accountManager;
    private VersionChecker updateChecker;
    private AppUpdateManager downloadManager;
    private VersionChecker.VersionInfo updateInfo;
    /**
     * True when cached or freshly checked version info says an update can be installed;
     * checkUpdate branches on it.
     */
    private boolean hasUpdate;

    private View updateView;
    private View defaultCallModeView;
    private TextView defaultCallModeText;
    private TextView translateLanguageText;
    private TextView inviterText;
    private ImageView newBadge;
    private TextView versionText;
    private View logoutButton;
    /**
     * Set only in the servicer app; null otherwise.
     */
    private ServicerProfile userCallConfig;

    private DebugEnvHelper navBarHelper;

    private void refreshCallModeText() {
        // Only called in the servicer app, where userCallConfig is set.
        if (userCallConfig.isOpenVideo()) {
            defaultCallModeText.setText(getString(R.string.setting_activity_video_call));
        } else {
            defaultCallModeText.setText(getString(R.string.setting_activity_voice_call));
        }
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, SettingActivity.class);
        context.startActivity(intent);
    }

    /**
     * A running download takes priority and only shows a toast. With an update known, the dialog
     * starts the download on confirm; otherwise the up-to-date toast shows.
     */
    private void checkUpdate() {
        if (downloadManager.isDownloading()) {
            ToastUtil.showToast(R.string.downloading);
        } else if (hasUpdate) {
            downloadManager.showUpdateDialog(this, updateInfo, new SDAlertDlg.ResultListener() {
                @Override
                public void onResult(boolean confirmYesNo) {
                    if (confirmYesNo) {
                        downloadManager.startDownload(updateInfo.url);
                    }
                }
            });
        } else {
            ToastUtil.showToast(R.string.latest_version);
        }
    }

    private void confirmLogout() {
        SDAlertDlg.show(
                getString(R.string.alert_msg_confirm_logout),
                this,
                new SDAlertDlg.ResultListener() {
                    @Override
                    public void onResult(boolean confirmYesNo) {
                        if (confirmYesNo) {
                            // After logout, the client build also opens the guide page and closes
                            // the main activity if one exists; the servicer build only closes this
                            // screen.
                            accountManager.logoutNow();

                            if (!BaseApplication.isServicerApp()) {
                                GuidePageActivity.Companion.start(SettingActivity.this);
                                if (MainActivity.Companion.getInstance() != null) {
                                    MainActivity.Companion.getInstance().finish();
                                }
                            }

                            finish();
                        }
                    }
                }
        );
    }

    @Override
    public void onVersionChecked(boolean success, boolean hasNewVersion, VersionChecker.VersionInfo versionInfo, String errorMsg) {
        // Only a successful check that finds a new version changes state: the info is cached and
        // the badge shown. Failures and no-update results leave the earlier cached state as it is.
        if (success && hasNewVersion) {
            hasUpdate = true;
            updateInfo = versionInfo;
            updateInfo.saveCached();
            newBadge.setVisibility(hasNewVersion ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onAccountChanged() {
        // Only the servicer app registered for these callbacks, and only the call-mode text
        // depends on them.
        if (BaseApplication.isServicerApp()) {
            refreshCallModeText();
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_setting;
    }

    @Override
    protected void getViews() {
        updateView = findViewById(R.id.vgUpdate);
        defaultCallModeView = findViewById(R.id.vgDefaultReceiveCallMode);
        defaultCallModeText = findViewById(R.id.tvDefaultReceiveCallMode);
        newBadge = findViewById(R.id.ivNew);
        versionText = findViewById(R.id.tvVersion);
        translateLanguageText = findViewById(R.id.tvTranslateLanguage);
        inviterText = findViewById(R.id.tvInvitation);
        logoutButton = findViewById(R.id.bnLogout);
    }

    @Override
    protected boolean initData() {
        accountManager = ServiceLocator.getHttpClient();
        updateChecker = VersionChecker.getInstance();
        downloadManager = AppUpdateManager.getInstance();

        // The listener is set before the check starts so its result reaches onVersionChecked;
        // until then hasUpdate comes from the cached info and the checker's canUpdate flag.
        updateChecker.setListener(this);
        updateChecker.checkVersion();
        updateInfo = VersionChecker.VersionInfo.loadCached();
        hasUpdate = (updateInfo != null && updateChecker.canUpdate);
        if (BaseApplication.isServicerApp()) {
            userCallConfig = ServiceLocator.getServicerAccount();
            userCallConfig.addListener(this);
        }

        navBarHelper = new DebugEnvHelper(this);

        return true;
    }

    @Override
    protected void initViews() {
        versionText.setText(AppUtils.getVersionName(BaseApplication.getInstance()));
        // Guests have nothing to log out of, so the logout button is hidden.
        if (accountManager.isGuest()) {
            logoutButton.setVisibility(View.GONE);
        }
        newBadge.setVisibility(hasUpdate ? View.VISIBLE : View.GONE);

        //设置默认语音接听模式
        if (BaseApplication.isServicerApp()) {
            // The call-mode row and its click listener exist only in the servicer app, which keeps
            // the userCallConfig use in onClick non-null.
            defaultCallModeView.setVisibility(View.VISIBLE);
            defaultCallModeView.setOnClickListener(this);
            refreshCallModeText();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the result of SetInviterActivity started with request code 1000; any other code
        // or a cancel leaves the inviter row unchanged.
        if (1000 == requestCode && Activity.RESULT_OK == resultCode) {
            final GroupMember member = (GroupMember) data.getSerializableExtra("member_info");
            if (member != null) {
                inviterText.setText(member.getName());
                // The row now opens the chosen inviter's profile instead of the set-inviter
                // screen.
                inviterText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ProfileLauncher.launchProfile(
                                SettingActivity.this,
                                member);
                    }
                });
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.tvGiveALike == id) {
            DisplayUtils.openAppStore(this);

        } else if (R.id.vgUpdate == id) {
            checkUpdate();

        } else if (R.id.bnLogout == id) {
            confirmLogout();

        } else if (R.id.vgDefaultReceiveCallMode == id) {
            ModifyDefaultReceiveModeActivity.launch(this, userCallConfig.isOpenVideo());
        } else if (R.id.vgTranslateLanguage == id) {
            TranslationLanguageSettingActivity.start(this, null);
        } else if (R.id.vgBusinessCooperation == id) {
            // Business cooperation and user agreement open fixed URLs from WebUrlType in the web
            // view.
            WebViewActivity.open(this, WebUrlType.kBusinessCooperation.getUrl());
        } else if (R.id.vgUserAgreement == id) {
            WebViewActivity.open(this, WebUrlType.kUserAgreement.getUrl());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The inviter row is filled from the server on each creation. No inviter shows the hint
        // and opens the set-inviter screen; otherwise the inviter's name links to their profile.
        ReferApi.getReferUser(new ReferApi.ReferUserCallback() {
            @Override
            public void onUser(GroupMember user) {
                if (null == user) {
                    inviterText.setText(getString(R.string.setting_activity_invitation_tip));
                    inviterText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SetInviterActivity.start(SettingActivity.this, 1000);
                        }
                    });
                } else {
                    inviterText.setText(user.getName());
                    inviterText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ProfileLauncher.launchProfile(
                                    SettingActivity.this,
                                    user);
                        }
                    });
                }
            }

            @Override
            public void onError(String message) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every resume so a language chosen in the translation settings screen shows on
        // return; no language gives an empty label.
        if (ServiceLocator.getTranslationLanguage() != null) {
            translateLanguageText.setText(ServiceLocator.getTranslationLanguage().getName());
        } else {
            translateLanguageText.setText("");
        }
    }

    @Override
    protected void onDestroy() {
        // Before super.onDestroy, version results are redirected to the download manager so later
        // checks no longer call this finished activity, and the call-mode listener is removed if
        // one was added.
        updateChecker.setListener(downloadManager);
        if (userCallConfig != null) {
            userCallConfig.removeListener(this);
        }
        super.onDestroy();
    }

    @Override
    protected void registerListeners() {
        // Rows shown in every build get this click handler here; the call-mode row is wired in
        // initViews only for the servicer app.
        findViewById(R.id.tvGiveALike).setOnClickListener(this);
        findViewById(R.id.vgTranslateLanguage).setOnClickListener(this);
        findViewById(R.id.vgBusinessCooperation).setOnClickListener(this);
        findViewById(R.id.vgUserAgreement).setOnClickListener(this);
        updateView.setOnClickListener(this);
        logoutButton.setOnClickListener(this);

        navBarHelper.installEnvSwitcher(findViewById(R.id.navBar));
    }
}
