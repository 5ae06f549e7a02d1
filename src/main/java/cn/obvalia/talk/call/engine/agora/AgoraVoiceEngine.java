/*
 * Implements VoiceEngine on the Agora RTC SDK. The RtcEngine is created on first use with the
 * stored app id, and an AgoraEventHandler forwards its events to this engine's dispatcher. Join
 * and leave run as Runnables on a lazily started worker thread. The worker records the task type
 * and start time, so checkBlocked throws an AssertionError once a task has run longer than 10
 * seconds. Audio focus is requested before joining and abandoned on leave, and two video flags
 * decide when video is turned on.
 */
package cn.obvalia.talk.call.engine.agora;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceView;

import cn.cydevex.util.Logger;
import cn.cydevex.util.WorkerThread;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.call.engine.EngineInfo;
import cn.obvalia.talk.call.engine.VoiceEngine;
import cn.obvalia.talk.call.engine.VoiceEngineDispatcher;
import cn.obvalia.talk.call.engine.VoiceEngineListener;

import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;

import java.io.File;

public class AgoraVoiceEngine implements VoiceEngine {
    /**
     * Video support is declared true, and the version is read from the SDK.
     */
    private final EngineInfo engineInfo = new EngineInfo("agora", RtcEngine.getSdkVersion(), true);
    private RtcEngine rtcEngine;
    private Context context;
    /**
     * Set by joinChannel2 once audio focus is granted and cleared by leaveChannel2, so a leave
     * without a preceding join does nothing.
     */
    private boolean joining;
    private String appId;

    /**
     * Volatile because the worker thread writes these while other threads read them in
     * checkBlocked. A start time of 0 means no task is running.
     */
    private volatile int runningType;// 1: joining, 2: leaving
    private volatile long runningStartTime;
    private WorkerThread workThread;

    /**
     * Together with localVideoEnabled, decides in enableVideoIfNeeded whether video must be on.
     */
    private boolean remoteVideoEnabled;
    private boolean localVideoEnabled;

