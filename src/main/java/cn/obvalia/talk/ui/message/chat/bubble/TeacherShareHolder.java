/*
 * Shows a chat message whose content is a teacher's JSON as a share card with avatar, name and
 * sign text, and opens that teacher's profile on tap. hideAvatarInCall runs the base step and then
 * finds the card's views. bindContent needs those views, so the lookup has to run first.
 * bindContent shows the card and then fills it from the parsed teacher.
 */
package cn.obvalia.talk.ui.message.chat.bubble;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.cydevex.ui.widget.PictureView;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.chat.TeacherInfo;
import cn.obvalia.talk.ui.message.chat.ChatMessageList;
import cn.obvalia.talk.ui.message.chat.MessageListAdapter;
import cn.obvalia.talk.ui.utils.ProfileLauncher;

import org.json.JSONException;
import org.json.JSONObject;

public class TeacherShareHolder extends BaseMessageItem {
    private PictureView avatarView;
    private TextView nameView;
    private TextView descView;
    private TextView promptView;

    public TeacherShareHolder(Context context, MessageListAdapter.ChatMode mode, View rootView,
                              ChatMessageList.ChatItem chatItem) {
        super(context, mode, rootView, chatItem);
    }

    private void bindViews() {
        try {
            // A parse failure hides the card and clears its tap action.
            final TeacherInfo teacher = new TeacherInfo();
            teacher.parse(new JSONObject(message.getContent()));
            promptView.setText(context.getString(AppResources.StringRes.im_share_a_teacher_to_you));
            avatarView.setData(teacher.getAvatarImage());
            nameView.setText(teacher.getName());
            // The text from getSignOrDefault sits below the name and is capped at two lines, one
            // fewer than the group card allows.
            descView.setMaxLines(2);
            descView.setText(teacher.getSignOrDefault());
            shareContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProfileLauncher.launchProfile(context, teacher);
                }
            });
        } catch (JSONException e) {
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
        // Both the whole row and the card route long presses to this holder, so a press outside
        // the card reaches the same handler as one on it.
        rootView.setOnLongClickListener(this);
        shareContainer.setOnLongClickListener(this);
    }

    @Override
    protected void bindContent() {
        // Made visible again before binding, undoing a hide left by an earlier failed parse.
        shareContainer.setVisibility(View.VISIBLE);
        bindViews();
    }
}
