/*
 * Callbacks for call engine events: joining and leaving the room, peer joins, errors, first remote
 * video decode and last-mile quality.
 */
package cn.obvalia.talk.call.engine;

public interface VoiceEngineListener {
    void onJoinRoom();

    void onLeaveRoom();

    void onUserJoined(int uid);

    void onError(int err, String msg);

    void onRemoteVideoDecoded(int uid);

    void onLastmileQuality(int quality);
}
