/*
 * Collects an inviter code in the shared single-field screen, with the typed text capped at 16 GBK
 * bytes. On submit the trimmed code is sent through ReferApi. A returned member goes back to the
 * caller as the member_info extra with RESULT_OK and the screen closes; an error shows its message
 * in a toast and keeps the screen open.
 */
package cn.obvalia.talk.ui.my;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import cn.cydevex.util.Logger;
import cn.cydevex.util.StringUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.api.ReferApi;

public class SetInviterActivity extends EditTextActivity {

    /**
     * Launched for a result; SettingActivity uses request code 1000 and reads the member_info
     * extra.
     */
    public static void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, SetInviterActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void setupInput() {
        inputView.setSingleLine();
        descView.setVisibility(View.GONE);
    }

    @Override
    protected void onInputSubmit(String inputString) {
        String input = inputString.trim();
        // Blank or whitespace-only input sends nothing and repeats the hint text as a toast.
        if (!TextUtils.isEmpty(input)) {
            ReferApi.setReferCode(input, new ReferApi.ReferCodeCallback() {

                @Override
                public void onUser(GroupMember user) {
                    EventReporter.reportEvent(SetInviterActivity.this, "setting", "输入邀请码成功");
                    Intent intent = new Intent();
                    intent.putExtra("member_info", user);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }

                @Override
                public void onError(String message) {
                    EventReporter.reportEvent(SetInviterActivity.this, "setting", "输入邀请码失败");
                    ToastUtil.showLongToast(message);
                }
            });
        } else {
            ToastUtil.showToast(getString(R.string.setting_activity_invitation_tip));
        }
    }

    @Override
    protected boolean initData() {
        // description is left null, and setupInput hides its view.
        title = getString(R.string.setting_activity_invitation_title);
        buttonText = getString(R.string.commit);
        hint = getString(R.string.setting_activity_invitation_tip);

        return true;
    }

    @Override
    protected void registerListeners() {
        super.registerListeners();

        inputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                Logger.info("bytes: " + StringUtils.getByteLength(s.toString(), "GBK"));
                // Trim the input until it fits into 16 bytes in GBK encoding
                String text = s.toString();
                boolean replace = false;
                // Drops one trailing character at a time. CJK characters take two GBK bytes, so
                // ten of them (20 bytes) lose two characters and end at 16 bytes.
                while (StringUtils.getByteLength(text, "GBK") > 16) {
                    text = text.substring(0, text.length() - 1);
                    replace = true;
                }

                if (replace) {
                    // setText fires afterTextChanged again, but the shortened text now fits, so
                    // replace stays false and the loop ends; the cursor is then put back at the
                    // end.
                    inputView.setText(text);
                    inputView.setSelection(inputView.getText().length());
                }
            }
        });
    }
}
