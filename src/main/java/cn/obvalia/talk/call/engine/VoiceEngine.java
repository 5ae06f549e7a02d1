/*
 * Declares the operations callers use to drive a real-time call engine. These cover joining and
 * leaving channels, local and remote audio and video setup and muting, audio focus, the
 * speakerphone, background audio mixing and render view creation. Listener registration lets
 * callers receive engine events.
 */
package cn.obvalia.talk.call.engine;

import android.view.SurfaceView;

public interface VoiceEngine {
    EngineInfo getInfo();

    void setAppId(String appId);

    void addListener(VoiceEngineListener listener);

    void removeListener(VoiceEngineListener listener);

    int switchCamera2();

    boolean requestAudioFocus2();

    void setProfile(int profile);

    void joinChannel2(long userId, long roomId, String key);

    void leaveChannel2(long roomId);

    void setupLocalVideo(SurfaceView screen);

    void setLocalVideoEnabled(boolean enabled);

    void setLocalAudioEnabled(boolean enabled);

    void setupRemoteVideo(SurfaceView screen, long peerId);

    void setRemoteVideoMuted(long peerId, boolean enabled);

    void setRemoteAudioMuted(long peerId, boolean enabled);

    void setSpeakerphone(boolean speakerPhone);

    int playAudioMixing(String bgm);

    int pauseMixing();

    int resumeMixing();

    int stopMixing();

    SurfaceView createRenderView();
}
