/*
 * Runs one live classroom for the current user: it joins the voice and video engine, keeps a
 * server snapshot of the members in step, and pushes that state to the engine and to UI listeners.
 * join registers for engine and chat events and fetches a key, and the key's response joins the
 * channel. The engine's join callback then starts a 30-second heartbeat, and each heartbeat
 * response replaces the snapshot. Local actions (mute, paintbrush, all-audio, video) edit the
 * snapshot, apply it at once and then post the change to the server. leave tears all of this down
 * once; the destroyed flag keeps pending heartbeats and playback from starting again.
 * setSurfaceViews must be called before join, because surface setup and every snapshot apply walk
 * that map.
 */
package cn.obvalia.talk.classroom.rtc;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;

import cn.cydevex.net.HttpTask;
import cn.cydevex.net.NetClient;
import cn.cydevex.util.CacheManager;
import cn.cydevex.util.DisplayUtils;
import cn.cydevex.util.Logger;
import cn.obvalia.talk.call.engine.EngineManager;
import cn.obvalia.talk.call.engine.VoiceEngine;
import cn.obvalia.talk.call.engine.VoiceEngineListener;
import cn.obvalia.talk.chat.message.ChatManager;
import cn.obvalia.talk.chat.message.ChatMessage;
import cn.obvalia.talk.chat.message.ChatType;
import cn.obvalia.talk.chat.message.MessageType;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.device.ApiClient;
import cn.obvalia.talk.image.MediaInfo;
import cn.obvalia.talk.message.PushDispatcher;
import cn.obvalia.talk.message.PushDispatcher.PushType;
import cn.obvalia.talk.ui.utils.api.CurriculumApi;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as engine listener (join, leave, errors, quality), as chat listener for the classroom
 * group, and as push listener for course classrooms. This class registers and unregisters itself
 * for all three.
 */
public class ClassRoomSession implements VoiceEngineListener, ChatManager.MessageListener, PushDispatcher.PushListener {
    /**
     * Gets every member's floating video location (locx/locy, or 0 when absent) each time a
     * snapshot is applied.
     */
    public interface VideoPositionListener {
        void onPositionChanged(long uid, float x, float y);
    }

    public void setVideoPositionListener(VideoPositionListener videoPositionListener) {
        this.videoPositionListener = videoPositionListener;
    }

    public interface AudioStateListener {
        void onAudioStateChanged(boolean closed);
    }

    public void setAudioStateListener(AudioStateListener audioStateListener) {
        this.audioStateListener = audioStateListener;
    }

    /**
     * playAnimation is true when stars arrive through a chat add-star message, and false when
     * counts are replayed from a snapshot.
     */
    public interface MemberCallback {
        void onMemberUpdated(long uid, int starCount, boolean playAnimation);
        void onError(String errorMsg);
    }

    public void setMemberCallback(MemberCallback memberCallback) {
        this.memberCallback = memberCallback;
    }

    public interface WhiteboardListener {
        void onWhiteboardUpdated(ClassRoomSession session, int version, String state);
    }

    public void setWhiteboardListener(WhiteboardListener whiteboardListener) {
        this.whiteboardListener = whiteboardListener;
    }

    public void setReadyListener(UpdateListener readyListener) {
        this.readyListener = readyListener;
    }

    /**
     * Outcome of sendHeartbeat; callers use it to decide whether to reschedule or to report an
     * error.
     */
    private interface TaskCallback {
        void onSuccess();
        void onFailure(String reason);
    }

    public interface PlaybackListener {
        void onResume();
        void onPause();
    }

    /**
     * Error codes passed to onRoomError: 1 when the key fetch or the first heartbeat fails, 2 for
     * engine error 1018, 3 for last-mile quality 3 to 6, and 4 when a periodic heartbeat fails.
     */
    public interface ClassRoomListener {
        void onRoomError(int code, String reason);
        void onChatMessage(String messageText);
    }

    public void setListener(ClassRoomListener listener) {
        this.listener = listener;
    }

