/*
 * Drives one RTC voice or video call with a single peer, from dialing or ringing through
 * connection to hang-up. An outgoing call is built with the second constructor, then startCall,
 * whose server response supplies the room and engine. An incoming call gets both in the first
 * constructor, then onCallReceived, then setSpeakerOn to answer. Server push messages enter
 * through handleServerMessage and engine callbacks through the VoiceEngineListener methods. Both
 * move the shared status field through setStatus, which notifies listeners, arms the state timeout
 * or the 30-second tick on the one Handler, and starts answer polling. hangUp closes the state,
 * detaches the engine and may upload the engine log.
 */
package cn.obvalia.talk.call;

import android.os.Handler;
import android.view.SurfaceView;

import cn.cydevex.EnumHolder;
import cn.cydevex.net.HttpTask;
import cn.cydevex.net.NetClient;
import cn.cydevex.net.NetworkUtils;
import cn.cydevex.util.Logger;
import cn.cydevex.util.StringUtils;
import cn.obvalia.talk.call.engine.EngineInfo;
import cn.obvalia.talk.call.engine.EngineManager;
import cn.obvalia.talk.call.engine.VoiceEngine;
import cn.obvalia.talk.call.engine.VoiceEngineListener;
import cn.obvalia.talk.chat.TeacherInfo;
import cn.obvalia.talk.course.ClassOrder;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.device.ApiClient;
import cn.obvalia.talk.model.topic.Topic;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.ui.utils.EventReporter;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

import de.greenrobot.event.EventBus;

/**
 * RTC 通话 Session，封装了通话过程中的数据以及状态变更的处理
 */
public class CallSession2 implements VoiceEngineListener, CallSession {

    /**
     * Engine matched to this call's sdk info. It stays null until createEngine finds a match and
     * is set back to null by hangUp, so joinRoom, switchToSpeaker and the video setters check it
     * first.
     */
    private VoiceEngine rtcEngine;
    private CallState status = CallState.kClosed;
    /**
     * Every delayed step (heartbeat, state timeouts, answer polling, log upload) is posted here,
     * so each one runs on the looper of the thread that created the session.
     */
    private final Handler handler = new Handler();
    /**
     * A copy-on-write set lets a listener add or remove itself from inside a notify loop without
     * breaking the iteration; adding the same listener twice keeps one entry.
     */
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    private boolean videoCall;
    /**
     * Set when the object is built and read only by getRoomId.
     */
    private long createTime = System.currentTimeMillis();
    /**
     * Stamped on the first entry into kConnected and never reset. disconnectTime is stamped on
     * kClosed. Together they bound getElapsedSeconds.
     */
    private long connectTime;
    private long disconnectTime;
    /**
     * The sn value sent with each room tick: 0 for the first tick, incremented after each send.
     */
    private int tickSequence;
    /**
     * Time local video was last switched on, or 0 while it is off. videoDuration adds up the whole
     * seconds of each on-interval.
     */
    private long videoStartTime;
    private int videoDuration;
    private CallRoom room;
    /**
     * Last engine error that onError did not filter out; 0 means none. reportCallFailure and
     * maybeUploadSdkLog read it together with errorMessage.
     */
    private int errorCode;
    private String errorMessage;
    /**
     * meConnected is set by onJoinRoom. peerConnected is set by server command 1005 or by
     * onUserJoined for the peer's id. checkConnected needs both.
     */
    private boolean meConnected;
    private boolean peerConnected;
    private boolean remoteVideoEnabled;
    private SurfaceView localView;
    private SurfaceView remoteView;
    private int reconnectCount;
    private boolean callStarted;
    private GroupMember peerUser;
    /**
     * Set when the peer's first video frame is decoded; getRemoteSurface returns nothing until
     * then.
     */
    private boolean peerVideoReady;
    private boolean wifi;

    private boolean peerVideo;
    private boolean videoAnswer;

    private PlayController whiteboard;

    private ClassOrder courseInfo;
    private Topic courseUnit;
    private TeacherInfo calleeInfo;
    /**
     * Overwritten by both constructors. Type 3 carries a ClassOrder payload and type 6 a Topic
     * payload, both in the notification and in startCall.
     */
    private int callType = 1;
    /**
     * Plain counter: release adds one and getSignalLevel returns it.
     */
    private int retryCount;
    /**
     * Read only by getErrorCount, which subtracts elapsed whole minutes from it.
     */
    private int balanceMinutes;

