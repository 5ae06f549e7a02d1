/*
 * Edits a group's notice text, which comes in through intent extras along with the dialog id. The
 * field is pre-filled with the cursor at its end. The nav bar's right button sends the text
 * through GroupApi and, on success, writes it to the group store as the notice.
 */
package cn.obvalia.talk.ui.group;

import android.content.Context;
import android.content.Intent;
import android.text.Selection;
import android.text.TextUtils;
import android.widget.EditText;

import cn.cydevex.net.HttpTask;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.api.GroupApi;

public class GroupModifySignActivity extends BaseActivity {

    private long dialogId;

    private EditText signEdit;

    public static void start(Context context, long dialogId, String sign) {
        Intent intent = new Intent(context, GroupModifySignActivity.class);
        intent.putExtra("dialogId", dialogId);
        intent.putExtra("sign", sign);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_group_modify_sign;
    }

    @Override
    protected void getViews() {
        signEdit = findViewById(AppResources.IdResources.etSign);
    }

    @Override
    protected boolean initData() {
        // A missing or zero dialog id makes initData return false.
        dialogId = getIntent().getLongExtra("dialogId", 0);
        return dialogId != 0;
    }

    @Override
    protected void initViews() {
        signEdit.setText(getIntent().getStringExtra("sign"));
        // Places the cursor after the last character of the pre-filled text.
        Selection.setSelection(signEdit.getText(), signEdit.getText().length());
    }

    @Override
    protected void registerListeners() {

    }

    @Override
    protected void onNavBarRightViewClick() {
        super.onNavBarRightViewClick();
        // An empty field sends nothing, so this screen never submits a blank notice.
        if (!TextUtils.isEmpty(signEdit.getText())) {
            final String sign = signEdit.getText().toString();
            GroupApi.changeGroupSign(this, sign,
                    dialogId, new HttpTask.HttpTaskCallback() {
                        @Override
                        public void onTaskFinish(HttpTask task) {
                            if (task.result.success) {
                                // The store is updated only on success, using the text that was
                                // sent. On failure the screen stays open with a toast.
                                ServiceLocator.getLessonStore()
                                        .setGroupNotice(dialogId, sign);
                                finish();
                            } else {
                                ToastUtil.showToast(task.result.getErrorMessage());
                            }
                        }
                    });
        }
    }
}
