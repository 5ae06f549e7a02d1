/*
 * Fills the text screen of EditTextActivity with an English-name form. initData picks the starting
 * name and the screen texts, setupInput configures the field, and onInputSubmit chooses between a
 * toast, a plain finish or a request. The request's reply comes to onResult, which returns newName
 * to the caller; newName is kept in a field because the reply carries no name.
 */
package cn.obvalia.talk.ui.my.account;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import cn.cydevex.account.EnglishNameTask;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.ui.my.EditTextActivity;

/**
 * 修改英文名。The field starts with the passed name, or the account's own when none is passed.
 * RESULT_OK, with the new name under "english_name", follows only a successful update.
 */
public class ModifyEnglishNameActivity extends EditTextActivity implements EnglishNameTask.EnglishNameCallback {
    private String englishName;
    private String newName;

    public static void start(Activity activity, String englishName, int requestCode) {
        Intent intent = new Intent(activity, ModifyEnglishNameActivity.class);
        intent.putExtra("english_name", englishName);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected boolean initData() {
        // An empty or missing extra falls back to the name stored for the account by
        // ServiceLocator.getHttpClient().
        englishName = getIntent().getStringExtra("english_name");
        if (TextUtils.isEmpty(englishName)) {
            englishName = ServiceLocator.getHttpClient().getEnglishName();
        }
        title = getString(AppResources.StringRes.modify_english_name_title);
        description = getString(AppResources.StringRes.modify_english_name_desc);
        hint = getString(AppResources.StringRes.modify_english_name_hint);
        buttonText = getString(AppResources.StringRes.screens_commit);
        return true;
    }

    @Override
    protected void setupInput() {
        inputView.setSingleLine();
        inputView.setText(englishName);
    }

    /**
     * Blank input only shows the hint as a toast; an unchanged name closes without a request.
     */
    @Override
    protected void onInputSubmit(String inputString) {
        // Trimmed, so "  Tom " is sent and compared as "Tom", and input of only spaces counts as
        // blank.
        newName = inputString.trim();
        if (TextUtils.isEmpty(newName)) {
            ToastUtil.showToast(getString(AppResources.StringRes.modify_english_name_hint));
        } else if (newName.equals(ServiceLocator.getHttpClient().getEnglishName())) {
            finish();
        } else {
            DisplayUtils.hideKeyboard(this);
            LoadingDialog.show(this);
            ServiceLocator.getRequestClient().setEnglishName(newName, this);
        }
    }

    @Override
    public void onResult(boolean success, String errMsg) {
        LoadingDialog.dismiss(this);
        if (success) {
            Intent data = new Intent();
            // Same key as the start extra, so the caller reads the new name under "english_name".
            data.putExtra("english_name", newName);
            setResult(RESULT_OK, data);
            finish();
        } else {
            ToastUtil.showToast(errMsg);
        }
    }
}
