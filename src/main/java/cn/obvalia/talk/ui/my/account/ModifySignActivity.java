/*
 * Edits the user's signature text, prefilled from the account manager. The nav-bar right button
 * trims the text and, if it is non-empty and different from the stored sign, sends it through
 * updateSign with this activity as the callback. On success the activity returns RESULT_OK to the
 * caller that started it through launch.
 */
package cn.obvalia.talk.ui.my.account;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.EditText;

import cn.cydevex.account.AccountManager;
import cn.cydevex.account.SignTask;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.ui.base.BaseActivity;

public class ModifySignActivity extends BaseActivity implements SignTask.SignCallback{

    private AccountManager profile;
    private EditText signEdit;

    public static void launch(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, ModifySignActivity.class), requestCode);
    }

    /**
     * Callback for updateSign. Success sets RESULT_OK so the caller of startActivityForResult can
     * refresh; failure shows a toast and leaves the edit open.
     */
    @Override
    public void onResult(boolean success, String errMsg) {
        LoadingDialog.dismiss(this);
        if (success){
            setResult(RESULT_OK);
            finish();
        }else{
            ToastUtil.showToast(errMsg);
        }
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_ac_modify_sign;
    }

    @Override
    protected void getViews() {
        signEdit = findViewById(AppResources.IdResources.etSign);
    }

    @Override
    protected boolean initData() {
        profile = ServiceLocator.getHttpClient();
        return true;
    }

    @Override
    protected void initViews() {
        signEdit.setText(profile.getSign());
        // Places the cursor after the prefilled text.
        signEdit.setSelection(signEdit.length());

        // The hint text depends on whether this is the servicer app.
        if (BaseApplication.isServicerApp()) {
            signEdit.setHint(getString(AppResources.StringRes.my_sign_hint));
        } else {
            signEdit.setHint(getString(AppResources.StringRes.hint_input_something));
        }
    }

    @Override
    public void onBackPressed() {
        if (!SDAlertDlg.dismissExisting(this)) {
            // Back compares the untrimmed text with the stored sign, but save trims it. For
            // example, with a stored "hi" and a field holding "hi ", back asks for confirmation,
            // while save sends nothing and just finishes.
            if (signEdit.getText().toString().equals(ServiceLocator.getHttpClient().getSign())) {
                super.onBackPressed();
            } else {
                SDAlertDlg.showWithTitle(getString(AppResources.StringRes.prompt),
                        getString(AppResources.StringRes.recording_save_prompt),
                        this, new SDAlertDlg.ResultListener() {
                            @Override
                            public void onResult(boolean confirm) {
                                if (confirm) {
                                    ModifySignActivity.this.finish();
                                }
                            }
                        });
            }
        }
    }

    @Override
    protected void onNavBarRightViewClick() {
        String sign = signEdit.getText().toString().trim();
        // Text that is empty after trimming closes the screen without a request, so this screen
        // never sends an empty sign.
        if (TextUtils.isEmpty(sign)){
            finish();
        }else{
            if (sign.equals(ServiceLocator.getHttpClient().getSign())) {
                finish();
            } else {
                LoadingDialog.show(ModifySignActivity.this);
                ServiceLocator.getRequestClient().updateSign(sign, ModifySignActivity.this);
            }
        }
    }

    @Override
    protected void registerListeners() {

    }
}
