package cn.obvalia.talk.ui.widget.voice;

import android.content.Context;
import android.util.AttributeSet;

import cn.obvalia.talk.AppResources.LayoutResources;

/**
 * The compact player bar shown under a list row while its voice plays.
 */
public class VoicePlayViewSmallController extends VoicePlayViewController {

    public VoicePlayViewSmallController(Context context, AttributeSet attrs) {
        super(context, attrs, LayoutResources.view_voice_play_controller_small);
    }
}
