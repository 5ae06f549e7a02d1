/*
 * Collects a new phone number, asks for a modify-phone verification code for it, and opens
 * InputVerifyCodeActivity under kRequestVerify. The reply to the code request arrives in onResult,
 * which closes the loading dialog. Only a RESULT_OK coming back under kRequestVerify sets
 * RESULT_OK here and finishes. The passed number only changes the description text and the input
 * hint; it is never sent.
 */
package cn.obvalia.talk.ui.my.account;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.cydevex.account.VerifyCodeTask;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.util.DisplayUtils;
import cn.cydevex.util.StringUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.ui.base.BaseActivity;

/**
 * 绑定或修改手机号：输入新号码，发送验证码，在验证码页完成修改。The passed number (the current one,
 * may be empty) is shown as the hint. RESULT_OK follows a successful change.
 */
public class ModifyPhoneNumberActivity extends BaseActivity implements View.OnClickListener,
        VerifyCodeTask.VerifyCodeCallback {

    /**
     * Request codes matched against requestCode in onActivityResult, to tell a country-code pick
     * from the code screen's result.
     */
    private static final int kRequestCountryCode = 1000;
    private static final int kRequestVerify = 1001;

    private InputPhoneNumberView phoneInput;
    private TextView descView;
    private Button nextButton;
    private String phone;

    /**
     * phone may be null or empty, which switches the screen to its bind wording.
     */
    public static void start(Activity activity, String phone, int requestCode) {
        Intent intent = new Intent(activity, ModifyPhoneNumberActivity.class);
        intent.putExtra("phone", phone);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_ac_modify_phone_number;
    }

    @Override
    protected void getViews() {
        phoneInput = findViewById(AppResources.IdResources.vInputPhoneNumber);
        descView = findViewById(AppResources.IdResources.tvDesc);
        nextButton = findViewById(AppResources.IdResources.bnNext);
    }

    @Override
    protected boolean initData() {
        phone = getIntent().getStringExtra("phone");
        return true;
    }

    @Override
    protected void initViews() {
        // Empty means no number is bound yet, so the bind text is shown and no hint is set.
        if (TextUtils.isEmpty(phone)) {
            descView.setText(getString(AppResources.StringRes.modify_phone_number_bind_desc));
        } else {
            // The format string takes the current number as its argument.
            descView.setText(getString(AppResources.StringRes.modify_phone_number_current, phone));
            phoneInput.setHint(phone);
        }
    }

    @Override
    protected void registerListeners() {
        nextButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (AppResources.IdResources.bnNext == v.getId()) {
            String number = phoneInput.getPhoneNumber();
            // Only the new number's format is checked; it is not compared with the current one.
            if (!StringUtils.isPhoneNumber(number)) {
                ToastUtil.showToast(getString(AppResources.StringRes.tips_phone_invalid));
                return;
            }
            DisplayUtils.hideKeyboard(this);
            LoadingDialog.show(this);
            // kModifyPhoneNumber asks for that kind of code; the result comes back to onResult
            // below.
            ServiceLocator.getRequestClient().requestVerifyCode(phoneInput.getCountryCode(), number,
                    VerifyCodeTask.VerifyType.kModifyPhoneNumber, this);
        }
    }

    @Override
    public void onResult(boolean success, String verification, boolean needCaptcha, String errMsg) {
        LoadingDialog.dismiss(this);
        if (success) {
            // The code screen sends the change itself, with the account's stored password.
            InputVerifyCodeActivity.startVerify(this, phoneInput.getCountryCode(),
                    phoneInput.getPhoneNumber(), verification, kRequestVerify,
                    VerifyCodeTask.VerifyType.kModifyPhoneNumber);
        } else {
            ToastUtil.showToast(errMsg);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed child screens leave this one open and the result unset.
        if (RESULT_OK != resultCode) {
            return;
        }
        if (kRequestCountryCode == requestCode) {
            // The chosen code comes back in the "CountryCode" extra.
            phoneInput.setCountryCode(data.getStringExtra("CountryCode"));
        } else if (kRequestVerify == requestCode) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