    /**
     * At most one copy is ever pending, because setStatus and sendRoomTick remove it before
     * posting. setStatus posts it exactly getTimeoutMillis after markEntered, so when it runs
     * isTimedOut normally holds and reportCallFailure fires. Otherwise it waits one more full
     * timeout.
     */
    private Runnable heartbeatTask = new Runnable() {
        @Override
        public void run() {
            // 连接状态每30秒发送一次 tick
            if (CallState.kConnected == status) {
                // sendRoomTick posts this task again 30 s later, so ticks repeat for as long as
                // the status stays kConnected.
                sendRoomTick();
            } else if (status.getTimeoutMillis() > 0) {
                // 检查状态超时情况
                if (status.isTimedOut()) {
                    // 在将要超时的状态做异常上报
                    reportCallFailure();
                } else {
                    // 等待状态超时
                    handler.postDelayed(heartbeatTask, status.getTimeoutMillis());
                }
            }
        }
    };

    /**
     * Incoming-call constructor: reads call type, payload and video flags from the notification
     * and creates the engine at once, so the session can join as soon as the call is answered.
     */
    public CallSession2(GroupMember caller, CallRoom room, EngineInfo engineInfo,
                        JSONObject notification) {
        callType = notification.optInt("calltype");
        peerUser = caller;
        this.room = room;
        retryCount = 0;

        this.whiteboard = new PlayController();
        if (callType == 3) {
            courseInfo = new ClassOrder().fromJson(notification.optJSONObject("payload"));
        } else if (callType == 6) {
            courseUnit = new Topic().parseFromJson(notification.optJSONObject("payload"));
        }
        peerVideo = notification.optBoolean("peer_video");
        wifi = notification.optBoolean("wifi");
        videoAnswer = notification.optBoolean("video_answer", false);
        // Runs before createEngine, while rtcEngine is still null, so it only stores the flag;
        // createEngine then applies the stored flag to the engine.
        setRemoteVideoEnabled(notification.optBoolean("openvideo"));
        // room.key becomes the engine's app id. The null result is not checked here; without a
        // matching engine, rtcEngine stays null and joinRoom later reports CLOSE_DEFAULT.
        createEngine(engineInfo, this.room.key);
    }

    /**
     * Outgoing-call constructor: stores the callee and course data but builds no room or engine.
     * startCall must run before anything that reads room or rtcEngine.
     */
    public CallSession2(TeacherInfo callee, ClassOrder order, Topic unit, int callType, int balance) {
        calleeInfo = callee;
        peerUser = callee;
        courseInfo = order;
        courseUnit = unit;
        this.callType = callType;
        retryCount = 0;
        balanceMinutes = balance;
        this.whiteboard = new PlayController();
    }

    private void notifyStateChanged() {
        for (Listener listener : listeners) {
            listener.onSessionUpdate();
        }
    }

    /**
     * Calls onRecovered on each listener. It is used whenever the local or remote video picture
     * may have changed.
     */
    private void notifyRemoteUpdate() {
        for (Listener listener : listeners) {
            listener.onRecovered();
        }
    }

    /**
     * Server command 1005: the peer reports it is in. The call is connected only once this side's
     * own join has also happened.
     */
    private void onPeerOpened() {
        Logger.info("mStatus: " + status);
        peerConnected = true;
        checkConnected();
    }

    private void onPeerOpenVideo() {
        Logger.info("handleMessagePeerOpenVideo, mIsRemoteVideoEnabled");
        setRemoteVideoEnabled(true);
        notifyRemoteUpdate();
    }

    private void onPeerCloseVideo() {
        Logger.info("handleMessagePeerCloseVideo");
        setRemoteVideoEnabled(false);
        notifyRemoteUpdate();
    }

    /**
     * Needs an engine. It sets profile 1, then joins channel roomId with this user's id and the
     * room key; success comes back through onJoinRoom.
     */
    private void joinRoom() {
        Logger.info("room id: " + room.roomId);
        if (rtcEngine == null) {
            Logger.error("mRTCEngine is null when join room");
            notifyError(CloseInfo.CLOSE_DEFAULT, "mRTCEngine is null when join room",
                    CloseInfo.CATE_CLIENT);
        } else {
            rtcEngine.setProfile(1);
            rtcEngine.joinChannel2(ServiceLocator.getHttpClient().getUserId(), room.roomId, room.key);
        }
    }

