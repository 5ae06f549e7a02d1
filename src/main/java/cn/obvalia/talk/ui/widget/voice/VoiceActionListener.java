/*
 * Callback that receives a playback command together with the URI-tagged source it applies to.
 */
package cn.obvalia.talk.ui.widget.voice;

public interface VoiceActionListener {
    void onVoiceAction(UriTagged uri, PlayAction action);
}
