// Stand-in for the Agora RTC SDK (io.agora.rtc), which is not served. A plain stand-in: the
// callbacks the app overrides, all empty, and the call statistics it reads.
package io.agora.rtc;

public abstract class IRtcEngineEventHandler {
    public static class RtcStats {
        public int totalDuration;
        public int txBytes;
        public int rxBytes;
    }

    public void onWarning(int warn) {
    }

    public void onError(int err) {
    }

    public void onAudioQuality(int uid, int quality, short delay, short lost) {
    }

    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
    }

    public void onFirstLocalVideoFrame(int width, int height, int elapsed) {
    }

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onLeaveChannel(RtcStats stats) {
    }

    public void onUserJoined(int uid, int elapsed) {
    }

    public void onUserOffline(int uid, int reason) {
    }

    public void onUserMuteVideo(int uid, boolean muted) {
    }

    public void onUserMuteAudio(int uid, boolean muted) {
    }

    public void onLastmileQuality(int quality) {
    }

    public void onAudioMixingFinished() {
    }

    public void onRtcStats(RtcStats stats) {
    }
}
