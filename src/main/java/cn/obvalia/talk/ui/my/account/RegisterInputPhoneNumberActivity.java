/*
 * First step of registration: it checks a phone number, requests a register verification code, and
 * on success opens the code-entry screen. It also offers QQ and kWeiXin login through the settings
 * store, passing this activity as both callbacks; a successful three-argument onResult closes the
 * screen with RESULT_OK. Request code 1000 brings back a new country code. A RESULT_OK under any
 * other request code also closes this screen with RESULT_OK.
 */
package cn.obvalia.talk.ui.my.account;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import cn.cydevex.account.LoginTask;
import cn.cydevex.account.VerifyCodeTask;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.util.DisplayUtils;
import cn.cydevex.util.StringUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.ShareConfig;
import cn.obvalia.talk.ui.utils.ThirdPartyLogin;

/**
 * 注册前输入手机号
 * 
 */
public class RegisterInputPhoneNumberActivity extends BaseActivity implements
        View.OnClickListener, VerifyCodeTask.VerifyCodeCallback, LoginTask.LoginCallback, ThirdPartyLogin.Callback {

    private Button nextButton;
    private InputPhoneNumberView phoneInput;

    //跳转注册
    public static void launch(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity,
                RegisterInputPhoneNumberActivity.class), requestCode);
    }


    /**
     * An invalid number shows a toast and sends no request. Otherwise the keyboard is hidden
     * before the loading dialog, and the reply arrives in the four-argument onResult.
     */
    private void submitPhoneNumber() {
        String phoneNumber = phoneInput.getPhoneNumber();
        String countryCode = phoneInput.getCountryCode();
        if (!StringUtils.isPhoneNumber(phoneNumber)) {
            ToastUtil.showToast(getString(AppResources.StringRes.tips_phone_invalid));
            return;
        }

        DisplayUtils.hideKeyboard(this);
        LoadingDialog.show(this);
        ServiceLocator.getRequestClient().requestVerifyCode(countryCode, phoneNumber,
                VerifyCodeTask.VerifyType.kRegister, this);
    }

    private void finishWithResult() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Shows the loading dialog with the logging text for third-party login; the three-argument
     * onResult dismisses it.
     */
    @Override
    public void onRequestStart() {
        LoadingDialog.show(this, getString(AppResources.StringRes.login_activity_logging));
    }

    /**
     * Login result. Success passes RESULT_OK back to the caller; failure shows the server message
     * and keeps the screen open.
     */
    @Override
    public void onResult(boolean success, int errcode, String errMsg) {
        LoadingDialog.dismiss(this);
        if (success) {
            finishWithResult();
        } else {
            ToastUtil.showToast(errMsg);
        }
    }

    /**
     * Verify-code result. Success opens code entry with the typed country code and number plus the
     * verification returned by the server. On failure, both values of registered show the same short
     * toast.
     */
    @Override
    public void onResult(boolean success, String verification, boolean registered, String
            errMsg) {
        LoadingDialog.dismiss(this);
        if (success) {
            // The country code and number are read from the input view again at callback time, not
            // kept from submitPhoneNumber.
            InputVerifyCodeActivity.startVerify(this, phoneInput.getCountryCode(),
                    phoneInput.getPhoneNumber(), verification,
                    28,
                    VerifyCodeTask.VerifyType.kRegister);
        } else {
            if (registered) {
                Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show();
            }
        }
    }


    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_ac_input_phone_number;
    }

    @Override
    protected void getViews() {
        nextButton = findViewById(AppResources.IdResources.bnNext);

        phoneInput = findViewById(
                AppResources.IdResources.vInputPhoneNumber);
    }

    @Override
    protected boolean initData() {
        return true;
    }

    @Override
    protected void initViews() {
        // This screen reuses the phone-number input layout with its password field hidden.
        findViewById(AppResources.IdResources.vInputPassword).setVisibility(View.GONE);
        // Hides the third-party login row for app types 2 and 3 and for the "googleplay" channel.
        if (BaseApplication.getAppType() == 2 || BaseApplication.getAppType() ==
                3 || ServiceLocator.getAppContext().getChannel().equals("googleplay")) {
            findViewById(AppResources.IdResources.vgThirdLogin).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1000 returns a "CountryCode" extra, applied only on RESULT_OK. It always
        // returns here, so this result never closes the screen.
        if (requestCode == 1000) {
            if (resultCode == RESULT_OK) {
                phoneInput.setCountryCode(data.getStringExtra("CountryCode"));
            }
            return;
        }
        // A RESULT_OK under any other request code is passed on as RESULT_OK, and the screen
        // closes.
        if (resultCode == RESULT_OK) {
            switch (resultCode) {
                case RESULT_OK: {
                    if (resultCode == RESULT_OK) {
                        setResult(RESULT_OK);
                        finish();
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // The next button reports its click and then submits the number. The QQ and kWeiXin icons
        // start third-party login first and then report the click.
        if (id == AppResources.IdResources.bnNext) {
            EventReporter.reportEvent(RegisterInputPhoneNumberActivity
                    .this, "Register_Login_Page", "手机号下一步点击");
            submitPhoneNumber();
        } else if (AppResources.IdResources.imvQQLogin == id) {
            ServiceLocator.getSettingsStore().login(this, ShareConfig.ShareType.kQQ, this, this);
            EventReporter.reportEvent(RegisterInputPhoneNumberActivity
                    .this, "Register_Login_Page", "注册页面点击QQ登录");
        } else if (AppResources.IdResources.imvWXLogin == id) {
            ServiceLocator.getSettingsStore().login(this, ShareConfig.ShareType.kWeiXin, this, this);
            EventReporter.reportEvent(RegisterInputPhoneNumberActivity
                    .this, "Register_Login_Page", "注册页面点击微信登录");
        }
    }

    @Override
    protected void registerListeners() {
        // The next button and both login icons share the onClick dispatch above.
        nextButton.setOnClickListener(this);

        findViewById(AppResources.IdResources.imvWXLogin).setOnClickListener(this);
        findViewById(AppResources.IdResources.imvQQLogin).setOnClickListener(this);
    }
}