    /**
     * The next tick is scheduled before the request, so ticking continues whatever the reply.
     * Example: the first tick after connecting sends sn 0 with elapse 0, and the one 30 s later
     * sends sn 1 with elapse near 30. A successful reply with close set to true is passed to
     * listeners as CLOSE_ERROR.
     */
    private void sendRoomTick() {
        handler.removeCallbacks(heartbeatTask);
        handler.postDelayed(heartbeatTask, 30000L);
        JSONObject params = new JSONObject();
        try {
            params.put("roomid", room.roomId);
            params.put("caller", room.caller);
            params.put("callee", room.callee);
            params.put("sn", tickSequence);
            params.put("elapse", getElapsedSeconds());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        tickSequence++;

        ApiClient.post("/rtc/roomtick", params, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.response.success && task.response.json.optBoolean("close")) {
                    notifyError(CloseInfo.CLOSE_ERROR, null, CloseInfo.CATE_CLIENT);
                }
            }
        });
    }

    /**
     * One-shot poll 5 s ahead. setStatus does not cancel it, so the runnable itself skips the
     * query once the status has left kWaitingCallAnswer.
     */
    private void scheduleRoomStateCheck() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (CallState.kWaitingCallAnswer == status) {
                    queryRoomState();
                }
            }
        }, 5000);
    }

    /**
     * Asks the server for the room state while the caller waits for an answer.
     */
    private void queryRoomState() {
        JSONObject params = new JSONObject();
        try {
            params.put("roomid", room.roomId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.post("/rtc/roomstate", params, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                // Status is checked again on the reply because the call may have been answered or
                // closed while the request was in flight.
                if (CallState.kWaitingCallAnswer == status) {
                    if (task.response.success) {
                        JSONObject info = task.response.json.optJSONObject("info");
                        if (info != null) {
                            int state = info.optInt("state");
                            Logger.info("state: " + state);
                            // State 3 is treated as the answer: the info object is passed as the
                            // answer notification, and onAnswerReceived reads its openvideo flag.
                            // A failed request or any other state polls again 5 s later.
                            if (3 == state) {
                                onAnswerReceived(info);
                                return;
                            }
                        }
                    }
                    // 继续定时查询
                    scheduleRoomStateCheck();
                }
            }
        });
    }

    /**
     * Maps the state that timed out to a close reason. Waiting or ringing gives
     * CLOSE_SERVER_FAILED. Connecting with errorCode 0 gives CLOSE_LOCAL_FAILED; with errorCode
     * 110 it passes 110 and errorMessage as a server-category error. Reconnecting always passes
     * the engine error. Any other state gives CLOSE_FINAL.
     */
    private void reportCallFailure() {
        Logger.info("mStatus: " + status);
        int code = CloseInfo.CLOSE_FINAL;
        String msg = null;
        int cate = CloseInfo.CATE_CLIENT;
        switch (status) {
            case kWaitingCallAnswer:
            case kReceivedCall:
                code = CloseInfo.CLOSE_SERVER_FAILED;
                break;

            case kConnecting:
                // 错误码为0时表示是本地引擎原因，否则认为是服务器引擎原因
                if (errorCode > 0) {
                    code = errorCode;
                    msg = errorMessage;
                    cate = CloseInfo.CATE_SERVER;
                } else {
                    code = CloseInfo.CLOSE_LOCAL_FAILED;
                }
                break;

            case kReconnecting:
                code = errorCode;
                msg = errorMessage;
                cate = CloseInfo.CATE_SERVER;
                break;

            default:
                break;
        }
        notifyError(code, msg, cate);
    }

    /**
     * Moves to kConnected only when both own join and peer presence are known; calling it twice is
     * harmless because setStatus ignores an unchanged status.
     */
    private void checkConnected() {
        Logger.info("mIsMeConnected: " + meConnected + ", mIsPeerConnected: " + peerConnected);
        if (meConnected && peerConnected) {
            setStatus(CallState.kConnected);
        }
    }

    /**
     * Has no null check, so it needs rtcEngine set. Its callers reach it only after createEngine
     * has stored an engine.
     */
    private void setupLocalVideo() {
        localView = rtcEngine.createRenderView();
        rtcEngine.setupLocalVideo(localView);
    }

    private void releaseResources() {
    }

    /**
     * Returns null, leaving rtcEngine null, when EngineManager has no engine for this info.
     * Otherwise it registers this session as listener, turns the speaker on, applies the stored
     * local and remote video flags, and prepares the local view for a video call.
     */
    private VoiceEngine createEngine(EngineInfo engineInfo, String sdkAppId) {
        rtcEngine = EngineManager.getInstance().findEngine(engineInfo);
        if (rtcEngine == null) {
            return null;
        }
        rtcEngine.setAppId(sdkAppId);
        rtcEngine.addListener(this);
        rtcEngine.setSpeakerphone(true);
        rtcEngine.setLocalVideoEnabled(videoCall);
        rtcEngine.setRemoteVideoMuted(peerUser.getId(), remoteVideoEnabled);

        // 如果是视频呼叫，预先初始化本地视频相关操作
        if (videoCall) {
            setupLocalVideo();
        }
        return rtcEngine;
    }

    /**
     * Only reports to listeners; it changes neither status nor the engine, so closing the call is
     * left to the listener.
     */
    private void notifyError(int code, String message, int category) {
        for (Listener listener : listeners) {
            listener.onError(code, message, category);
        }
    }

    /**
     * Checks run in order: request success, room object, sdk object, matching engine. The first
     * failing check is reported as CLOSE_REJECTED.
     */
    private void onStartCallResponse(NetClient.Response response) {
        if (!response.success) {
            notifyError(CloseInfo.CLOSE_REJECTED, response.getErrorMessage(),
                    CloseInfo.CATE_CLIENT);
        } else {
            JSONObject json = response.json;
            JSONObject roomJson = json.optJSONObject("room");
            if (roomJson == null) {
                notifyError(CloseInfo.CLOSE_REJECTED, "start call failed: no room info",
                        CloseInfo.CATE_CLIENT);
            } else {
                JSONObject sdkJson = json.optJSONObject("sdk");
                if (sdkJson == null) {
                    notifyError(CloseInfo.CLOSE_REJECTED, "start call failed: no sdk info",
                            CloseInfo.CATE_CLIENT);
                } else {
                    // The server's videocall flag replaces the one given to startCall, and it is
                    // set before createEngine so the engine's local video setup follows it.
                    videoCall = json.optBoolean("videocall");
                    room = new CallRoom(roomJson);
                    if (createEngine(new EngineInfo(sdkJson), room.key) == null) {
                        notifyError(CloseInfo.CLOSE_REJECTED, "start call failed: client sdk not " +
                                "match", CloseInfo.CATE_CLIENT);
                    } else {
                        peerVideo = json.optBoolean("peer_video");
                        // kClosed here means hangUp ran while /rtc/call was pending, so the new
                        // room is reported closed instead of waiting for an answer.
                        if (CallState.kClosed == status) {
                            Logger.info("call has been hung up when got server response");
                            RtcCallManager.reportRoomClosed(this, room,
                                    new CloseInfo(CloseInfo.CLOSE_PEER_ENDED, null,
                                            CloseInfo.CATE_CLIENT));
                        } else {
                            setStatus(CallState.kWaitingCallAnswer);
                        }
                    }
                }
            }
        }
    }

    /**
     * Callee side: tells the server the call is accepted, including whether local video is on.
     */
    private void sendAnswer(HttpTask.HttpTaskCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("roomid", room.roomId);
            params.put("caller", room.caller);
            params.put("callee", room.callee);
            params.put("openvideo", videoCall);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.post("/rtc/answer", params, callback);
    }

    /**
     * Server command 1003: the prompt text becomes a CLOSE_CANCELED error unless the session is
     * already closed.
     */
    private void onPromptMessage(JSONObject notification) {
        Logger.info("mStatus: " + status);
        if (CallState.kClosed != status) {
            String prompt = notification.optString("prompt");
            notifyError(CloseInfo.CLOSE_CANCELED, prompt, CloseInfo.CATE_CLIENT);
        }
    }

    /**
     * Uploads when any of these holds: the call was hung up while connecting before this side
     * joined; any engine error was recorded; or it was connected for under 120 s. Example: a clean
     * call that ran 90 s uploads, and one that ran 300 s with errorCode 0 does not.
     */
    private void maybeUploadSdkLog(CallState oldState) {
        Logger.info("status: " + oldState + ", mIsMeConnected: " + meConnected);
        boolean needsUpload = (CallState.kConnecting == oldState && !meConnected) ||
                errorCode != 0;
        needsUpload = needsUpload || (CallState.kConnected == oldState &&
                getElapsedSeconds() < 120);
        if (needsUpload) {
            File file = new File(BaseApplication.getInstance().getFilesDir(), "agora-sdk.log");
            Logger.info("file length: " + file.length());
            // Files over 1048576 bytes (1 MiB) are not uploaded.
            if (file.length() <= 1048576L) {
                // File format: {roomId}_{roleType}_{errorCode}.log
                String fileName = room.roomId + "_" + BaseApplication.getRoleType()
                        + "_" + errorCode + ".log";

                JSONObject params = new JSONObject();
                try {
                    params.put("busstype", "agora_log");
                    params.put("filename", fileName);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                final ArrayList<NetClient.FormPart> files = new ArrayList<>();

                files.add(new NetClient.FormPart(file, "data", "application/octet-stream"));
                // The upload is posted 1 s later on the handler; the form carries the log as part
                // "data".
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ApiClient.postMulti("/upload/file", files, params, null);
                    }
                }, 1000);
            }
        }
    }

    /**
     * Caller side, reached from server command 1004 or from room-state polling. Only the first
     * arrival in kWaitingCallAnswer acts; a later one just logs, so the push and a poll result
     * cannot both join the room.
     */
    private void onAnswerReceived(JSONObject notification) {
        Logger.info("mStatus: " + status);
        if (CallState.kWaitingCallAnswer != status) {
            Logger.info("recv answer in status: " + status);
        } else {
            setRemoteVideoEnabled(notification.optBoolean("openvideo"));
            joinRoom();
            setStatus(CallState.kConnecting);
        }
    }

    private void notifyNetworkQuality(int quality) {
        for (Listener listener : listeners) {
            listener.onQualityChanged(CallSession.NetworkQuality.fromValue(quality));
        }
    }

    /**
     * Acts only on a change of the flag. Without an engine it just records the flag, and
     * createEngine applies it later.
     */
    private void setRemoteVideoEnabled(boolean enable) {
        Logger.info("mIsRemoteVideoEnabled: " + remoteVideoEnabled + ", enable: " + enable);
        if (remoteVideoEnabled != enable) {
            remoteVideoEnabled = enable;
            if (rtcEngine != null) {
                rtcEngine.setRemoteVideoMuted(peerUser.getId(), enable);
            }
        }
    }

    /**
     * Acts only on a change. It starts or stops engine video, creates the local view on the first
     * enable, and adds to videoDuration. Example: on at 10000 ms and off at 75500 ms adds 65 s
     * (integer division) and resets videoStartTime to 0.
     */
    private void setLocalVideoEnabled(boolean enable) {
        if (videoCall != enable) {
            videoCall = enable;
            if (rtcEngine != null) {
                rtcEngine.setLocalVideoEnabled(enable);
                if (enable && localView == null) {
                    setupLocalVideo();
                }
            }
            EventReporter.reportEvent(BaseApplication.getInstance(), "call", (enable? "开启摄像头": "关闭摄像头"));
            if (enable) {
                videoStartTime = System.currentTimeMillis();
            } else {
                if (videoStartTime > 0) {
                    videoDuration += (int) ((System.currentTimeMillis() - videoStartTime) / 1000);
                    videoStartTime = 0;
                }
            }
        }
    }

    /**
     * 挂断手机电话时，重新设置audio流输出为扬声器模式
     */
    public void switchToSpeaker() {
        // Audio focus is requested before routing output to the speaker.
        if (rtcEngine != null) {
            Logger.info("挂断手机电话：设置RTCEngine：setSpeakerOn");
            rtcEngine.requestAudioFocus2();
            rtcEngine.setSpeakerphone(true);
        }
    }

    /**
     * 获取 room 信息
     * @return room 信息
     */
    public CallRoom getRoomInfo() {
        return room;
    }

    /**
     * Own join succeeded. From kReconnecting it goes straight back to kConnected because the peer
     * was already present; otherwise the peer must be known too. Either way the server is told
     * through /rtc/peerin.
     */
    @Override
    public void onJoinRoom() {
        Logger.info("mStatus: " + status);
        meConnected = true;
        if (CallState.kReconnecting == status) {
            Logger.info("reconnect succ");
            setStatus(CallState.kConnected);
        } else {
            checkConnected();
        }

        // Notify server self enter room
        JSONObject params = new JSONObject();
        try {
            params.put("roomid", room.roomId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.post("/rtc/peerin", params, null);
    }

    @Override
    public void onLeaveRoom() {
        // ignore
    }

    @Override
    public CallState getCallState() {
        return status;
    }

    /**
     * Ids other than the peer's are ignored. While connecting or still waiting for the answer, the
     * peer's arrival alone connects the call, without own join.
     */
    @Override
    public void onUserJoined(int id) {
        // The id is masked to print as an unsigned 32-bit value.
        Logger.info("peerId: " + (id & 0xFFFFFFFFL) + ", mStatus: " + status);
        if (peerUser.getId() != id) {
            Logger.info("maybe is the record peer, ignore it");
        } else {
            peerConnected = true;
            if (CallState.kConnecting == status || CallState.kWaitingCallAnswer == status) {
                if (CallState.kWaitingCallAnswer == status) {
                    Logger.info("peer enter before received call answer");
                }
                setStatus(CallState.kConnected);
            } else {
                checkConnected();
            }
        }
    }

    /**
     * Codes 1051, 8, 1003, 16 and anything from 1501 up are dropped without being recorded. Code
     * 1018 posts an audio-record-permission event. Any other code while connected counts a
     * reconnect and enters kReconnecting, whose 30 s timeout ends the call unless onJoinRoom
     * restores it.
     */
    @Override
    public void onError(int errCode, String errMsg) {
        Logger.info("errCode: " + errCode + ", errMsg: " + errMsg);
        if (1051 == errCode || 8 == errCode || 1003 == errCode || 16 == errCode
                || errCode >= 1501) {
            return;
        }
        errorCode = errCode;
        errorMessage = errMsg;
        if (errCode == 1018) {
            EventBus.getDefault().post(new EnumHolder(AudioError.kAudioRecordPermissionDenied));
        } else if (CallState.kConnected == status) {
            reconnectCount++;
            setStatus(CallState.kReconnecting);
        }
    }

    /**
     * 服务器透传消息处理
     * @param command 命令字
     * @param message 消息数据负载
     */
    public void handleServerMessage(int command, JSONObject message) {
        Logger.info("type: " + command + ", data: " + message);
        // Commands 1003 to 1007 drive call state and remote video; 1009 and 1010 go to the
        // whiteboard controller. Any other command is ignored.
        switch (command) {
            case 1003:
                onPromptMessage(message);
                break;
            case 1004:
                onAnswerReceived(message);
                break;
            case 1005:
                onPeerOpened();
                break;
            case 1006:
                onPeerOpenVideo();
                break;
            case 1007:
                onPeerCloseVideo();
                break;
            case 1009:
                whiteboard.enterRoom(
                        message.optString("url"),
                        message.optLong("lessonid"),
                        message.optLong("pid"));
                break;
            case 1010:
                whiteboard.dispatchEvent(
                        message.optInt("dtype", 0),
                        message.optString("drawinfo"));
                break;
        }
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * An unchanged status does nothing. On a change it stamps the entry time and cancels the
     * pending heartbeat before notifying listeners, so one heartbeat at most is pending for the
     * new state.
     */
    public void setStatus(CallState status) {
        Logger.info("mStatus: " + this.status + ", status: " + status);
        if (this.status != status) {
            this.status = status;
            this.status.markEntered();
            handler.removeCallbacks(heartbeatTask);
            notifyStateChanged();

            if (CallState.kConnected == status) {
                // Only the first connection is stamped, so a reconnect does not restart elapsed
                // time or the balance countdown.
                if (0 == connectTime) {
                    connectTime = System.currentTimeMillis();
                }
                sendRoomTick();
            } else if (this.status.getTimeoutMillis() > 0) {
                handler.postDelayed(heartbeatTask, this.status.getTimeoutMillis());
            }

            if (CallState.kClosed == status) {
                disconnectTime = System.currentTimeMillis();
            }
            if (CallState.kWaitingCallAnswer == status) {
                scheduleRoomStateCheck();
            }
        }
    }

    /**
     * Answers a ringing incoming call. In any other state it only logs a warning.
     */
    @Override
    public void setSpeakerOn(final boolean enableVideo) {
        Logger.info("mStatus: " + status);
        if (CallState.kReceivedCall != status) {
            Logger.warn("answer call in status: " + status);
        } else {
            setLocalVideoEnabled(enableVideo);
            // A failed answer is resent at once, one time only, unless the session has closed. The
            // outcomes are only reported as events.
            sendAnswer(new HttpTask.HttpTaskCallback() {
                @Override
                public void onTaskFinish(HttpTask task) {
                    if (CallState.kClosed != status && !task.response.success) {
                        EventReporter.reportEvent(BaseApplication.getInstance(), "call",
                                "发送接听命令失败");
                        // 立即重发接听命令
                        sendAnswer(new HttpTask.HttpTaskCallback() {
                            @Override
                            public void onTaskFinish(HttpTask task) {
                                if (CallState.kClosed != status) {
                                    if (task.response.success) {
                                        EventReporter.reportEvent(BaseApplication.getInstance(),
                                                "call", "重发接听命令成功");
                                    } else {
                                        EventReporter.reportEvent(BaseApplication.getInstance(),
                                                "call", "重发接听命令失败");
                                    }
                                }
                            }
                        });
                    }
                }
            });
            // The join does not wait for the answer reply; the 60 s kConnecting timeout covers a
            // join that never completes.
            joinRoom();
            setStatus(CallState.kConnecting);
        }
    }

    /**
     * 获取 peer 信息
     * @return peer 信息
     */
    @Override
    public TeacherInfo getRoomConfig() {
        return calleeInfo;
    }

    @Override
    public void onRemoteVideoDecoded(int id) {
        Logger.info("peerId: " + id);
        if (peerUser.getId() != id) {
            Logger.info("maybe is the record peer, ignore it");
        } else {
            peerVideoReady = true;
            notifyRemoteUpdate();
        }
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Applies the camera change locally, tells the server through openvideo or closevideo, and
     * asks listeners to refresh. Needs room to be set.
     */
    @Override
    public void setCameraOn(boolean enableVideo) {
        setLocalVideoEnabled(enableVideo);
        JSONObject params = new JSONObject();
        try {
            params.put("roomid", room.roomId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.post(enableVideo ? "/rtc/openvideo" : "/rtc/closevideo", params, null);
        notifyRemoteUpdate();
    }

    /**
     * 获取peer user info
     * @return peer user
     */
    @Override
    public GroupMember getPeerInfo() {
        return peerUser;
    }

    @Override
    public void onLastmileQuality(int quality) {
        notifyNetworkQuality(quality);
    }

    /**
     * Requires the outgoing-call constructor's data. kSendingCall has no timeout, so nothing
     * watches this state until the server reply arrives in onStartCallResponse.
     */
    public void startCall(boolean isVideo) {
        callStarted = true;
        setLocalVideoEnabled(isVideo);
        setStatus(CallState.kSendingCall);

        JSONObject params = new JSONObject();
        try {
            // The key is the MD5 of the token, a fixed string and the user id, concatenated in
            // that order.
            String key = ServiceLocator.getHttpClient().getToken() + "140721" +
                    ServiceLocator.getHttpClient().getUserId();
            params.put("key", StringUtils.md5(key));
            params.put("calltype", callType);
            if (callType == 3) {
                params.put("course_info", courseInfo.toJson());
                params.put("bussid", courseInfo.getOrderId());
            } else if (callType == 6) {
                params.put("course_info", courseUnit.toJson());
                params.put("bussid", courseUnit.getTopicId());
            }
            params.put("callee", peerUser.getId());
            params.put("endpoint", RtcCallManager.buildEndpointInfo());
            params.put("openvideo", videoCall);
            params.put("wifi", NetworkUtils.isWifi(BaseApplication.getInstance()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.postSecure("/rtc/call", params, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                onStartCallResponse(task.response);
            }
        });
    }

    @Override
    public ClassOrder getDeviceInfo() {
        return courseInfo;
    }

    /**
     * 获取课堂单元信息
     * @return 单元信息
     */
    @Override
    public Topic getNetworkInfo() {
        return courseUnit;
    }

    @Override
    public int getErrorCount() {
        // Balance minus whole minutes elapsed. Example: balance 30 and 125 s elapsed gives 30 - 2
        // = 28; it goes below zero once elapsed time passes the balance.
        return balanceMinutes - getElapsedSeconds() / 60;
    }

    @Override
    public PlayController getStats() {
        return whiteboard;
    }

    @Override
    public boolean isConnected() {
        return callStarted;
    }

    /**
     * Returns 0 before the first connection. After hang-up it stays frozen at the disconnect time.
     * Example: connected at 1000000 ms and closed at 1095400 ms gives 95.
     */
    @Override
    public int getElapsedSeconds() {
        if (connectTime <= 0) {
            return 0;
        }
        long elapseTime = disconnectTime > 0 ? disconnectTime - connectTime :
                System.currentTimeMillis() - connectTime;
        return (int) (elapseTime / 1000);
    }

    @Override
    public long getRoomId() {
        // Whole seconds since this session object was created.
        return (System.currentTimeMillis() - createTime) / 1000;
    }

    @Override
    public long getSessionId() {
        return room != null ? room.roomId : 0;
    }

    @Override
    public boolean isVideoCall() {
        return videoCall;
    }

    @Override
    public boolean isAudioOnly() {
        return videoAnswer;
    }

    @Override
    public boolean isRinging() {
        return peerVideo;
    }

    @Override
    public SurfaceView getLocalSurface() {
        // The local view is returned only while local video is on.
        return videoCall? localView : null;
    }

    @Override
    public SurfaceView getRemoteSurface() {
        // Created on first request only once remote video is enabled and a peer frame has been
        // decoded, then reused.
        if (isRemoteVideoEnabled() && peerVideoReady) {
            if (remoteView == null) {
                remoteView = rtcEngine.createRenderView();
                rtcEngine.setupRemoteVideo(remoteView, peerUser.getId());
            }
            return remoteView;
        }
        return null;
    }

    @Override
    public void start() {
        // Recreates the local view only if one existed; stop likewise drops the remote view so the
        // next getRemoteSurface builds a fresh one.
        if (localView != null) {
            localView = null;
            this.setupLocalVideo();
        }
    }

    @Override
    public void stop() {
        if (remoteView != null) {
            remoteView = null;
        }
    }

    /**
     * 切换前后摄像头
     * @return 当前摄像机
     */
    @Override
    public int getVideoWidth() {
        // Switches the camera and returns the engine's result, or -1 with no engine.
        return rtcEngine != null ? rtcEngine.switchCamera2() : -1;
    }

    @Override
    public int getVideoHeight() {
        // Returns the call type.
        return callType;
    }

    @Override
    public void release() {
        retryCount += 1;
    }

    @Override
    public int getSignalLevel() {
        return retryCount;
    }

    /**
     * Incoming side: enters kReceivedCall, which starts its 60 s ringing timeout.
     */
    public void onCallReceived() {
        setStatus(CallState.kReceivedCall);
    }

    /**
     * 视频是否打开
     * @return 是否打开
     */
    public boolean isRemoteVideoEnabled() {
        return remoteVideoEnabled;
    }

    public int getReconnectCount() {
        return reconnectCount;
    }

    /**
     * 挂断
     */
    public void hangUp() {
        // The old state is captured first because setStatus overwrites it, and maybeUploadSdkLog
        // needs it.
        final CallState oldState = status;
        // Entering kClosed also stamps disconnectTime, which freezes getElapsedSeconds for the log
        // decision below.
        setStatus(CallState.kClosed);
        handler.removeCallbacks(heartbeatTask);
        // Switching local video off here also closes any open interval in videoDuration.
        setLocalVideoEnabled(false);
        setRemoteVideoEnabled(false);
        releaseResources();
        // 关闭白板
        whiteboard.reset();
        if (rtcEngine != null) {
            // The session is removed as engine listener before leaving the channel, and both
            // rtcEngine and localView are cleared.
            rtcEngine.removeListener(this);
            rtcEngine.leaveChannel2(room.roomId);
            localView = null;
            rtcEngine = null;
        }
        maybeUploadSdkLog(oldState);
    }
}
