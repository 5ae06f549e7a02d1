/*
 * Lets the user edit the remark name of a group member and hands the saved remark back to the
 * caller. start() puts the member under "member_info" and launches for a result; initData reads
 * the member back, and initViews shows the nickname and the current remark. Tapping the navigation
 * bar's right view sends the remark to the server. On success, the member is updated in memory and
 * in the local record store, and the activity finishes with RESULT_OK.
 */
package cn.obvalia.talk.ui.profile;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import cn.cydevex.net.HttpTask;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources.IdResources;
import cn.obvalia.talk.AppResources.LayoutResources;
import cn.obvalia.talk.AppResources.StringRes;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.api.AccountApi;

public class RemarkUserActivity extends BaseActivity {

    private TextView nicknameView;
    private EditText remarkEdit;
    private GroupMember memberInfo;

    public static void start(Activity context, GroupMember memberInfo, int requestCode) {
        Intent intent = new Intent(context, RemarkUserActivity.class);
        intent.putExtra("member_info", memberInfo);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    protected int getLayoutResId() {
        return LayoutResources.activity_remark_user;
    }

    @Override
    protected void getViews() {
        nicknameView = findViewById(IdResources.tvNickname);
        remarkEdit = findViewById(IdResources.etRemarkName);
    }

    @Override
    protected boolean initData() {
        // Returns true even when the extra is missing; initViews then leaves both fields as laid
        // out.
        memberInfo = (GroupMember) getIntent().getSerializableExtra("member_info");
        return true;
    }

    @Override
    protected void initViews() {
        if (memberInfo != null) {
            // The member name is appended straight after the resource string, with no separator
            // added here.
            nicknameView.setText(getString(StringRes.palfish_name) + memberInfo.getName());
            remarkEdit.setText(memberInfo.getRemarkName());
        }
    }

    @Override
    protected void registerListeners() {

    }

    @Override
    protected void onNavBarRightViewClick() {
        // The text is sent as typed, including when it is empty.
        final String remark = remarkEdit.getText().toString();
        AccountApi.setRemark(this, memberInfo.getId(), remark, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask httpTask) {
                if (httpTask.result.success) {
                    // Both branches report under "set_alias"; only the event label differs,
                    // depending on whether the member is a tutor.
                    if (memberInfo.isTutor()) {
                        EventReporter.reportEvent(BaseApplication.getInstance(), "set_alias", "给老师设置备注名成功");
                    } else {
                        EventReporter.reportEvent(BaseApplication.getInstance(), "set_alias", "给学生设置备注名成功");
                    }
                    ToastUtil.showLongToast(DisplayUtils.isChinese() ? "设置备注成功" : "Done");
                    // The text sent with the request is what gets stored, so edits made while
                    // the request ran are not recorded.
                    memberInfo.setRemark(remark);
                    // Runs after setRemark so that the stored copy carries the new remark.
                    ServiceLocator.getRecordStore().updateMember(memberInfo);
                    // The caller reads the new remark from the "remark" extra. On failure no
                    // result is set, and the activity stays open showing the server's error
                    // message.
                    Intent intent = new Intent();
                    intent.putExtra("remark", remark);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {
                    ToastUtil.showLongToast(httpTask.result.getErrorMessage());
                }
            }
        });
    }
}
