/*
 * Shows a chat message whose content is a group's JSON as a share card inviting the reader to that
 * group. hideAvatarInCall first runs the base step and then looks up the card's views. bindContent
 * reads those fields, so that lookup has to happen before it. bindContent makes the card visible
 * and then fills it. Tapping the card opens the group's apply screen with the group's dialog id,
 * and a long press on it goes to this holder's own long-click handling.
 */
package cn.obvalia.talk.ui.message.chat.bubble;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.cydevex.ui.widget.PictureView;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.net.GroupInfo;
import cn.obvalia.talk.ui.group.GroupApplyActivity;
import cn.obvalia.talk.ui.message.chat.ChatMessageList;
import cn.obvalia.talk.ui.message.chat.MessageListAdapter;
import cn.obvalia.talk.ui.utils.ShareSheet;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupShareHolder extends BaseMessageItem {
    private PictureView avatarView;
    private TextView nameView;
    private TextView descView;
    private TextView promptView;

    public GroupShareHolder(Context context, MessageListAdapter.ChatMode mode, View rootView,
                            ChatMessageList.ChatItem chatItem) {
        super(context, mode, rootView, chatItem);
    }

    /**
     * If the content is not valid JSON, the parse throws before any view is touched, and the
     * share container is hidden with its tap action cleared.
     */
    private void bindViews() {
        try {
            final GroupInfo info = new GroupInfo().updateFromJson(new JSONObject(message.getContent()));
            promptView.setText(context.getString(AppResources.StringRes.im_share_a_group_to_you));
            avatarView.setData(info.getAvatarImage());
            nameView.setVisibility(View.GONE);
            descView.setMaxLines(3);
            String name;
            // The inviter named in the text is the local user for sent messages and the peer's
            // remark name for received ones. The separate name line stays hidden, and the invite
            // text gets up to three lines instead.
            if (message.isSent()) {
                name = ServiceLocator.getHttpClient().getUserName();
            } else {
                name = message.getPeer().getRemarkName();
            }
            descView.setText(ShareSheet.buildGroupInviteMessage(name, info.getName()));
            shareContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GroupApplyActivity.start(context, info.getDialogId());
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            shareContainer.setOnClickListener(null);
            shareContainer.setVisibility(View.GONE);
        }
    }

    @Override
    protected void hideAvatarInCall() {
        super.hideAvatarInCall();
        avatarView = rootView.findViewById(AppResources.IdResources.pvGroupAvatar);
        descView = rootView.findViewById(AppResources.IdResources.tvGroupDesc);
        promptView = rootView.findViewById(AppResources.IdResources.tvSharePrompt);
        nameView = rootView.findViewById(AppResources.IdResources.tvName);
    }

    @Override
    protected void setupLongClick() {
        super.setupLongClick();
        shareContainer.setOnLongClickListener(this);
    }

    @Override
    protected void bindContent() {
        // Reset to visible first, so a card hidden by an earlier failed parse shows again when
        // this holder is bound to valid content.
        shareContainer.setVisibility(View.VISIBLE);
        bindViews();
    }
}
