/*
 * Receives Agora SDK callbacks for one AgoraVoiceEngine, logs them, and forwards some of them to
 * that engine's dispatcher, which posts them to listeners. Join success and rejoin success both
 * become onJoinRoom, and finished audio mixing becomes onLeaveRoom. Errors pass on with a null
 * message. Offline users, local frames, audio quality and call end are only logged; mute changes
 * and statistics are ignored.
 */
package cn.obvalia.talk.call.engine.agora;

import cn.cydevex.util.Logger;

import io.agora.rtc.IRtcEngineEventHandler;

public class AgoraEventHandler extends IRtcEngineEventHandler {

    private AgoraVoiceEngine engine;

    public AgoraEventHandler(AgoraVoiceEngine engine) {
        this.engine = engine;
    }

    @Override
    public void onWarning(int warn) {
        Logger.warn("Agora Voice SDK report warn: " + warn);
        // Only warning code 106 reaches listeners, reported through onError with the same code.
        if (106 == warn) {
            engine.getDispatcher().onError(warn, null);
        }
    }

    @Override
    public void onAudioQuality(final int uid, final int quality, final short delay, final short lost) {
        Logger.debug("onAudioQuality uid=" + (uid & 0xFFFFFFFFL) + ", delay=" + delay + ", lost=" + lost);
    }

    @Override
    public void onError(final int err) {
        Logger.error("Agora Voice SDK report error: " + err);
        engine.getDispatcher().onError(err, null);
    }

    @Override
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
        // Only the uid is passed on; the width, height and elapsed time are dropped.
        engine.getDispatcher().onRemoteVideoDecoded(uid);
        Logger.info("收到远程视频，解析完成并显示到屏幕");
    }

    @Override
    public void onFirstLocalVideoFrame(int width, int height, int elapsed) {
        Logger.info("收到本地视频，解析完成并显示到屏幕");
    }

    @Override
    public void onJoinChannelSuccess(final String channel, final int uid, final int elapsed) {
        // The mask shows the uid as unsigned, as in the other log lines here.
        Logger.info("Channel joined: sid " + channel +" uid " + (uid & 0xFFFFFFFFL) + " elapsed " + elapsed + " ms");
        engine.getDispatcher().onJoinRoom();
    }

    @Override
    public void onLeaveChannel(final IRtcEngineEventHandler.RtcStats stats) {
        Logger.info("end of call: duration " + stats.totalDuration + " secs, txBytes " + stats.txBytes + " , rxBytes: " + stats.rxBytes);
    }

    @Override
    public void onUserOffline(final int uid, final int reason) {
        Logger.info("user " + (uid & 0xFFFFFFFFL) + " is offline");
    }

    @Override
    public void onUserMuteVideo(final int uid, final boolean muted) {}

    @Override
    public void onUserJoined(final int uid, final int elapsed) {
        Logger.info("onUserJoined, uid: " + (uid & 0xFFFFFFFFL) + ", elapsed: " + elapsed);
        engine.getDispatcher().onUserJoined(uid);
    }

    @Override
    public void onUserMuteAudio(final int uid, final boolean muted) {}

    @Override
    public void onLastmileQuality(int quality) {
        engine.getDispatcher().onLastmileQuality(quality);
    }

    @Override
    public void onAudioMixingFinished() {
        // Listeners receive the end of audio mixing as onLeaveRoom.
        engine.getDispatcher().onLeaveRoom();
    }

    @Override
    public void onRejoinChannelSuccess(final String channel, final int uid, final int elapsed) {
        Logger.info("Channel rejoined: sid " + channel +" uid " + (uid & 0xFFFFFFFFL) + " elapsed " + elapsed + " ms");
        // A rejoin is reported exactly like a first join.
        engine.getDispatcher().onJoinRoom();
    }

    @Override
    public void onRtcStats(RtcStats stats) {}
}
