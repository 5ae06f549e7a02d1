/*
 * Reuses EditTextActivity as a single password field. start passes the country code, number and
 * checked code as extras, initData reads them back, and onInputSubmit sends all four values
 * through findPassword. The reply arrives in onResult: success sets RESULT_OK and finishes, while
 * failure only shows the server message and leaves the field for another try.
 */
package cn.obvalia.talk.ui.my.account;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;

import cn.cydevex.account.FindPasswordTask;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.util.StringUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.ui.my.EditTextActivity;

/**
 * 找回密码：输入新密码。The checked code and number come from InputVerifyCodeActivity; a
 * successful reset logs in and returns RESULT_OK.
 */
public class SetPasswordActivity extends EditTextActivity implements FindPasswordTask.FindPasswordCallback {
    private String countryCode;
    private String phone;
    private String verifyCode;

    public static void start(Activity activity, String countryCode, String phone, String verifyCode,
                             int requestCode) {
        Intent intent = new Intent(activity, SetPasswordActivity.class);
        // The country code is stored under "code" and read back under the same key in initData.
        intent.putExtra("code", countryCode);
        intent.putExtra("phone", phone);
        intent.putExtra("verify_code", verifyCode);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected boolean initData() {
        countryCode = getIntent().getStringExtra("code");
        phone = getIntent().getStringExtra("phone");
        verifyCode = getIntent().getStringExtra("verify_code");
        title = getString(AppResources.StringRes.set_password_title);
        // The length rule serves both as the description and as the toast for an invalid password.
        description = getString(AppResources.StringRes.tips_password_length_limit_prompt);
        hint = getString(AppResources.StringRes.tips_input_password);
        buttonText = getString(AppResources.StringRes.screens_commit);
        return true;
    }

    @Override
    protected void setupInput() {
        inputView.setSingleLine();
        // Both flags are needed, because the password variation masks typed characters only
        // together with the text class.
        inputView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    @Override
    protected void onInputSubmit(String password) {
        // Validated before the dialog shows, so an invalid password sends nothing.
        if (!StringUtils.isPasswordValid(password)) {
            ToastUtil.showToast(getString(AppResources.StringRes.tips_password_length_limit_prompt));
            return;
        }
        LoadingDialog.show(this);
        ServiceLocator.getRequestClient().findPassword(countryCode, phone, verifyCode, password, this);
    }

    @Override
    public void onResult(boolean success, String errorMsg) {
        LoadingDialog.dismiss(this);
        if (success) {
            setResult(RESULT_OK);
            finish();
        } else {
            ToastUtil.showToast(errorMsg);
        }
    }
}
