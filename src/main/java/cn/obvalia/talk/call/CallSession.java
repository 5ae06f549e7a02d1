/*
 * Defines what a live call session offers: its media surfaces and video size, lifecycle calls,
 * state and peer queries, speaker and camera switches, and listener registration. Listeners are
 * told about errors, session updates, network quality changes and recovery. RtcCallManager
 * registers itself as one and ends the call on onError. NetworkQuality pairs integer grades with
 * named levels and turns raw values back into a level.
 */
package cn.obvalia.talk.call;

import android.view.SurfaceView;

import cn.obvalia.talk.course.ClassOrder;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.chat.TeacherInfo;
import cn.obvalia.talk.model.topic.Topic;

public interface CallSession {
    enum AudioError {
        kAudioRecordPermissionDenied,
    }

    enum NetworkQuality {
        kUnknown(0),
        kQualityExcellent(1),
        kQualityGood(2),
        kQualityPoor(3),
        kQualityBad(4),
        kQualityVeryBad(5),
        kQualityDown(6);

        /**
         * Scans the seven constants in order. Any value outside 0 to 6, such as 7 or -1, yields
         * kUnknown instead of throwing.
         */
        public static NetworkQuality fromValue(int value) {
            for (NetworkQuality networkQuality : NetworkQuality.values()) {
                if (networkQuality.value == value) {
                    return networkQuality;
                }
            }
            return kUnknown;
        }

        private int value;

        NetworkQuality(int value) {
            this.value = value;
        }
    }

    PlayController getStats();

    SurfaceView getRemoteSurface();

    SurfaceView getLocalSurface();

    void stop();

    void start();

    int getVideoWidth();

    int getVideoHeight();

    void release();

    void removeListener(Listener listener);

    ClassOrder getDeviceInfo();

    Topic getNetworkInfo();

    CallState getCallState();

    boolean isVideoCall();

    boolean isAudioOnly();

    boolean isConnected();

    boolean isRinging();

    GroupMember getPeerInfo();

    int getErrorCount();

    void setSpeakerOn(boolean on);

    void setCameraOn(boolean on);

    void addListener(Listener listener);

    TeacherInfo getRoomConfig();

    int getElapsedSeconds();

    long getRoomId();

    long getSessionId();

    int getSignalLevel();

    /**
     * RtcCallManager passes errCode, errMsg and errCate unchanged into a CloseInfo's code, msg and
     * category when it closes the session.
     */
    public interface Listener {
        void onError(int errCode, String errMsg, int errCate);
        void onSessionUpdate();
        void onQualityChanged(NetworkQuality networkQuality);
        void onRecovered();
    }
}
