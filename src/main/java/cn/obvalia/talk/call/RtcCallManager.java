/*
 * Runs the app's real-time calls. Incoming kCallMessage pushes are filtered and either start a new
 * session or are routed to the current session by room, while outgoing calls go through startCall.
 * Session errors, session closes, failed ring acks and repeat calls all end through
 * closeCurrentSession, which reports the room, detaches the listener, hangs up, clears the field
 * and posts kSessionUpdate. Server traffic goes through ApiClient posts to /rtc paths, and
 * outcomes are broadcast as EnumHolder events on the EventBus. init must run first to hook user
 * changes, pushes and phone call state.
 */
package cn.obvalia.talk.call;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.greenrobot.event.EventBus;
import cn.cydevex.EnumHolder;
import cn.cydevex.account.AccountManager;
import cn.cydevex.net.HttpTask;
import cn.cydevex.util.Logger;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.call.engine.EngineInfo;
import cn.obvalia.talk.call.engine.EngineManager;
import cn.obvalia.talk.course.ClassOrder;
import cn.obvalia.talk.device.ApiClient;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.message.PushDispatcher;
import cn.obvalia.talk.chat.ServicerStatus;
import cn.obvalia.talk.chat.TeacherInfo;
import cn.obvalia.talk.model.topic.Topic;

/**
 * Keeps at most one CallSession2 in currentSession. Incoming calls arrive as kCallMessage
 * pushes. A session's close is reported to /rtc/roomclose, when it has room info, before the
 * session is dropped.
 */
