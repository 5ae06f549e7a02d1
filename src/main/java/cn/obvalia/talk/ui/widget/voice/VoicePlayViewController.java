package cn.obvalia.talk.ui.widget.voice;

import android.content.Context;
import android.util.AttributeSet;

import cn.obvalia.talk.AppResources.LayoutResources;

/**
 * A player bar for the voice a list is playing: play/pause, seek bar, position and length of the
 * uri given to setData, which it takes from the player.
 */
public class VoicePlayViewController extends VoicePlayView {

    public VoicePlayViewController(Context context, AttributeSet attrs) {
        this(context, attrs, LayoutResources.view_voice_play_controller);
    }

    protected VoicePlayViewController(Context context, AttributeSet attrs, int layoutResId) {
        super(context, attrs, layoutResId);
    }

    /**
     * The length is the player's when it holds this uri, 0 until it is known.
     */
    public void setData(String uri) {
        setVoice(uri, player.getUri().equals(uri) ? player.getDuration() : 0);
    }
}
