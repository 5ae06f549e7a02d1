/*
 * Shows a voice message as a player for the recording described by the message's JSON content,
 * with an unread marker until it is first played. hideAvatarInCall finds the marker and player
 * after the base step. bindContent shows the voice container and fills those views, so the lookup
 * has to come first.
 */
package cn.obvalia.talk.ui.message.chat.bubble;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.ui.message.chat.ChatMessageList;
import cn.obvalia.talk.ui.message.chat.MessageListAdapter;
import cn.obvalia.talk.ui.utils.media.MediaInfo;
import cn.obvalia.talk.ui.widget.voice.PlayAction;
import cn.obvalia.talk.ui.widget.voice.UriTagged;
import cn.obvalia.talk.ui.widget.voice.VoiceActionListener;
import cn.obvalia.talk.ui.widget.voice.VoiceMessageView;

public class VoiceMessageHolder extends BaseMessageItem{

    /**
     * Visible until the voice has been played.
     */
    private ImageView unreadIcon;
    private VoiceMessageView voiceView;

    public VoiceMessageHolder(Context context, MessageListAdapter.ChatMode mode, View rootView,
                              ChatMessageList.ChatItem chatItem) {
        super(context, mode, rootView, chatItem);
    }

    private void bindViews() {
        if (message.isReadVoice()) {
            unreadIcon.setVisibility(View.GONE);
        } else {
            unreadIcon.setVisibility(View.VISIBLE);
        }
        MediaInfo info = new MediaInfo().fromJson(message.getContent());
        voiceView.setVoice(info.getUrl(), info.getDuration());
        // Only a start action matters. It marks the message read and persists that, so the marker
        // stays off after later binds, then hides the marker at once; other actions are ignored.
        // Each bind sets a new listener on the player.
        voiceView.setOnVoicePlayerActionListener(new VoiceActionListener() {
            @Override
            public void onVoiceAction(UriTagged voice, PlayAction action) {
                if (action == PlayAction.kStart) {
                    message.setReadVoice();
                    message.persist();
                    unreadIcon.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void hideAvatarInCall() {
        super.hideAvatarInCall();
        unreadIcon = rootView.findViewById(AppResources.IdResources.imvVoiceRead);
        voiceView = rootView.findViewById(AppResources.IdResources.voiceMessageView);
    }

    @Override
    protected void setupLongClick() {
        super.setupLongClick();
        voiceView.setOnLongClickListener(this);
    }


    @Override
    protected void bindContent() {
        voiceContainer.setVisibility(View.VISIBLE);
        bindViews();
    }
}
