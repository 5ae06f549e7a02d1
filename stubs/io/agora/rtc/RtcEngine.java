// Stand-in for the Agora RTC SDK (io.agora.rtc), which is not served. A plain stand-in: there is
// no audio or video device here. Joining a channel answers at once through the handler as joined,
// leaving answers as left with empty statistics, and every other call is accepted (returns 0) and
// does nothing.
package io.agora.rtc;

import android.content.Context;
import android.view.SurfaceView;

import io.agora.rtc.video.VideoCanvas;

public class RtcEngine {
    private final IRtcEngineEventHandler handler;
    private String channel;

    private RtcEngine(IRtcEngineEventHandler handler) {
        this.handler = handler;
    }

    public static String getSdkVersion() {
        return "standin";
    }

    public static RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
        return new RtcEngine(handler);
    }

    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    /**
     * This calls onJoinChannelSuccess at once, on the caller's thread, with elapsed 0 and the uid
     * as passed, and it ignores key and optionalInfo; Agora reports the join later, after reaching
     * its servers, and picks a uid when 0 is given.
     */
    public int joinChannel(String key, String channelName, String optionalInfo, int uid) {
        channel = channelName;
        if (handler != null) {
            handler.onJoinChannelSuccess(channelName, uid, 0);
        }
        return 0;
    }

    /**
     * This answers with a fresh RtcStats whose fields are all zero, and only after a join; Agora
     * reports the call's real statistics.
     */
    public int leaveChannel() {
        if (channel != null) {
            channel = null;
            if (handler != null) {
                handler.onLeaveChannel(new IRtcEngineEventHandler.RtcStats());
            }
        }
        return 0;
    }

    public int monitorHeadsetEvent(boolean monitor) {
        return 0;
    }

    public int monitorConnectionEvent(boolean monitor) {
        return 0;
    }

    public int monitorBluetoothHeadsetEvent(boolean monitor) {
        return 0;
    }

    public int setPreferHeadset(boolean enabled) {
        return 0;
    }

    public int enableHighPerfWifiMode(boolean enabled) {
        return 0;
    }

    public int setLogFile(String path) {
        return 0;
    }

    public int setLogFilter(int filter) {
        return 0;
    }

    public int enableVideo() {
        return 0;
    }

    public int setVideoProfile(int profile, boolean swapWidthAndHeight) {
        return 0;
    }

    public int setupLocalVideo(VideoCanvas canvas) {
        return 0;
    }

    public int setupRemoteVideo(VideoCanvas canvas) {
        return 0;
    }

    public int setLocalRenderMode(int mode) {
        return 0;
    }

    public int setRemoteRenderMode(int uid, int mode) {
        return 0;
    }

    public int setDefaultAudioRoutetoSpeakerphone(boolean speakerphone) {
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        return 0;
    }

    public int muteLocalVideoStream(boolean muted) {
        return 0;
    }

    public int muteRemoteAudioStream(int uid, boolean muted) {
        return 0;
    }

    public int muteRemoteVideoStream(int uid, boolean muted) {
        return 0;
    }

    public int switchCamera() {
        return 0;
    }

    public int startAudioMixing(String filePath, boolean loopback, boolean replace, int cycle) {
        return 0;
    }

    public int pauseAudioMixing() {
        return 0;
    }

    public int resumeAudioMixing() {
        return 0;
    }

    public int stopAudioMixing() {
        return 0;
    }
}
