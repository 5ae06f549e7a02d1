package cn.obvalia.talk.ui.widget.voice;

import android.content.Context;
import android.util.AttributeSet;

import cn.obvalia.talk.AppResources.LayoutResources;

/**
 * The voice bubble of a chat message: a VoicePlayView showing the play button and the length.
 */
public class VoiceMessageView extends VoicePlayView {

    public VoiceMessageView(Context context, AttributeSet attrs) {
        super(context, attrs, LayoutResources.view_voice_message);
    }
}