    public interface UpdateListener {
        void onUpdated(ClassRoomSession session);
    }

    /**
     * 离开房间回调信息
     */
    public interface LeaveCallback {
        /**
         * 离开直播间成功回调
         * @param roomId 直播间号码
         */
        void onLeaveSucceeded(long roomId);

        /**
         * 离开直播间失败回调
         * @param errorMsg 失败信息
         */
        void onLeaveFailed(String errorMsg);
    }

    private VideoPositionListener videoPositionListener;
    private AudioStateListener audioStateListener;
    private PlaybackListener playbackListener;
    private UpdateListener readyListener;
    private WhiteboardListener whiteboardListener;
    private ClassRoomListener listener;
    private MemberCallback memberCallback;

    /**
     * 30,000 ms between heartbeat ticks.
     */
    private static final int kHeartbeatInterval = 30 * 1000;

    private long roomId;
    private long userId;
    private long ownerId;
    private int role;

    /**
     * Local camera flag; each heartbeat sends it as videostatus 1 when on and 2 when off.
     */
    private boolean videoEnabled = true;
    private VoiceEngine rtcEngine;
    /**
     * Keyed by uid. The entry for userId is the local preview, and every other key is treated as a
     * remote user.
     */
    private Map<Long, SurfaceView> surfaceViews;
    /**
     * Cached audio files played during the session; leave deletes them.
     */
    private ArrayList<File> recordedFiles;

    private Handler handler;
    private Runnable heartbeatTask;
    private Runnable logUploadTask;

    /**
     * Idle until cached audio starts; after that togglePlayback moves between Playing and Pausing,
     * and stopPlayback or onLeaveRoom returns it to Idle.
     */
    private PlayState playState;

    /**
     * Starts empty, so queries made before the first server reply return false or default values.
     */
    private ClassRoomSnapshot snapshot = new ClassRoomSnapshot();

    public enum PlayState {
        Idle, Playing, Pausing, Stopped
    }

    public ClassRoomSession(long roomId, long ownerId, int role) {
        this.destroyed = false;
        handler = new Handler(Looper.getMainLooper());
        // Each run sends a tick and reposts itself 30 s later unless the session is destroyed. The
        // repost happens before the reply arrives and whatever its outcome; a failed tick is
        // reported as error 4.
        heartbeatTask = new Runnable() {
            @Override
            public void run() {
                sendHeartbeat(new TaskCallback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFailure(String reason) {
                        if (listener != null) {
                            listener.onRoomError(4, reason);
                        }
                    }
                });
                if (!destroyed) {
                    handler.postDelayed(heartbeatTask, kHeartbeatInterval);
                }
            }
        };
        // Posted by leave to run one second after teardown.
        logUploadTask = new Runnable() {
            @Override
            public void run() {
                uploadAgoraLog();
            }
        };

        this.roomId = roomId;
        // The current user's id, used both as the engine uid and as the key for the local surface.
        this.userId = ServiceLocator.getHttpClient().getUserId();
        this.ownerId = ownerId;
        this.role = role;
        this.playState = PlayState.Idle;

        this.rtcEngine = EngineManager.getInstance().getDefaultEngine();
        this.recordedFiles = new ArrayList<>();

