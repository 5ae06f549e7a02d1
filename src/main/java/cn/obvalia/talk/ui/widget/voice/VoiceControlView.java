package cn.obvalia.talk.ui.widget.voice;

import android.content.Context;
import android.util.AttributeSet;

import cn.obvalia.talk.AppResources.LayoutResources;

/**
 * The audio player of a podcast or program page: a VoicePlayView with a seek bar, the position and
 * the play count.
 */
public class VoiceControlView extends VoicePlayView {

    public VoiceControlView(Context context, AttributeSet attrs) {
        super(context, attrs, LayoutResources.view_voice_control);
    }

    public void setData(String audioUrl, int durationSecs) {
        setVoice(audioUrl, durationSecs);
    }

    public void setPlayCount(int count) {
        setPlayTimes(count);
    }
}
