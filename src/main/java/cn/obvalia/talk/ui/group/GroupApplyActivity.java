/*
 * Shows a group looked up by the dialog id in the starting intent and lets the user join it or
 * enter its chat. initViews shows whatever the lesson store already holds and then asks the store
 * for the group's profile. The activity is registered with the store as a GroupsListener, so each
 * onGroupsChanged re-reads the group and redraws it; it is removed again in onDestroy. The apply
 * area opens the chat for members. For others it reports an event and sends a join request, whose
 * result codes pick between a toast and opening the chat.
 */
package cn.obvalia.talk.ui.group;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import cn.cydevex.net.HttpTask;
import cn.cydevex.net.HttpTask.HttpTaskCallback;
import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.chat.group.GroupManager;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.net.GroupInfo;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.message.chat.ChatActivity;
import cn.obvalia.talk.ui.utils.api.GroupApi;
import cn.obvalia.talk.ui.utils.ProfileLauncher;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.text.SpanUtils;

public class GroupApplyActivity extends BaseActivity implements GroupManager.GroupsListener {

    /**
     * Zero means the intent carried no id.
     */
    private long dialogId;
    private PictureView avatar;
    private TextView nameView;
    private TextView signView;
    private TextView memberCountView;
    private TextView ownerNameView;
    private TextView memberStatusView;
    private View applyLayout;

    /**
     * It is null until the store has the group; the apply click does nothing while it is null.
     */
    private GroupInfo group;

    public static void start(Context context, long dialog_id) {
        Intent intent = new Intent(context, GroupApplyActivity.class);
        intent.putExtra("dialog_id", dialog_id);
        context.startActivity(intent);
    }

    /**
     * A null group leaves every view as it was.
     */
    private void showGroup(GroupInfo group) {
        if (group != null) {
            avatar.setData(group.getAvatarImage());
            nameView.setText(group.getName());
            // There is no space before the word. In English, a count of 3 gives "3members" and a
            // count of 1 gives "1member"; in Chinese, 3 gives "3人".
            memberCountView.setText(group.getMemberCount() + (
                    DisplayUtils.isChinese() ? "人" : (
                            group.getMemberCount() > 1 ? "members" : "member"
                    )));
            signView.setText(group.getSign());
            // Members see a white background with green "already in group" text; others see a
            // green button with white "apply to join" text.
            if (group.isMember()) {
                applyLayout.setBackgroundResource(R.drawable.bn_white_selector);
                memberStatusView.setTextColor(getResources()
                        .getColor(R.color.main_green));
                memberStatusView.setText(getString(R.string.im_already_in_group));
            } else {
                applyLayout.setBackgroundResource(R.drawable.bg_green_selector);
                memberStatusView.setTextColor(getResources()
                        .getColor(R.color.white));
                memberStatusView.setText(getString(R.string.im_apply_join_group));
            }
            // The owner line is set only when the record store knows the group's owner and the
            // name is non-empty; otherwise it keeps its previous text.
            final GroupMember owner = ServiceLocator.getRecordStore().getMember(group.getUserId());
            if (owner != null && !TextUtils.isEmpty(owner.getName())) {
                // The clickable span covers the whole name, from 0 to its length. Taps reach it
                // only because of the LinkMovementMethod set in initViews.
                ownerNameView.setText(
                        SpanUtils.setClickable(0, owner.getName().length(),
                                owner.getName(),
                                getResources().getColor(R.color.text_color_clickable),
                                false,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ProfileLauncher.launchProfile(GroupApplyActivity.this, owner);
                                    }
                                }));
            }
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_group_apply;
    }

    @Override
    protected void getViews() {
        avatar = findViewById(R.id.pvAvatar);
        nameView = findViewById(R.id.tvName);
        signView = findViewById(R.id.tvSign);
        memberCountView = findViewById(R.id.tvMemberCount);
        memberStatusView = findViewById(R.id.tvIsMember);
        ownerNameView = findViewById(R.id.tvOwnerName);
        applyLayout = findViewById(R.id.vgApply);
    }

    @Override
    protected boolean initData() {
        // A missing extra yields 0, and initData then returns false.
        dialogId = getIntent().getLongExtra("dialog_id", 0);
        return dialogId != 0;
    }

    @Override
    protected void initViews() {
        // Without this movement method the clickable owner-name span would not respond to taps.
        ownerNameView.setMovementMethod(LinkMovementMethod.getInstance());
        group = ServiceLocator.getLessonStore().getGroup(dialogId);
        showGroup(group);
        // Cached data is shown first, and the store is then asked for this group's profile.
        ServiceLocator.getLessonStore().requestProfile(dialogId, true);
    }

    @Override
    public void onGroupsChanged() {
        group = ServiceLocator.getLessonStore().getGroup(dialogId);
        showGroup(group);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the addListener call in registerListeners, so the store stops calling back into a
        // destroyed activity.
        ServiceLocator.getLessonStore().removeListener(this);
    }

    @Override
    protected void registerListeners() {
        applyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (group == null) {
                    return;
                }
                // A member goes straight to the group chat, and this screen closes.
                if (group.isMember()) {
                    ChatActivity.startChatBySession(GroupApplyActivity.this, group);
                    finish();
                } else {
                    EventReporter.reportEvent(
                            BaseApplication.getInstance(),
                            BaseApplication.isServicerApp() ? "group_servicer" : "group_customer",
                            "点击申请加入");
                    GroupApi.askAddGroup(GroupApplyActivity.this, dialogId, new HttpTaskCallback() {
                        @Override
                        public void onTaskFinish(HttpTask httpTask) {
                            if (httpTask.result.success) {
                                ToastUtil.showLongToast(getString(R.string.im_apply_success_prompt));
                            } else {
                                // Code 5 opens the chat session without closing this screen. Code
                                // 7 and every other failure show the server's error message.
                                if (httpTask.result.code == 5) {
                                    ChatActivity.startChatBySession(GroupApplyActivity.this, group);
                                } else if (httpTask.result.code == 7) {
                                    ToastUtil.showLongToast(httpTask.result.getErrorMessage());
                                } else {
                                    ToastUtil.showLongToast(httpTask.result.getErrorMessage());
                                }
                            }
                        }
                    });
                }
            }
        });

        // From here on, onGroupsChanged refreshes the shown group.
        ServiceLocator.getLessonStore().addListener(this);
    }
}