        // The push listener is registered at construction, before join, and only leave removes it.
        PushDispatcher.registerListener(PushType.kCourseClassRoom, this, this);
    }

    private boolean destroyed;


    @Override
    public void onJoinRoom() {
        startHeartbeat();
    }

    @Override
    public void onLeaveRoom() {
        this.playState = PlayState.Idle;
        if (this.playbackListener != null) {
            this.playbackListener.onPause();
        }
    }

    @Override
    public void onUserJoined(int uid) {

    }

    @Override
    public void onError(int err, String msg) {
        if (err == 1018) {
            notifyError(2, msg);
            return;
        }
    }

    @Override
    public void onRemoteVideoDecoded(int uid) {

    }

    @Override
    public void onLastmileQuality(int quality) {
        switch(quality) {
            case 3:
            case 4:
            case 5:
            case 6:
                notifyError(3, "Quality: " + quality);
                break;
            default:
                Log.d("ClassRoom", "on network quality:" + quality);
                break;
        }
    }

    /**
     * The engine listener is added first so that callbacks from the later channel join are not
     * missed. The key fetch is asynchronous, and its reply calls joinChannel.
     */
    public void join() {
        rtcEngine.addListener(this);
        fetchAgoraKey();
        ServiceLocator.getFileStore().addListener(ChatType.kClassRoomGroup, this);
    }

    @Override
    public boolean onMessage(ChatMessage message) {
        Logger.debug("onMessage:" + message.getMessageType());

        if (message.getMessageType() == MessageType.kMultiRoomInfoUpdate) {
            JSONObject content = message.getContentJson();
            if (content != null && content.optLong("roomid") == roomId) {
                String context = content.optString("context");
                fetchMembers(context);
                return true;
            }
        } else if (message.getMessageType() == MessageType.kMultiRoomAddStar) {
            JSONObject content = message.getContentJson();
            if (content != null && content.optLong("roomid") == roomId) {
                addStars(content.optJSONArray("uids"));
                return true;
            }
        }

        return false;
    }

    /**
     * Changes only the server; local listeners see the new position when the next snapshot is
     * applied. The reply is only logged.
     */
    public void setVideoPosition(long uid, double x, double y) {
        JSONObject params = new JSONObject();
        try {
            params.put("roomid", roomId);
            params.put("owner", uid);
            params.put("locx", x);
            params.put("locy", y);
            ApiClient.post("/rtc/multi/room/video/position/set", params, new HttpTask.HttpTaskCallback() {
                @Override
                public void onTaskFinish(HttpTask task) {
                    Log.d("ClassRoom", "set video position: " + task.response.success);
                }
            });
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Clears a member's position on the server only; like setVideoPosition, the reply is only
     * logged.
     */
    public void resetVideoPosition(long uid) {
        JSONObject params = new JSONObject();
        try {
            params.put("roomid", roomId);
            params.put("owner", uid);
            ApiClient.post("/rtc/multi/room/video/position/reset", params, new HttpTask.HttpTaskCallback() {
                @Override
                public void onTaskFinish(HttpTask task) {
                    Log.d("ClassRoom", "close floating video: " + task.response.success);
                }
            });

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public void requestCurriculum(long classId, long lessonId, CurriculumApi.LessonDetailCallback curriculumListener) {
        CurriculumApi.request(classId, lessonId, curriculumListener);
    }

    /**
     * Applied optimistically: the snapshot is edited and pushed to the engine before the post, and
     * "audio" is sent as the inverse of mute. The reply is only logged, so the local state holds
     * until the next heartbeat or member fetch replaces the snapshot. For a uid not in the
     * snapshot, no local state changes, but the request is still sent.
     */
    public void muteAudio(final long uid, final boolean mute) {
        snapshot.setAudioClosed(uid, mute);
        applySnapshot();
        JSONObject params = new JSONObject();
        try {
            params.put("roomid", roomId);
            params.put("owner", uid);
            params.put("audio", !mute);
            ApiClient.post("/rtc/multi/room/setaudio", params, new HttpTask.HttpTaskCallback() {
                @Override
                public void onTaskFinish(HttpTask task) {
                    Log.d("ClassRoom", "muteAudio: " + uid + " mute: " + mute + task.response.success);
                }
            });
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same optimistic pattern as muteAudio; the server reply is ignored.
     */
    public void setPaintbrush(final long uid, final boolean closed) {
        snapshot.setPaintbrushClosed(uid, closed);
        applySnapshot();
        JSONObject params = new JSONObject();
        try {
            params.put("roomid", roomId);
            params.put("closepaintbrush", closed);
            params.put("owner", uid);
            ApiClient.post("/rtc/multi/room/paintbrush/set", params, new HttpTask.HttpTaskCallback() {
                @Override
                public void onTaskFinish(HttpTask task) {
                }
            });
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Sends the current all-closed flag as "audio" and flips it locally for everyone except
     * ownerId. E.g. with the room all closed, it posts audio=true and sets closed=false on every
     * member but the owner.
     */
    public void toggleAllAudio() {
        JSONObject params = new JSONObject();
        try {
            params.put("roomid", roomId);

            final boolean allAudioClosed = snapshot.isAllAudioClosed();
            params.put("audio", allAudioClosed);

            snapshot.setAllAudioClosed(!allAudioClosed, ownerId);
            applySnapshot();

            ApiClient.post("/rtc/multi/room/setaudio/all", params, new HttpTask.HttpTaskCallback() {
                @Override
                public void onTaskFinish(HttpTask task) {
                    Log.d("ClassRoom", "setAllAudio: " + allAudioClosed + "result: " + task.response.success);
                }
            });
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Makes no local change; new counts come back through an add-star chat message or the next
     * snapshot.
     */
    public void addStarAll() {
        JSONObject params = new JSONObject();
        try {
            params.put("roomid", roomId);

            ApiClient.post("/rtc/multi/room/addstarall", params, new HttpTask.HttpTaskCallback() {
                @Override
                public void onTaskFinish(HttpTask task) {
                }
            });
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only a failed reply is reported, through memberCallback.onError; success waits for the star
     * message or snapshot.
     */
    public void addStar(long uid) {
        JSONObject params = new JSONObject();
        try {
            params.put("roomid", roomId);
            params.put("owner", uid);
            ApiClient.post("/rtc/multi/room/addstar", params, new HttpTask.HttpTaskCallback() {
                @Override
                public void onTaskFinish(HttpTask task) {
                    if (!task.response.success) {
                        if (memberCallback != null) {
                            memberCallback.onError(task.response.getErrorMessage());
                        }
                    }
                }
            });
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Removes any pending run first, so at most one tick is queued.
     */
    private void scheduleHeartbeat() {
        handler.removeCallbacks(heartbeatTask);
        handler.postDelayed(heartbeatTask, kHeartbeatInterval);
    }

    private void cancelHeartbeat() {
        handler.removeCallbacks(heartbeatTask);
    }

    private void reportError(int code, Exception exception) {
        notifyError(code, exception.getMessage());
    }

    /**
     * Calls onMemberUpdated for each entry's uid and starcn with animation on; without a
     * memberCallback the update is dropped.
     */
    private void addStars(JSONArray uids) {
        if (uids != null && memberCallback != null) {
            for (int i = 0; i < uids.length(); ++i) {
                JSONObject entry = uids.optJSONObject(i);
                memberCallback.onMemberUpdated(entry.optLong("uid"), entry.optInt("starcn"), true);
            }
        }
    }

    private void notifyError(int code, String reason) {
        if (listener != null) {
            listener.onRoomError(code, reason);
        }
    }

    public void notifyMessage(String text) {
        if (listener != null) {
            listener.onChatMessage(text);
        }
    }

    public void stopAgora() {
        rtcEngine.switchCamera2();
    }

    /**
     * Reads the key from ent.key in the reply. A malformed reply and a failed request both end as
     * error 1, and then no channel is joined.
     */
    private void fetchAgoraKey() {
        ApiClient.post("/rtc/agora/key", new JSONObject(), new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.response.success) {
                    try {
                        String key = task.response.json.getJSONObject("ent").getString("key");
                        joinChannel(key);
                    } catch (JSONException e) {
                        reportError(1, e);
                    }
                } else {
                    notifyError(1, task.response.getErrorMessage());
                }
            }
        });
    }

    /**
     * The same key is passed as the app id and as the channel key. Surfaces are bound before
     * joining. Profile 2 is used in the servicer app or for role 1, and profile 3 otherwise.
     */
    private void joinChannel(String key) {
        rtcEngine.setAppId(key);

        updateSurfaces();

        if (BaseApplication.isServicerApp() || role == 1) {
            rtcEngine.setProfile(2);
        } else {
            rtcEngine.setProfile(3);
        }

        rtcEngine.joinChannel2(userId, roomId, key);
    }

    /**
     * The local surface is looked up by userId and may be null when the map has no such entry.
     */
    private void updateSurfaces() {
        // Local
        rtcEngine.setLocalVideoEnabled(true);
        rtcEngine.setupLocalVideo(surfaceViews.get(userId));

        // Remote
        for (Long uid : surfaceViews.keySet()) {
            if (uid != userId) {
                rtcEngine.setupRemoteVideo(surfaceViews.get(uid), uid);
            }
        }
    }

    /**
     * Acts only on the first call. It detaches from the engine, cancels the heartbeat and stops
     * playback before leaving the channel, then unregisters the chat and push listeners, deletes
     * the cached files and posts the leave request. The callback reports the server's result.
     */
    public void leave(final LeaveCallback callback) {
        if (!destroyed) {
            destroyed = true;

            rtcEngine.removeListener(this);
            cancelHeartbeat();
            stopPlayback();
            rtcEngine.leaveChannel2(roomId);

            // Not cancelled anywhere, so the log upload still runs one second after leaving.
            handler.postDelayed(logUploadTask, 1000);

            ServiceLocator.getFileStore().removeListener(ChatType.kClassRoomGroup, this);
            PushDispatcher.unregisterListener(PushType.kCourseClassRoom, this);

            for (File file : recordedFiles) {
                if (file.exists()) {
                    file.delete();
                }
            }

            JSONObject params = new JSONObject();
            try {
                params.put("roomid", roomId);
                ApiClient.post("/rtc/multi/room/leave", params, new HttpTask.HttpTaskCallback() {
                    @Override
                    public void onTaskFinish(HttpTask task) {
                        if (task.response.success) {
                            if (callback != null) {
                                callback.onLeaveSucceeded(roomId);
                            }
                        } else {
                            if (callback != null) {
                                callback.onLeaveFailed(task.response.getErrorMessage());
                            }
                        }
                    }
                });
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Uploads the engine log only when its size is between 1 and 1,048,576 bytes (128 * 8 * 1024).
     * The file name joins room and user, e.g. room 42 and user 7 give "42_7_seminar.log". No
     * callback is passed, so the result is not observed.
     */
    private void uploadAgoraLog() {
        File logFile = new File(BaseApplication.getInstance().getFilesDir(), "agora-sdk.log");
        if (logFile.exists() && logFile.length() != 0 && logFile.length() <= (128 * 8 * 1024)) {
            ArrayList<NetClient.FormPart> params = new ArrayList<>();
            String filename = roomId + "_" + userId + "_seminar.log";
            JSONObject parameters = new JSONObject();
            try {
                parameters.put("busstype", "agora_log");
                parameters.put("filename", filename);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            NetClient.FormPart logPart = new NetClient.FormPart(logFile, "data", "application/octet-stream");
            params.add(logPart);
            ApiClient.postMulti("/upload/file", params, parameters, null);
        }
    }

    /**
     * Each successful tick replaces the whole snapshot, dropping any local-only edits, and applies
     * it before the callback runs.
     */
    public void sendHeartbeat(final TaskCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("roomid", roomId);
            params.put("videostatus", videoEnabled ? 1 : 2);
            ApiClient.post("/rtc/multi/room/tick", params, new HttpTask.HttpTaskCallback() {
                @Override
                public void onTaskFinish(HttpTask task) {
                    if (task.response.success) {
                        snapshot = ClassRoomSnapshot.parse(task.response.json);
                        applySnapshot();
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } else {
                        if (callback != null) {
                            callback.onFailure(task.response.getErrorMessage());
                        }
                    }
                }
            });
        } catch (JSONException e) {
            if (callback != null) {
                callback.onFailure(e.getMessage());
            }
        }
    }

    /**
     * Replaces and applies the snapshot on success, in the same way as a heartbeat; failures are
     * silent.
     */
    private void fetchMembers(String context) {
        JSONObject params = new JSONObject();

        try {
            params.put("roomid", roomId);
            if (context != null) {
                params.put("context", context);
            }
            ApiClient.post("/rtc/multi/room/users", params, new HttpTask.HttpTaskCallback() {
                @Override
                public void onTaskFinish(HttpTask task) {
                    if (task.response.success) {
                        snapshot = ClassRoomSnapshot.parse(task.response.json);
                        applySnapshot();
                    }
                }
            });
        } catch (JSONException e) {
        }
    }

    /**
     * Sets the engine state for every uid in surfaceViews, then calls each listener that is set:
     * ready, whiteboard, members (animation off), all-audio state and positions. They run on every
     * apply, even when nothing changed.
     */
    private void applySnapshot() {
        for (Long uid : surfaceViews.keySet()) {
            // This local videoEnabled hides the field, so the local camera follows the snapshot
            // through isVideoVisible, not the flag held by setVideoEnabled.
            boolean videoEnabled = isVideoVisible(uid);
            boolean muteAudio = isAudioClosed(uid);

            if (uid == userId) {
                rtcEngine.setLocalVideoEnabled(videoEnabled);
                rtcEngine.setLocalAudioEnabled(!muteAudio);
            } else {
                rtcEngine.setRemoteVideoMuted(uid, videoEnabled);
                rtcEngine.setRemoteAudioMuted(uid, !muteAudio);
            }
        }

        if (readyListener != null) {
            readyListener.onUpdated(this);
        }

        if (whiteboardListener != null) {
            whiteboardListener.onWhiteboardUpdated(this, snapshot.getWhiteboardVersion(), snapshot.getDrawState());
        }

        if (memberCallback != null) {
            for (ClassRoomSnapshot.ClassRoomMember member : snapshot.getMembers()) {
                memberCallback.onMemberUpdated(member.uid, member.starCount, false);
            }
        }

        if (audioStateListener != null) {
            audioStateListener.onAudioStateChanged(snapshot.isAllAudioClosed());
        }

        if (videoPositionListener != null) {
            for (ClassRoomSnapshot.ClassRoomMember member : snapshot.getMembers()) {
                videoPositionListener.onPositionChanged(member.uid, member.locX, member.locY);
            }
        }
    }

    /**
     * The first tick goes out at once, and the 30 s cycle is scheduled only if it succeeds. A
     * failure reports error 1, and no further ticks are queued.
     */
    private void startHeartbeat() {
        sendHeartbeat(new TaskCallback() {
            @Override
            public void onSuccess() {
                if (!destroyed) {
                    scheduleHeartbeat();
                }
            }

            @Override
            public void onFailure(String reason) {
                notifyError(1, reason);
            }
        });
    }

    /**
     * Does nothing when the value is unchanged. Otherwise it updates the engine and re-applies the
     * snapshot first, then posts to the server and ignores the reply.
     */
    public void setVideoEnabled(boolean videoEnabled) {
        if (this.videoEnabled != videoEnabled) {
            this.videoEnabled = videoEnabled;

            rtcEngine.setLocalVideoEnabled(videoEnabled);
            applySnapshot();

            JSONObject params = new JSONObject();
            try {
                params.put("roomid", roomId);
                params.put("video", videoEnabled);
                ApiClient.post("/rtc/multi/room/openvideo", params, new HttpTask.HttpTaskCallback() {
                    @Override
                    public void onTaskFinish(HttpTask result) {
                    }
                });
            } catch (JSONException e) {
            }
        }
    }

    public void setSurfaceViews(Map<Long, SurfaceView> surfaceViews) {
        this.surfaceViews = surfaceViews;
    }

    /**
     * The room owner needs only video on; any other member also needs showvideo set.
     */
    private boolean isVideoVisible(long uid) {
        if (uid == ownerId) {
            return snapshot.isVideoOn(uid);
        } else {
            return snapshot.isVideoOn(uid) && snapshot.isShowVideo(uid);
        }
    }

    /**
     * The local user is answered from the local flag, not from the snapshot.
     */
    public boolean isVideoEnabled(long uid) {
        if (uid == userId) {
            return videoEnabled;
        } else if (uid == ownerId) {
            return snapshot.isVideoOn(uid);
        }

        return snapshot.isShowVideo(uid) && snapshot.isVideoOn(uid);
    }

    /**
     * The local user always counts as a member, even before any snapshot lists them.
     */
    public boolean isMember(long uid) {
        if (uid == userId) {
            return true;
        }

        return snapshot.hasMember(uid);
    }

    public boolean hasVideo(long uid) {
        return snapshot.isVideoOn(uid);
    }

    /**
     * Returns the current snapshot's own map; a new map takes its place after every snapshot
     * replacement.
     */
    public HashMap<Long, Integer> getUserColors() {
        return snapshot.getUserColorMap();
    }

    public boolean isAudioClosed(long uid) {
        return snapshot.isAudioClosed(uid);
    }

    public boolean isAllAudioMuted() {
        return snapshot.isAllAudioClosed();
    }

    public boolean isPaintbrushClosed(long uid) {
        return snapshot.isPaintbrushClosed(uid);
    }

    public int getUserColor(long uid) {
        return snapshot.getUserColor(uid);
    }

    /**
     * From Idle, the audio is cached first, and the state stays Idle until caching completes, so a
     * second call in between starts another cache request. Only a completion whose path matches
     * the audio URL starts playback. The file is kept for deletion at leave, or deleted at once if
     * the session is already destroyed. From Playing or Pausing, a call toggles between pause and
     * resume.
     */
    public void togglePlayback(MediaInfo mediaInfo) {
        if (this.playState == PlayState.Idle) {
            if (mediaInfo != null) {
                final MediaInfo finalMediaInfo = mediaInfo;
                CacheManager.getInstance().cacheAsync(mediaInfo.getAudioUrl(), new CacheManager.CacheCallback() {
                    @Override
                    public void onComplete(String path) {
                        if (path.equals(finalMediaInfo.getAudioUrl())) {
                            File file = CacheManager.getInstance().getCachedFile(finalMediaInfo.getAudioUrl());
                            if (file != null) {
                                if (destroyed) {
                                    file.delete();
                                    return;
                                }
                                recordedFiles.add(file);
                                playState = PlayState.Playing;
                                if (playbackListener != null) {
                                    playbackListener.onResume();
                                }
                                rtcEngine.playAudioMixing(file.getAbsolutePath());
                            }
                        }
                    }
                });
            }
        } else if (playState == PlayState.Playing) {
            playState = PlayState.Pausing;
            if (playbackListener != null) {
                playbackListener.onPause();
            }
            rtcEngine.pauseMixing();
        } else if (playState == PlayState.Pausing){
            playState = PlayState.Playing;
            if (playbackListener != null) {
                playbackListener.onResume();
            }
            rtcEngine.resumeMixing();
        }
    }

    /**
     * Any state other than Idle goes to Idle, stops mixing and reports a pause; when already Idle
     * it does nothing.
     */
    public void stopPlayback() {
        if (playState != PlayState.Idle) {
            playState = PlayState.Idle;
            rtcEngine.stopMixing();

            if (playbackListener != null) {
                playbackListener.onPause();
            }
        }
    }

    public void setPlaybackListener(PlaybackListener playbackListener) {
        this.playbackListener = playbackListener;
    }

    /**
     * Picks "text" when the display language is Chinese, else "texten".
     */
    @Override
    public void onPush(PushType type, int msgType, JSONObject content) {
        if (type == PushType.kCourseClassRoom) {
            String msg = DisplayUtils.isChinese() ? content.optString("text") : content.optString("texten");
            notifyMessage(msg);
        }
    }
}
