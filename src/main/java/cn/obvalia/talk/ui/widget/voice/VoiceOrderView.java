package cn.obvalia.talk.ui.widget.voice;

import android.content.Context;
import android.util.AttributeSet;

import cn.obvalia.talk.AppResources.LayoutResources;

/**
 * The lesson recording player of an order row: a VoicePlayView with a seek bar and the position.
 */
public class VoiceOrderView extends VoicePlayView {

    public VoiceOrderView(Context context, AttributeSet attrs) {
        super(context, attrs, LayoutResources.view_voice_order);
    }
}
