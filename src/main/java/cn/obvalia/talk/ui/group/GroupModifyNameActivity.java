/*
 * Edits a group's name. start passes the dialog id and the current name as intent extras. initData
 * refuses a zero id, initViews pre-fills the field with the cursor at its end, and the commit
 * button sends the new name through GroupApi. On success the group store is updated and the screen
 * closes; on failure the server's error is shown as a toast and editing can go on.
 */
package cn.obvalia.talk.ui.group;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.cydevex.net.HttpTask;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.api.GroupApi;

public class GroupModifyNameActivity extends BaseActivity implements View.OnClickListener {

    private long dialogId;

    private EditText nameEdit;

    private Button commitButton;

    private LinearLayout inputLayout;

    public static void start(Context context, long dialogId, String defaultName) {
        Intent intent = new Intent(context, GroupModifyNameActivity.class);
        intent.putExtra("dialogId", dialogId);
        intent.putExtra("name", defaultName);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_group_modify_name;
    }

    @Override
    protected void getViews() {
        commitButton = findViewById(AppResources.IdResources.btnCommit);
        nameEdit = findViewById(AppResources.IdResources.etName);
        inputLayout = findViewById(AppResources.IdResources.vgInput);
    }

    @Override
    protected boolean initData() {
        // 0 is the default when the extra is missing, and it makes initData return false.
        dialogId = getIntent().getLongExtra("dialogId", 0);
        return dialogId != 0;
    }

    @Override
    protected void initViews() {
        commitButton.setOnClickListener(this);
        // The watcher is added before the text is filled in, so a pre-filled name already gets the
        // pressed background. An empty field shows the normal one.
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!TextUtils.isEmpty(s)) {
                    inputLayout.setBackgroundResource(AppResources.DrawableResources.et_bg_pressed);
                } else {
                    inputLayout.setBackgroundResource(AppResources.DrawableResources.et_bg_normal);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // A missing name extra leaves the field empty.
        nameEdit.setText(getIntent().getStringExtra("name"));
        // Moves the cursor after the last character, for example to position 5 for a five-letter
        // name.
        Selection.setSelection(nameEdit.getText(), nameEdit.getText().length());
    }

    @Override
    protected void registerListeners() {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the commit button is wired to this listener, so other ids fall through with no
        // effect.
        if (AppResources.IdResources.btnCommit == id) {
            // An empty field sends no request and shows no message.
            if (!TextUtils.isEmpty(nameEdit.getText())) {
                final String name = nameEdit.getText().toString();
                GroupApi.changeGroupName(this, name,
                        dialogId, new HttpTask.HttpTaskCallback() {
                            @Override
                            public void onTaskFinish(HttpTask task) {
                                if (task.result.success) {
                                    // The store takes the string captured when the request was
                                    // sent, not the edit box's text at reply time.
                                    ServiceLocator.getLessonStore()
                                            .setGroupName(dialogId, name);
                                    finish();
                                } else {
                                    ToastUtil.showToast(task.result.getErrorMessage());
                                }
                            }
                        });
            }
        }
    }
}
