/*
 * Logs in with a phone number and password, or starts the password-reset flow for the same number.
 * Input is checked locally, then a loading dialog covers the request sent through
 * ServiceLocator.getRequestClient(). The overloaded onResult methods close the dialog: the
 * three-argument one handles login and the four-argument one handles the reset code. A successful
 * login, or a RESULT_OK coming back from the code screen opened under kRequestResetPassword, sets
 * RESULT_OK and finishes, so callers using launch learn the user is logged in.
 */
package cn.obvalia.talk.ui.my.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.cydevex.account.LoginTask;
import cn.cydevex.account.VerifyCodeTask;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.util.DisplayUtils;
import cn.cydevex.util.StringUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.EventReporter;

/**
 * 登录：手机号加密码。Finishes with RESULT_OK once logged in, either by password or through the
 * forgotten-password flow (code check and new password, which logs in as well).
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener,
        LoginTask.LoginCallback, VerifyCodeTask.VerifyCodeCallback {

    /**
     * Request codes matched in onActivityResult; the reset one is passed to the code screen so its
     * RESULT_OK can be told apart from a country-code pick.
     */
    private static final int kRequestCountryCode = 1000;
    private static final int kRequestResetPassword = 1001;

    private InputPhoneNumberView phoneInput;
    private EditText passwordInput;
    private Button loginButton;

    public static void start(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        // NEW_TASK lets a non-activity context open the screen.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * For callers that need the outcome; both the login onResult and onActivityResult set
     * RESULT_OK before finishing.
     */
    public static void launch(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, LoginActivity.class), requestCode);
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_ac_login;
    }

    @Override
    protected void getViews() {
        phoneInput = findViewById(AppResources.IdResources.vInputPhoneNumber);
        passwordInput = findViewById(AppResources.IdResources.etPassword);
        loginButton = findViewById(AppResources.IdResources.bnLogin);
    }

    @Override
    protected boolean initData() {
        return true;
    }

    @Override
    protected void initViews() {
        // The last account's number is offered as the hint.
        phoneInput.setHint(ServiceLocator.getHttpClient().getPhone());
    }

    @Override
    protected void registerListeners() {
        loginButton.setOnClickListener(this);
        findViewById(AppResources.IdResources.tvForgetPassword).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (AppResources.IdResources.bnLogin == id) {
            EventReporter.reportEvent(this, "Register_Login_Page", "登录按钮点击");
            login();
        } else if (AppResources.IdResources.tvForgetPassword == id) {
            resetPassword();
        }
    }

    /**
     * The number is checked locally first; an invalid number or an empty password only shows a
     * toast.
     */
    private void login() {
        String phone = phoneInput.getPhoneNumber();
        String password = passwordInput.getText().toString();
        // The number is validated before the password, so with both wrong only the number toast
        // appears.
        if (!StringUtils.isPhoneNumber(phone)) {
            ToastUtil.showToast(getString(AppResources.StringRes.tips_phone_invalid));
            return;
        }
        if (TextUtils.isEmpty(password)) {
            ToastUtil.showToast(getString(AppResources.StringRes.tips_input_password));
            return;
        }
        DisplayUtils.hideKeyboard(this);
        // The dialog stays up until the three-argument onResult dismisses it.
        LoadingDialog.show(this, getString(AppResources.StringRes.login_activity_logging));
        // The country code travels separately from the number that was just validated.
        ServiceLocator.getRequestClient().loginWithPassword(phoneInput.getCountryCode(), phone, password, this);
    }

    /**
     * Sends a reset code to the typed number; the code screen and the new-password screen follow.
     */
    private void resetPassword() {
        // Only the number is needed here; the password field is not read.
        String phone = phoneInput.getPhoneNumber();
        if (!StringUtils.isPhoneNumber(phone)) {
            ToastUtil.showToast(getString(AppResources.StringRes.tips_phone_invalid));
            return;
        }
        DisplayUtils.hideKeyboard(this);
        LoadingDialog.show(this);
        // kResetPassword asks for the reset kind of code; the reply comes to the four-argument
        // onResult.
        ServiceLocator.getRequestClient().requestVerifyCode(phoneInput.getCountryCode(), phone,
                VerifyCodeTask.VerifyType.kResetPassword, this);
    }

    /**
     * Login result.
     */
    @Override
    public void onResult(boolean success, int errcode, String errMsg) {
        // Dismissed before either branch, so a failed login leaves the form usable again.
        LoadingDialog.dismiss(this);
        if (success) {
            EventReporter.reportEvent(this, "Register_Login_Page", "登录成功");
            setResult(RESULT_OK);
            finish();
        } else {
            ToastUtil.showToast(errMsg);
        }
    }

    /**
     * Reset-code result: success opens code entry for the number.
     */
    @Override
    public void onResult(boolean success, String verification, boolean needCaptcha, String errMsg) {
        LoadingDialog.dismiss(this);
        if (success) {
            // The verification string from the reply is handed on with the number, and
            // kRequestResetPassword routes the eventual result back to onActivityResult.
            InputVerifyCodeActivity.startVerify(this, phoneInput.getCountryCode(),
                    phoneInput.getPhoneNumber(), verification, kRequestResetPassword,
                    VerifyCodeTask.VerifyType.kResetPassword);
        } else {
            ToastUtil.showToast(errMsg);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any cancel or failure from a child screen is ignored and this screen stays open.
        if (RESULT_OK != resultCode) {
            return;
        }
        if (kRequestCountryCode == requestCode) {
            // The picked code arrives under the "CountryCode" extra.
            phoneInput.setCountryCode(data.getStringExtra("CountryCode"));
        } else if (kRequestResetPassword == requestCode) {
            // Setting the new password also logs in.
            setResult(RESULT_OK);
            finish();
        }
    }
}