    /**
     * A permanent focus loss releases focus, regained focus routes audio to the speakerphone, and
     * a duckable transient loss requests focus again.
     */
    AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            Logger.info("focusChange = " + focusChange);
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                abandonAudioFocus2();
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                getRtcEngine().setDefaultAudioRoutetoSpeakerphone(true);
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                requestAudioFocus2();
            }
        }
    };

    /**
     * Built in a field initializer, so its Handler binds to the thread that constructs this
     * engine.
     */
    private VoiceEngineDispatcher dispatcher = new VoiceEngineDispatcher();

    /**
     * The worker thread is created and started on the first call. On later calls, in the servicer
     * app only, checkBlocked runs first, so posting a task throws if the previous task has been
     * running for over 10 seconds.
     */
    private WorkerThread getWorkThread() {
        if (workThread == null) {
            workThread = new WorkerThread() {
                @Override
                protected void onMessage(Message msg) {
                    // msg.what becomes runningType (1 join, 2 leave) and the start time is set
                    // before the task runs. It is reset to 0 afterwards, so only a task still in
                    // flight counts.
                    if (msg.obj instanceof Runnable) {
                        runningType = msg.what;
                        runningStartTime = System.currentTimeMillis();

                        ((Runnable) msg.obj).run();

                        runningStartTime = 0;
                    }
                }
            };
            workThread.start();
        } else if (BaseApplication.isServicerApp()) {
            // 商家端 检测WorkerThread 是否工作正常
            checkBlocked();
        }
        return workThread;
    }

    private void checkBlocked() {
        Logger.info("mRunningRunnableStartTime: " + this.runningStartTime);
        // A task that started 12000 ms ago passes the 10000 ms limit and throws; a finished task
        // reads 0 and never does.
        if (this.runningStartTime > 0 && this.runningStartTime + 10 * 1000 < System.currentTimeMillis()) {
            throw new AssertionError("agora blocked, type: " + this.runningType +
                    ", time: " + (System.currentTimeMillis() - this.runningStartTime));
        }
    }

    public AgoraVoiceEngine(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so that concurrent first calls from the worker and caller threads create a
     * single engine. appId is read here, so setAppId must come before the first use.
     */
    private synchronized RtcEngine getRtcEngine() {
        if (rtcEngine == null) {
            AgoraEventHandler handler = new AgoraEventHandler(this);
            rtcEngine = RtcEngine.create(BaseApplication.getInstance(), appId, handler);
            rtcEngine.monitorHeadsetEvent(true);
            rtcEngine.monitorConnectionEvent(true);
            rtcEngine.setPreferHeadset(true);
            rtcEngine.monitorBluetoothHeadsetEvent(true);
            rtcEngine.enableHighPerfWifiMode(true);

            // debug
            File logFile = new File(BaseApplication.getInstance().getFilesDir(), "agora-sdk.log");
            // The old log is deleted, so each engine creation starts a new log file.
            logFile.delete();
            rtcEngine.setLogFile(logFile.getAbsolutePath());
            rtcEngine.setLogFilter(15);
        }
        return rtcEngine;
    }

    /**
     * Only ever turns video on; clearing both flags leads to no disable call.
     */
    private void enableVideoIfNeeded() {
        RtcEngine rtcEngine = getRtcEngine();
        if (this.localVideoEnabled || this.remoteVideoEnabled) {
            rtcEngine.enableVideo();
        }
    }

    @Override
    public EngineInfo getInfo() {
        return this.engineInfo;
    }

    @Override
    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Profiles 2 and 3 map to their own ids, and any other value uses the default id. This method
     * reads the rtcEngine field rather than calling getRtcEngine, so the engine must already
     * exist.
     */
    @Override
    public void setProfile(int profile) {
        int agoraProfile;

        // maps the profile level to an Agora video profile id
        switch (profile) {
            case 2:
                agoraProfile = 20;
                break;

            case 3:
                agoraProfile = 12;
                break;

            default:
                agoraProfile = 36;
                break;
        }

        rtcEngine.setVideoProfile(agoraProfile, false);
    }

    @Override
    public void leaveChannel2(final long roomId) {
        // Acts only while joining is true and clears it first, so a second call does nothing.
        // Focus is released at once and the SDK leave runs on the worker thread as type 2. Twenty
        // seconds later, a Handler on the calling thread checks for a blocked worker.
        if (joining) {
            joining = false;

            abandonAudioFocus2();

            Message message = Message.obtain();
            message.what = 2;
            message.obj = new Runnable() {
                @Override
                public void run() {
                    long startTime = System.currentTimeMillis();
                    Logger.info("before leaveChannel");
                    getRtcEngine().leaveChannel();
                    Logger.info("leaveChannel cost: " + (System.currentTimeMillis() - startTime));
                }
            };
            getWorkThread().postMessage(message);

            // new Handler() uses the caller's looper, so leaveChannel2 must be called from a
            // thread that has one.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkBlocked();
                }
            }, 1000 * 20);
        }
    }

    @Override
    public void joinChannel2(final long uid, final long roomId, final String roomKey) {
        // Without granted focus the join is abandoned, and listeners get error -1 instead.
        if(!requestAudioFocus2()){
            dispatcher.onError(-1, "request audio focus failed");
            return;
        }

        joining = true;

        Message message = Message.obtain();
        message.what = 1;
        message.obj = new Runnable() {
            @Override
            public void run() {
                Logger.debug("roomId: " + roomId + ", uid: " + uid);
                long startTime = System.currentTimeMillis();
                // The room id becomes the channel name as a decimal string. The uid is narrowed to
                // int, which keeps its low 32 bits, and the info argument is empty.
                getRtcEngine().joinChannel(roomKey, Long.toString(roomId), "", (int) uid);
                Logger.info("joinChannel cost: " + (System.currentTimeMillis() - startTime));
            }
        };

        getWorkThread().postMessage(message);
    }

    @Override
    public void setRemoteVideoMuted(long peerId, boolean enabled) {
        // Passing true unmutes the stream after making sure video is on. Passing false mutes the
        // stream first and then rechecks, so video stays on while local video is still enabled.
        this.remoteVideoEnabled = enabled;
        if (enabled) {
            enableVideoIfNeeded();
            getRtcEngine().muteRemoteVideoStream((int) peerId, false);

        } else {
            getRtcEngine().muteRemoteVideoStream((int) peerId, true);
            enableVideoIfNeeded();
        }
    }

    @Override
    public void setupLocalVideo(SurfaceView localScreen) {
        RtcEngine rtcEngine = getRtcEngine();
        rtcEngine.setupLocalVideo(new VideoCanvas(localScreen));
        rtcEngine.setLocalRenderMode(1);
    }

    @Override
    public void setupRemoteVideo(SurfaceView remoteScreen, long peerId) {
        RtcEngine rtcEngine = getRtcEngine();
        rtcEngine.setupRemoteVideo(new VideoCanvas(remoteScreen, 1, (int) peerId));
        rtcEngine.setRemoteRenderMode((int) peerId, 1);
    }

    @Override
    public void addListener(VoiceEngineListener listener) {
        dispatcher.addListener(listener);
    }

    @Override
    public void setSpeakerphone(boolean speakerPhone) {
        getRtcEngine().setDefaultAudioRoutetoSpeakerphone(speakerPhone);
    }

    @Override
    public int playAudioMixing(String bgm) {
        // Like the pause, resume and stop calls below, this uses the rtcEngine field directly, so
        // an earlier call must already have created the engine.
        return rtcEngine.startAudioMixing(bgm, false, false, 1);
    }

    @Override
    public SurfaceView createRenderView() {
        return RtcEngine.CreateRendererView(BaseApplication.getInstance());
    }

    @Override
    public void setRemoteAudioMuted(long peerId, boolean enabled) {
        // Passing true unmutes the peer's audio and false mutes it, so the name reads opposite to
        // the effect.
        getRtcEngine().muteRemoteAudioStream((int) peerId, !enabled);
    }

    @Override
    public void removeListener(VoiceEngineListener listener) {
        dispatcher.removeListener(listener);
    }

    @Override
    public void setLocalVideoEnabled(boolean enabled) {
        Logger.info("setLocalVideoStatus: " + enabled);
        this.localVideoEnabled = enabled;
        if (enabled) {
            enableVideoIfNeeded();
            getRtcEngine().muteLocalVideoStream(false);

        } else {
            getRtcEngine().muteLocalVideoStream(true);
            enableVideoIfNeeded();
        }
    }

    @Override
    public void setLocalAudioEnabled(boolean enabled) {
        // true unmutes the local microphone stream and false mutes it.
        getRtcEngine().muteLocalAudioStream(!enabled);
    }

    @Override
    public boolean requestAudioFocus2() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        int focus = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN);

        Logger.info("requestAudioFocus.result = " + focus);

        // True only when the request is granted; a failed request or any other result gives false.
        return (focus != AudioManager.AUDIOFOCUS_REQUEST_FAILED) && (focus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    }

    @Override
    public int switchCamera2() {
        return getRtcEngine().switchCamera();
    }

    @Override
    public int resumeMixing() {
        return rtcEngine.resumeAudioMixing();
    }

    @Override
    public int pauseMixing() {
        return rtcEngine.pauseAudioMixing();
    }

    @Override
    public int stopMixing() {
        return rtcEngine.stopAudioMixing();
    }

    public VoiceEngineListener getDispatcher() {
        return dispatcher;
    }

    /**
     * Releases the focus held through focusListener, the same listener that requestAudioFocus2
     * registered.
     */
    void abandonAudioFocus2() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(focusListener);
    }
}