public class RtcCallManager extends BaseCallManager
        implements AccountManager.OnUserChangeListener,
        CallSession.Listener,
        PushDispatcher.PushListener {
    /**
     * Null means idle. Callbacks compare their own session against this field so that replies for
     * closed or replaced sessions are ignored.
     */
    CallSession2 currentSession;

    /**
     * Looked up once, at construction, from the application, and used only to register
     * phoneStateListener in init.
     */
    private TelephonyManager telephonyManager =
            (TelephonyManager) BaseApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);

    /**
     * Refusal checks run in a fixed order: missing sdk, missing caller, no engine matching the
     * sdk, servicer offline, then an existing session. Each refusal reports the room as closed
     * with a client-category code and no session.
     */
    private void handleIncomingCall(CallRoom room, JSONObject jsonMessage) {
        JSONObject jsonSDK = jsonMessage.optJSONObject("sdk");
        if (jsonSDK == null) {
            reportRoomClosed(null, room, new CloseInfo(CloseInfo.ERR_NO_SDK, null, CloseInfo.CATE_CLIENT));
            return;
        }

        JSONObject jsonCaller = jsonMessage.optJSONObject("caller");
        if (jsonCaller == null) {
            reportRoomClosed(null, room, new CloseInfo(CloseInfo.ERR_NO_CALLER, null, CloseInfo.CATE_CLIENT));
            return;
        }

        EngineInfo engineInfo = new EngineInfo(jsonSDK);

        GroupMember caller = new GroupMember().fromJson(jsonCaller);

        if (EngineManager.getInstance().findEngine(engineInfo) == null) {
            reportRoomClosed(null, room, new CloseInfo(CloseInfo.ERR_NO_MATCHED_SDK, null, CloseInfo.CATE_CLIENT));
            return;
        }

        if (BaseApplication.isServicerApp()) {
            if (ServicerStatus.kOffline == ServiceLocator.getServicerStatus().getStatus()) {
                reportRoomClosed(null, room, new CloseInfo(CloseInfo.ERR_OFFLINE, null, CloseInfo.CATE_CLIENT));
                return;
            }
        }

        // Example: with a session in room 5 whose peer is 7, another push for room 5 is ignored. A
        // room-9 call from peer 8 is refused as busy. A room-9 call from peer 7 closes the old
        // session with ERR_REPEAT_CALL and replaces it.
        if (currentSession != null) {
            if (room.equals(currentSession.getRoomInfo())) {
                Logger.info("ignore repeat call from same room");
                return;
            }

            if (room.caller != currentSession.getPeerInfo().getId()) {
                Logger.info("received call when busy");
                reportRoomClosed(null, room, new CloseInfo(CloseInfo.ERR_BUSY, null, CloseInfo.CATE_CLIENT));
                return;
            } else {
                Logger.info("received same peer call, maybe peer session has closed, peerId: " + room.caller);
                closeCurrentSession(new CloseInfo(CloseInfo.ERR_REPEAT_CALL, null, CloseInfo.CATE_CLIENT));
            }
        }

        // addListener comes before onCallReceived, so any callback fired from onCallReceived
        // already reaches this manager. The ring ack follows.
        currentSession = new CallSession2(caller, room, engineInfo, jsonMessage);
        currentSession.addListener(this);
        currentSession.onCallReceived();

        sendRingAck(currentSession, room);
    }

    /**
     * A JSONException only leaves keys out; the ack is still sent, and it may be retried once.
     */
    private void sendRingAck(CallSession session, CallRoom room) {
        JSONObject json = new JSONObject();
        try {
            json.put("roomid", room.roomId);
            json.put("callee", room.callee);
            json.put("caller", room.caller);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendRingAckWithRetry(session, json, true);
    }

    /**
     * Only the first attempt may retry. A failure with a non-negative error code resends once with
     * canRetry false, and a second failure closes the session as CLOSE_EXPIRED. A negative error
     * code closes it at once, and success posts kReceivedCall.
     */
    private void sendRingAckWithRetry(final CallSession session, final JSONObject json, final boolean canRetry) {
        Logger.info("canRetry: " + canRetry);
        ApiClient.post("/rtc/ringack", json, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                // A reply that arrives after the session was closed or replaced is dropped, so it
                // can neither close nor announce the newer session.
                if (session != currentSession) {
                    return;
                }

                if (task.result.success) {
                    notifyCallReceived();
                } else {
                    if (task.result.errorCode < 0) {
                        Logger.info("may be the call has expired");
                        closeCurrentSession(new CloseInfo(CloseInfo.CLOSE_EXPIRED, null, CloseInfo.CATE_CLIENT));
                    } else {
                        if (canRetry) {
                            sendRingAckWithRetry(session, json, false);
                        } else {
                            closeCurrentSession(new CloseInfo(CloseInfo.CLOSE_EXPIRED, null, CloseInfo.CATE_CLIENT));
                        }
                    }
                }

            }
        });
    }

    /**
     * The steps run in order. The room is reported while the session can still give its elapsed
     * time and reconnect count. The listener is removed before hangUp, so callbacks fired during
     * hangUp do not re-enter here. Only then is the field cleared and kSessionUpdate posted.
     */
    private void closeCurrentSession(CloseInfo closeInfo) {
        if (currentSession == null) {
            return;
        }

        if (currentSession.getRoomInfo() != null) {
            reportRoomClosed(currentSession, currentSession.getRoomInfo(), closeInfo);
        }

        currentSession.removeListener(this);
        currentSession.hangUp();
        currentSession = null;
        notifySessionUpdated();
    }

    /**
     * Static so it can also report rooms that never got a session. With a null session, elapse and
     * brokentimes are omitted and nothing is posted after the reply. With a session,
     * kSessionCloseFinish carrying it is posted once the request finishes, whether or not it
     * succeeded.
     */
    public static void reportRoomClosed(final CallSession2 session, CallRoom room, CloseInfo closeInfo) {
        JSONObject json = new JSONObject();
        try {
            // A null room throws NullPointerException, which the JSONException handler does not
            // catch.
            json.put("roomid", room.roomId);
            json.put("callee", room.callee);
            json.put("caller", room.caller);
            if (session != null) {
                json.put("elapse", session.getElapsedSeconds());
                json.put("brokentimes", session.getReconnectCount());
            }
            if (closeInfo != null) {
                json.put("closeinfo", closeInfo.toJson());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.post("/rtc/roomclose", json, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (session != null) {
                    EnumHolder holder = new EnumHolder(CallEvent.kSessionCloseFinish);
                    holder.setValue(session);
                    EventBus.getDefault().post(holder);
                }
            }
        });
    }

    /**
     * Lists each registered engine's info under sdks, with the app version under ver.
     * reportClientSupport sends the result as endpoint.
     */
    public static JSONObject buildEndpointInfo() throws JSONException {
        JSONArray sdks = new JSONArray();
        for (EngineInfo sdk : EngineManager.getInstance().getEngineInfos()) {
            sdks.put(sdk.toJson());
        }

        JSONObject endpoint = new JSONObject();
        endpoint.put("ver", ApiClient.getAppVersion());
        endpoint.put("sdks", sdks);

        return endpoint;
    }

    private void notifyCallReceived() {
        EnumHolder holder = new EnumHolder(CallEvent.kReceivedCall);
        EventBus.getDefault().post(holder);
    }

    private void notifySessionUpdated() {
        EnumHolder holder = new EnumHolder(CallEvent.kSessionUpdate);
        EventBus.getDefault().post(holder);
    }

    @Override
    public CallSession startCall(TeacherInfo teacherInfo,
                                 ClassOrder classOrder,
                                 Topic topic,
                                 int callType,
                                 boolean bVideoChat,
                                 int courseProductId) {
        // Only one session can exist at a time. A second call returns null and leaves the existing
        // session untouched.
        if (currentSession != null) {
            Logger.error("start call when has session");
            return null;
        }

        currentSession = new CallSession2(teacherInfo, classOrder, topic, callType, courseProductId);
        currentSession.addListener(this);
        currentSession.startCall(bVideoChat);
        return currentSession;
    }

    @Override
    public void init() {
        ServiceLocator.getHttpClient().addUserChangeListener(this);
        PushDispatcher.registerListener(PushDispatcher.PushType.kCallMessage, this, this);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public void onRecovered() {

    }

    /**
     * Any session error ends the call and passes the session's code, message and category straight
     * into the close report.
     */
    @Override
    public void onError(int errCode, String errMsg, int errCate) {
        Logger.error("errCode: " + errCode + ", errMsg: " + errMsg + ", errCate: " + errCate);
        closeCurrentSession(new CloseInfo(errCode, errMsg, errCate));
    }

    @Override
    public void onSessionUpdate() {
        notifySessionUpdated();
    }

    /**
     * Closes from stale sessions are ignored. A session still in kReceivedCall is reported with
     * EVENT_RECEIVED_CALL (100); any other state is reported as CLOSE_PEER_ENDED (104).
     */
    @Override
    public void onSessionClosed(CallSession session) {
        if (session == currentSession) {
            if (CallState.kReceivedCall == currentSession.getCallState()) {
                closeCurrentSession(new CloseInfo(CloseInfo.EVENT_RECEIVED_CALL, null, CloseInfo.CATE_CLIENT));
            } else {
                closeCurrentSession(new CloseInfo(CloseInfo.CLOSE_PEER_ENDED, null, CloseInfo.CATE_CLIENT));
            }
        }
    }

    @Override
    public void onQualityChanged(CallSession.NetworkQuality quality) {

    }

    /**
     * Every message type other than 1001 goes to the current session, and only when the push's
     * room id matches that session's room. Otherwise it is logged and dropped.
     */
    @Override
    public void onPush(PushDispatcher.PushType pushType, int msgType, JSONObject jsonMessage) {
        if (pushType != PushDispatcher.PushType.kCallMessage) {
            return;
        }

        JSONObject jsonRoom = jsonMessage.optJSONObject("room");
        if (jsonRoom == null) {
            Logger.info("opt room info failed");
            return;
        }

        CallRoom room = new CallRoom(jsonRoom);
        // 1001: incoming call request
        if (1001 == msgType) {
            handleIncomingCall(room, jsonMessage);
            return;
        } else {
            if (currentSession == null) {
                Logger.error("recv msg: " + msgType + ", room: " + room.roomId + " when no session");
                return;
            }

            if (room.equals(currentSession.getRoomInfo())) {
                currentSession.handleServerMessage(msgType, jsonMessage);
            } else {
                Logger.error("recv msg: " + msgType + ", room: " + room.roomId + " when has session with different room");
            }
        }
    }

    /**
     * A JSONException leaves endpoint out, but the request is still posted, with no callback.
     */
    public void reportClientSupport() {
        JSONObject json = new JSONObject();
        try {
            JSONObject jsonEndpoint = buildEndpointInfo();
            json.put("endpoint", jsonEndpoint);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.post("/rtc/clientsupport", json, null);
    }

    /**
     * Support is reported only when a token is present, so a user change that leaves the token
     * empty sends nothing.
     */
    @Override
    public void onUserChanged() {
        if (!TextUtils.isEmpty(ServiceLocator.getHttpClient().getToken())) {
            reportClientSupport();
        }
    }

    @Override
    public CallSession getCurrentSession() {
        return currentSession;
    }

    /**
     * When the phone call state returns to idle, the current session is switched to the speaker.
     * Other states are ignored.
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            Logger.info("state: " + state + ", mCurrentSession: " + currentSession);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE: {
                    if (currentSession != null) {
                        currentSession.switchToSpeaker();
                    }
                    break;
                }
            }
        }
    };
}
