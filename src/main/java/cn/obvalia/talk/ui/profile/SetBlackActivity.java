/*
 * Collects a written reason for blocking a group member and submits it. start() passes the member
 * under "profile" and launches for a result. The confirm button rejects an empty reason, and in
 * the servicer app it also requires at least 15 words as counted by FormatUtils.countWords. After
 * that it calls BlacklistApi.confirmBlock, and on success it finishes with RESULT_OK. Pressing
 * back with text in the field asks for confirmation before discarding it.
 */
package cn.obvalia.talk.ui.profile;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.cydevex.net.HttpTask;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources.IdResources;
import cn.obvalia.talk.AppResources.LayoutResources;
import cn.obvalia.talk.AppResources.StringRes;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.FormatUtils;
import cn.obvalia.talk.ui.utils.api.BlacklistApi;

public class SetBlackActivity extends BaseActivity{

    private EditText commentEdit;
    private GroupMember profile;
    private Button confirmButton;

    public static void start(Activity context, GroupMember member, int requestCode){
        Intent intent = new Intent(context, SetBlackActivity.class);
        intent.putExtra("profile", member);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    protected int getLayoutResId() {
        return LayoutResources.activity_set_black;
    }

    @Override
    protected void getViews() {
        commentEdit = findViewById(IdResources.etComment);
        confirmButton = findViewById(IdResources.bnConfirm);
    }

    @Override
    protected boolean initData() {
        profile = (GroupMember) getIntent().getSerializableExtra("profile");
        // Reports whether the member extra was present.
        return profile != null;
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void registerListeners() {
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty field only shows the hint toast; no request is made.
                if (TextUtils.isEmpty(commentEdit.getText())) {
                    ToastUtil.showLongToast(getString(StringRes.cancel_appointment_reason_hint));
                } else {
                    if (BaseApplication.isServicerApp()) {
                        // Example: a reason counted at 12 words shows the tip with 15 - 12 = 3 and
                        // returns before any request is sent.
                        int count = FormatUtils.countWords(commentEdit.getText());
                        if (count < 15) {
                            ToastUtil.showLongToast(getString(StringRes.cancel_appointment_reason_hint_count_tip, 15 - count));
                            return;
                        }
                    }
                    BlacklistApi.confirmBlock(SetBlackActivity.this, profile, commentEdit.getText().toString(), new HttpTask.HttpTaskCallback() {
                        @Override
                        public void onTaskFinish(HttpTask httpTask) {
                            // The loading dialog for this activity is dismissed whether the
                            // request succeeded or failed.
                            LoadingDialog.dismiss(SetBlackActivity.this);
                            if (httpTask.result.success) {
                                ToastUtil.showLongToast(getString(StringRes.block_success));
                                // Unlike the remark screen, the result carries no data; RESULT_OK
                                // alone tells the caller the block went through.
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                // On failure the activity stays open with the text kept, so the
                                // user can submit again.
                                ToastUtil.showToast(httpTask.result.getErrorMessage());
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The prompt appears only when something has been typed; an empty field closes the screen
        // normally.
        if (!TextUtils.isEmpty(commentEdit.getText())) {
            SDAlertDlg.showWithTitle(getString(StringRes.prompt), DisplayUtils.isChinese() ? "确定放弃编辑?" : "Discard your edit?", this, new SDAlertDlg.ResultListener() {
                @Override
                public void onResult(boolean confirm) {
                    // Declining the prompt leaves the screen and the typed text as they were.
                    if (confirm) SetBlackActivity.this.finish();
                }
            });
        } else {
            super.onBackPressed();
        }
    }
}
