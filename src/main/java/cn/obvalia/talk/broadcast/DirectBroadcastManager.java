/*
 * Tracks one live broadcast room for the current user. It keeps a shared RoomInfo, the live
 * channel, a purchase flag and a whiteboard sequence counter, and turns server replies and pushed
 * chat messages into listener callbacks. enterRoom fetches room data, arms an optional
 * paid-viewing timer, publishes the channel, starts a repeating heart beat and then loads
 * whiteboard state. handleChatMessage filters incoming messages by room id and dispatches them by
 * type and by whether the user owns the room. The host starts and stops the broadcast, while
 * viewers learn of state changes from heart beat replies. leaveRoom stops the heart beat, drops
 * most listeners and exits.
 */
package cn.obvalia.talk.broadcast;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import cn.cydevex.account.AccountManager;
import cn.cydevex.net.HttpTask;
import cn.cydevex.util.image.DrawableUtils;
import cn.cydevex.util.Logger;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.chat.message.ChatMessage;
import cn.obvalia.talk.chat.message.ChatMessages;
import cn.obvalia.talk.chat.message.ChatType;
import cn.obvalia.talk.chat.message.MessageType;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.drawing.DrawPath;
import cn.obvalia.talk.drawing.ViewRect;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.teacher.FollowManager;
import cn.obvalia.talk.ui.dialog.AskQuestionDialog;
import cn.obvalia.talk.ui.pay.RechargeActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.api.LivecastApi;
import cn.obvalia.talk.ui.utils.picture.PictureContent;
import cn.obvalia.talk.ui.utils.picture.PictureSource;
import cn.obvalia.talk.ui.utils.picture.PictureUploader;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class manages the "room information", "channel", "chat messages", "group members" of
 * direct broadcast.
 */
public class DirectBroadcastManager {

    /**
     * Updated in place through copyFrom and setState and never reassigned after construction, so
     * the reference returned by getRoomInfo stays the one being updated.
     */
    private RoomInfo roomInfo;
    /**
     * Set only when the enter reply carries a channel object. Until then it is null, which makes
     * hasChannel and isChannelAvailable false.
     */
    private LiveChannel channelInfo;
    /**
     * Room key passed to the server when entering.
     */
    private String roomId;
    /**
     * Becomes true only after a successful enter request, and is set back to false when an enter
     * request fails.
     */
    private boolean entered = false;
    /**
     * Set when the enter request returns code 3 or when the paid-viewing timer fires. It is
     * cleared by a successful payment or by an enter that arms no timer. While it is set,
     * isChannelAvailable reports false.
     */
    private boolean needPurchase = false;
    private ChatMessages chatManager;
    private AccountManager accountManager;
    private FollowManager followManager;
    private ChatMessageListener chatListener;
    private RoomEnterListener roomEnterListener;
    private ChannelChangeListener channelListener;
    private LiveTimeListener heartBeatListener;
    private PurchaseListener purchaseListener;
    private DirectBroadcastListener listener;
    private MemberUpdateListener memberListener;
    private String whiteboard;

    /**
     * Each outgoing whiteboard update pre-increments this value. loadRoomInfo applies a received
     * draw state only when its seq is not lower, then adopts that seq. For example, at 5 a state
     * with seq 3 is ignored, while seq 5 or 7 is applied.
     */
    private long sequence = 0;

    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * builds this manager, and both delayed tasks below run on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Each run performs one beat, and heartBeat reposts this task, forming the repeating loop that
     * cancelHeartBeat breaks.
     */
    private Runnable heartBeatTask = new Runnable() {
        @Override
        public void run() {
            heartBeat();
        }
    };
    /**
     * Posted by enterRoom for a viewer of a live paid room, with the room's tip seconds as the
     * delay. When it fires, viewing requires payment.
     */
    private Runnable purchaseTask = new Runnable() {
        @Override
        public void run() {
            needPurchase = true;
            notifyNeedPurchase();
        }
    };

    /**
     * The chat store is looked up by the room's lid with the broadcast group chat type, so the
     * messages of this room share one stored history.
     */
    public DirectBroadcastManager(RoomInfo info, String key) {
        roomId = key;
        roomInfo = info;
        chatManager = ServiceLocator.getFileStore().getChatMessages(info.getLid(), ChatType.kDirectBroadcastGroup);
        accountManager = ServiceLocator.getHttpClient();
        followManager = ServiceLocator.getSessionStore();
    }

    /**
     * Stores the new live viewer count in roomInfo before telling the member listener, so a
     * listener reading roomInfo sees the same number.
     */
    private void notifyMemberUpdate(int liveCn) {
        Logger.debug("notifyMemberUpdate: ");
        roomInfo.setLiveCn(liveCn);
        if (memberListener != null) {
            memberListener.onMemberUpdate(liveCn);
        }
    }

    /**
     * Fetches room info and whiteboard state. Room fields are copied into the shared record and
     * reported through notifyRoomEnter(false). The ext object carries whiteboard data in one of
     * two forms. With no drawstate, it holds a whiteboard image and a drawinfos array of paths.
     * With a drawstate JSON, it holds an image url, paths and an optional view area, applied only
     * if not older than the local sequence.
     */
    private void loadRoomInfo(long lid) {
        LivecastApi.getLivecastInfo(BaseApplication.getInstance(), lid, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    JSONObject jsonObject = task.result.data.optJSONObject("ent").optJSONObject("info");
                    RoomInfo info = new RoomInfo().parse(jsonObject);
                    if (info != null) {
                        roomInfo.copyFrom(info);
                        notifyRoomEnter(false);
                    }
                    JSONObject headObject = task.result.data.optJSONObject("ext");
                    if (headObject != null) {
                        String drawState = headObject.optString("drawstate");
                        // An empty drawstate selects the layout where whiteboard and drawinfos sit
                        // directly under ext.
                        if (TextUtils.isEmpty(drawState)) {
                            notifyWhiteboard(headObject.optString("whiteboard"));
                            String drawInfos = headObject.optString("drawinfos");
                            if (drawInfos != null) {
                                try {
                                    // Each array element is itself a JSON string, so it is parsed
                                    // again into an object before DrawPath reads it.
                                    JSONArray jsonList = new JSONArray(drawInfos);
                                    for (int i = 0; i < jsonList.length(); i++) {
                                        DrawPath path = new DrawPath().parse(new JSONObject(jsonList.getString(i)));
                                        notifyDrawPath(path);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            try {
                                JSONObject drawStateJson = new JSONObject(drawState);

                                long seq = drawStateJson.optLong("seq", 0);
                                // Keeps an older board from being replayed over newer local edits.
                                // An equal seq is still applied.
                                if (sequence <= seq) {
                                    sequence = seq;

                                    notifyWhiteboard(drawStateJson.optString("imageurl"));
                                    if (drawStateJson.has("paths")) {
                                        JSONArray jsonList = new JSONArray(drawStateJson.optString("paths"));
                                        for (int i = 0; i < jsonList.length(); i++) {
                                            DrawPath path = new DrawPath().parse(new JSONObject(jsonList.getString(i)));
                                            notifyDrawPath(path);
                                        }
                                    }
                                    if (drawStateJson.has("viewarea")) {
                                        notifyViewArea(new ViewRect().parse(drawStateJson.optJSONObject("viewarea")));
                                    }
                                }
                            } catch (JSONException e) {

                            }
                        }
                    }
                }
            }
        });
    }

    private void notifyAnswerQuestion(GroupMember user, QuestionInfo questionInfo) {
        if (listener != null) {
            listener.onAnswerQuestion(user, questionInfo);
        }
    }

    /**
     * Marks the room live before notifying, so a listener that reads roomInfo in onStart already
     * sees the live state.
     */
    private void notifyStart(LiveChannel liveChannel) {
        Logger.debug("notifyStart: " + liveChannel.getLivePull());
        roomInfo.setState(RoomInfo.RoomState.kLive);
        if (listener != null) {
            listener.onStart(liveChannel);
        }
    }

    private void notifyDrawPath(DrawPath path) {
        if (listener != null) {
            listener.onDrawPath(path);
        }
    }

    private void notifyViewArea(ViewRect rect) {
        if (listener != null) {
            listener.onViewArea(rect);
        }
    }

    /**
     * The room enter listener hears every call, both the initial enter (true) and later info
     * reloads (false). The main listener only hears the true case.
     */
    private void notifyRoomEnter(boolean isEnter) {

        if (roomEnterListener != null) {
            roomEnterListener.onRoomEnterChanged(roomInfo, isEnter);
        }

        if (isEnter) {
            Logger.debug("notifyRoomEnter");

            if (listener != null) {
                listener.onRoomEntered();
            }
        }
    }

    private void notifyNewQuestion(int cn) {
        if (listener != null) {
            listener.onNewQuestion(cn);
        }
    }

    private void notifyChannelChanged(boolean isHost) {
        Logger.debug("notifyChannelChanged");
        if (channelListener != null) {
            channelListener.onChannelChanged(channelInfo, isHost);
        }
    }

    /**
     * Handle received ChatMessage.
     *
     * @param msg ChatMessage to handle
     * @return True if msg is handled, false otherwise
     */
    private boolean handleMessage(ChatMessage msg) throws JSONException {
        // Starts as handled, and each branch that ignores the message clears it. Several types
        // depend on role. A new question count is handled only for the room owner, while answers,
        // question closes and room info updates are handled only for other users. A kick counts
        // only when opuid equals the current user id.
        boolean handled = true;
        MessageType type = msg.getMessageType();
        String msgContent = msg.getContent();
        if (type == MessageType.kStartDirectBroadcasting) {
            // Start message content carries the channel object under "channel".
            JSONObject jsonObject = new JSONObject(msgContent);
            notifyStart(LiveChannel.parse(jsonObject.optJSONObject("channel")));
        } else if (msg.getMessageType() == MessageType.kStopDirectBroadcasting) {
            notifyStop();
        } else if (msg.getMessageType() == MessageType.kMemberUpdate) {
            // The viewer count is read from "livecn". optInt gives 0 when the key is missing.
            notifyMemberUpdate(new JSONObject(msgContent).optInt("livecn"));
        } else if (msg.getMessageType() == MessageType.kText ||
                msg.getMessageType() == MessageType.kPicture ||
                msg.getMessageType() == MessageType.kLiveCastAlert) {
            notifyChatMessage(msg);
        } else if (msg.getMessageType() == MessageType.kKickedFromRoom) {
            JSONObject jsonObject = new JSONObject(msgContent);
            long opuid = jsonObject.optLong("opuid");
            if (opuid == ServiceLocator.getHttpClient().getUserId()) {
                notifyKickedOut();
            } else {
                handled = false;
            }
        } else if (msg.getMessageType() == MessageType.kDirectBroadcastRoomInfoUpdate) {
            if (roomInfo.getUid() != ServiceLocator.getHttpClient().getUserId()) {
                // Reloads from the server rather than reading the message content, so viewers get
                // the full current info and whiteboard state.
                loadRoomInfo(roomInfo.getLid());
            } else {
                handled = false;
            }
        } else if (msg.getMessageType() == MessageType.kDirectBroadcastingNewQuestion) {
            if (roomInfo.getUid() == ServiceLocator.getHttpClient().getUserId()) {
                JSONObject jsonObject = new JSONObject(msgContent);
                notifyNewQuestion(jsonObject.optInt("cn"));
            } else {
                handled = false;
            }
        } else if (msg.getMessageType() == MessageType.kDirectBroadcastingAnswerQuestion) {
            if (roomInfo.getUid() != ServiceLocator.getHttpClient().getUserId()) {
                JSONObject jsonObject = new JSONObject(msgContent);
                // parseJson accepts a missing "ques" object and then keeps default field values.
                QuestionInfo info = new QuestionInfo().parseJson(jsonObject.optJSONObject("ques"));
                notifyAnswerQuestion(new GroupMember().fromJson(jsonObject.optJSONObject("user")), info);
            } else {
                handled = false;
            }
        } else if (msg.getMessageType() == MessageType.kDirectBroadcastingCloseQuestion) {
            if (roomInfo.getUid() != ServiceLocator.getHttpClient().getUserId()) {
                //如果是关闭当前问题，直接回调即可。
                notifyQuestionClosed();
            } else {
                handled = false;
            }
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Adds the message to the stored history before calling the listener, so the listener already
     * finds it in getChatManager.
     */
    private void notifyChatMessage(ChatMessage chatMessage) {
        Logger.debug("notify chatMessage: "+chatMessage.getContent());
        if (chatManager != null) {
            chatManager.addMessage(chatMessage);
        }

        if (chatListener != null) {
            chatListener.onChatMessage(chatMessage);
        }
    }

    /**
     * Sends chat text, or null for a plain host beat, through the anchor heart state call,
     * together with the room's lid and current state code.
     */
    private void sendTextMessage(String content) {
        long lid = roomInfo.getLid();
        int state = roomInfo.getState().getCode();
        LivecastApi.setAnchorHeartState(BaseApplication.getInstance(), lid, state, content, null);
    }

    private void notifyErrorEnter(String msg) {
        Logger.debug("notifyErrorEnter: " + msg);
        if (listener != null) {
            listener.onEnterError(msg);
        }
    }

    private void notifyStartError(String msg) {
        Logger.debug("notifyStartError: " + msg);
        if (listener != null) {
            listener.onStartError(msg);
        }
    }

    private void notifyWhiteboard(String imageUrl) {
        if (listener != null) {
            listener.onWhiteboard(imageUrl);
        }
    }

    //
    // Heart beat
    //

    // Reset the heart beat
    private void restartHeartBeat() {
        // Removing any pending task first keeps only one beat chain alive. Without it, each call
        // would add another repeating loop.
        cancelHeartBeat();
        heartBeat();
    }

    // Do the heart beat
    private void heartBeat() {
        // Reports live-time status on each beat, so listeners get one update per interval.
        if (heartBeatListener != null) {
            heartBeatListener.onLiveTimeChanged(isInLiveTime(), getRemainingTime());
        }
        if (isHost()) {
            sendTextMessage(null);
        } else {
            audienceHeartBeat();
        }
        // The owner beats every 30 seconds, everyone else every 60 seconds.
        handler.postDelayed(heartBeatTask, isOwner() ? 30 * 1000 : 60 * 1000);
    }

    /**
     * true if the current user is owner of this direct broadcasting
     *
     * @return true/false
     */
    private boolean isOwner() {
        return roomInfo != null &&
                roomInfo.getUid() == ServiceLocator.getHttpClient().getUserId();
    }

    // heart beat and notify start of direct broadcasting
    private void audienceHeartBeat() {
        // Reports the viewer's current state code and reads the server's state from "ent". A
        // missing state is treated as idle.
        LivecastApi.setUserHeartState(BaseApplication.getInstance(), roomInfo.getLid(), roomInfo.getState().getCode(), new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    JSONObject obj = task.result.data.optJSONObject("ent");
                    if (obj == null) {
                        Logger.error("Unexpected response in doHeartBeatAudience: " + task.result.data);
                    } else {
                        RoomInfo.RoomState state = RoomInfo.RoomState.fromCode(obj.optInt("state", RoomInfo.RoomState.kIdle.getCode()));
                        RoomInfo.RoomState originState = roomInfo.getState();
                        if (state == originState) {
                            Logger.info("doHeartBeatAudience: same status so need not update");
                        } else {
                            roomInfo.setState(state);
                            // Only idle to live and live to idle trigger callbacks, and other
                            // changes are just stored. The idle to live start also needs a channel
                            // object in the reply.
                            if (originState == RoomInfo.RoomState.kIdle && state == RoomInfo.RoomState.kLive) {
                                JSONObject channelObject = obj.optJSONObject("channel");
                                if (channelObject != null) {
                                    LiveChannel channelInfo = LiveChannel.parse(channelObject);
                                    notifyStart(channelInfo);
                                }
                            } else if (originState == RoomInfo.RoomState.kLive && state == RoomInfo.RoomState.kIdle) {
                                Logger.debug("kLiveHeartBeatUser stop");
                                notifyStop();
                            }
                        }
                    }
                }
            }
        });
    }

    // Cancel the heart beat immediately
    private void cancelHeartBeat() {
        // Drops only the pending beat. A request already sent still completes its callback.
        handler.removeCallbacks(heartBeatTask);
    }

    private void notifyNeedPurchase() {
        Logger.debug("notifyNeedPurchase");
        if (purchaseListener != null) {
            purchaseListener.onPurchaseNeeded();
        }
    }

    //
    // Stop
    //

    private void notifyStop() {
        Logger.debug("notifyStop: ");
        roomInfo.setState(RoomInfo.RoomState.kIdle);
        if (listener != null) {
            listener.onStop2();
        }
    }

    private void notifyKickedOut() {
        Logger.debug("notify kickout: ");
        if (listener != null) {
            listener.onKicked();
        }
    }

    private void notifyQuestionClosed() {
        if (listener != null) {
            listener.onQuestionClosed();
        }
    }

    /**
     * Called by leaveRoom so that callbacks arriving after leaving reach none of these listeners.
     */
    private void clearListeners() {
        heartBeatListener = null;
        listener = null;
        channelListener = null;
        roomEnterListener = null;
        purchaseListener = null;

        listener = null;
        chatListener = null;
    }

    /**
     * Enters the direct broadcasting room and loads its room information.
     */
    void enterRoom() {
        final long lid = roomInfo.getLid();
        // Passed to enterLivecast as true when the current user is the room owner.
        boolean enterLive = isHost();
        LivecastApi.enterLivecast(BaseApplication.getInstance(), enterLive, lid, roomId, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    // Set as soon as the call succeeds, even when the reply lacks "ent".
                    entered = true;
                    if (task.result.data.has("ent")) {
                        JSONObject jsonObject = task.result.data.optJSONObject("ent");
                        JSONObject jsonExt = task.result.data.optJSONObject("ext");
                        boolean isFollowed = false;
                        if (jsonExt != null) {
                            isFollowed = jsonExt.optBoolean("isfollowed", false);
                        }
                        // The follow mark is stored against the room owner's uid, from
                        // ext.isfollowed, which defaults to false.
                        long tid = roomInfo.getUid();
                        if (isFollowed) {
                            followManager.markFollowed(tid);
                        } else {
                            followManager.unmarkFollowed(tid);
                        }

                        RoomInfo info = new RoomInfo().parse(jsonObject.optJSONObject("info"));
                        roomInfo.copyFrom(info);

                        // tip is used as seconds before payment is required. For example, tip 120
                        // posts purchaseTask after 120000 ms.
                        int tip = jsonObject.optInt("tip");
                        roomInfo.setTip(tip);

                        Logger.debug("purchase: mRoomInfo.getTip:" + roomInfo.getTipCount());
                        // The timer is armed only for viewers, when the tip count is positive and
                        // the room is live. Otherwise no purchase is required.
                        if (!isHost()
                                && roomInfo.getTipCount() > 0
                                && roomInfo.getState() == RoomInfo.RoomState.kLive) {
                            handler.postDelayed(purchaseTask, tip * 1000);
                        } else {
                            needPurchase = false;
                        }

                        // Listeners learn of the enter before the channel is published, so
                        // onRoomEntered runs while channelInfo may still be null.
                        notifyRoomEnter(true);
                        JSONObject channelObject = jsonObject.optJSONObject("channel");
                        if (channelObject != null) {
                            Logger.debug("channelObject:" + channelObject.toString());
                            channelInfo = LiveChannel.parse(channelObject);
                            notifyChannelChanged(true);
                        }

                        // The heart beat and whiteboard load start only after a full successful
                        // enter, and a failed enter starts neither.
                        restartHeartBeat();
                        loadRoomInfo(lid);
                    } else {
                        notifyErrorEnter("has no ent");
                    }
                } else {
                    // code 3: payment is required to enter
                    if (task.result.code == 3) {
                        entered = false;
                        needPurchase = true;
                        notifyNeedPurchase();
                    } else {
                        entered = false;
                        notifyErrorEnter(task.result.errorMessage());
                    }
                }
            }
        });
    }

    //
    // Purchase
    //

    /**
     * Try purchase to continue watching and entering the direct broadcasting room
     */
    public void payToContinue(final Activity activity,
                              final LivecastApi.BuyCallback callback) {
        final RoomInfo info = roomInfo;
        EventReporter.reportEvent(activity, "tab_live_cast_player", "点击付费继续观看");
        // Buys or enrolls using the room's price and free flag for this room and owner. On success
        // the purchase flag is cleared, the listener is told, and the room is entered again so the
        // channel, timer and heart beat are set up afresh.
        LivecastApi.enrollOrBuy(activity, info.getPrice(), info.isFree(), 0L,
                info.getLid(), info.getUid(),
                2, callback,
                new HttpTask.HttpTaskCallback() {
                    @Override
                    public void onTaskFinish(HttpTask task) {
                        if (task.result.success) {
                            EventReporter.reportEvent(activity, "tab_live_cast_player", "付费成功");
                            needPurchase = false;

                            if (purchaseListener != null) {
                                purchaseListener.onPurchaseSuccess();
                            }

                            enterRoom();
                        } else {
                            if (purchaseListener != null) {
                                purchaseListener.onPurchaseFailed(task.result.errorMessage());
                            }
                        }
                    }
                });
    }

    /**
     * Try purchase to ask a question
     */
    public void requestPurchase(final Activity activity, final String question,
                                int fromType, final LivecastApi.AskCallback callback) {
        final RoomInfo info = roomInfo;
        // A question with price 0 is sent at once. A paid one first shows a confirm dialog with
        // the room's good rate and is sent only on confirm. Choosing to top up opens recharge with
        // the amount the dialog passes.
        if (info.getPriceQuestion() == 0) {
            LivecastApi.askQuestion(info.getLid(), question, info.getPriceQuestion(), callback);
        } else {
            AskQuestionDialog dlg = AskQuestionDialog.show(activity.getString(AppResources.StringRes.direct_broadcasting_ask_dialog_title),
                    info.getGoodRate(), activity, new AskQuestionDialog.Callback() {
                @Override
                public void onCancel() {

                }

                @Override
                public void onConfirm(boolean isconfirm) {
                    if (isconfirm) {
                        LivecastApi.askQuestion(info.getLid(), question, info.getPriceQuestion(), callback);

                    } else {
                        EventReporter.reportEvent(activity, "tab_live_cast_player", "付费时取消支付");
                    }
                }

                @Override
                public void onTopUp(double needCompensation) {
                    RechargeActivity.open(activity, needCompensation, fromType);
                }
            });
            dlg.setConfirmTextColor(AppResources.ColorResources.main_green);
        }
    }

    //
    // Setters
    //

    public void setChannelListener(ChannelChangeListener listener) {
        this.channelListener = listener;
    }

    public void setMemberListener(MemberUpdateListener listener) {
        this.memberListener = listener;
    }

    public void setRoomEnterListener(RoomEnterListener listener) {
        this.roomEnterListener = listener;
    }

    public void setLiveTimeListener(LiveTimeListener listener) {
        this.heartBeatListener = listener;
    }

    /**
     * Compresses the picture into a cache file named by the current millisecond timestamp and
     * uploads that file. It then reports the origin url parsed from the upload result.
     */
    public void uploadPicture(final PictureSource.LocalPicture picture, final PictureUploadListener listener) {
        long timeStamp = System.currentTimeMillis();
        String cpcPath = ServiceLocator.getAccountStore().getCacheDir() + timeStamp;

        if ((DrawableUtils.compress(new File(picture.getPath()), new File(cpcPath), DrawableUtils.DEFAULT_COMPRESS))) {
            PictureContent content = new PictureContent(cpcPath, cpcPath);
            PictureUploader.uploadPicture(content.toJson().toString(), new PictureUploader.UploadCallback() {
                @Override
                public void onSuccess(String url) {
                    PictureContent content = new PictureContent().fromJson(url);
                    if (listener != null) {
                        listener.onUploaded(content.getOriginUrl());
                    }
                }

                @Override
                public void onFailure(String errorMsg) {
                    if (listener != null) {
                        listener.onUploadFailed(errorMsg);
                    }
                }
            });
        }
    }


    public void setPurchaseListener(PurchaseListener listener) {
        this.purchaseListener = listener;
    }

    public void setListener(DirectBroadcastListener listener) {
        this.listener = listener;
    }

    /**
     * Chat text goes through the same call the host heart beat uses.
     */
    void sendChat(String content) {
        sendTextMessage(content);
    }

    /**
     * Sends a text whiteboard update with no paths or view area, under the next sequence number.
     */
    public void sendRoomMessage(String message, LivecastApi.WhiteboardCallback callback) {
        LivecastApi.setWhiteboard(getRoomInfo().getLid(), null, null, message, ++sequence, callback);
    }

    /**
     * Sends paths and the view area with the current whiteboard image under the next sequence
     * number, so a later reload does not apply an older board. For example, sequence 4 sends 5.
     */
    public void sendDrawPaths(ArrayList<DrawPath> pathList, ViewRect viewRect,
                              LivecastApi.WhiteboardCallback callback) {
        LivecastApi.setWhiteboard(getRoomInfo().getLid(), pathList, viewRect, whiteboard, ++sequence, callback);
    }

    /**
     * Handle a chat message. If the message is directly related to this direct broadcasting room,
     * it will be parsed and dispatched.
     * @return True if this message belongs to this room and was handled.
     */
    boolean handleChatMessage(ChatMessage lastMessage) {
        // Returns false for messages of other rooms or when no room is set. Any exception while
        // handling, such as malformed JSON, is logged, and the message is still reported as
        // handled (true).
        boolean handled = false;
        if (roomInfo != null) {
            if (lastMessage.getChatId() == roomInfo.getLid()) {
                try {
                    return handleMessage(lastMessage);
                } catch (Exception e) {
                    Logger.error("Error for handle ChatMessage in DirectBroadcastingManager: "+lastMessage.getContent());
                    return true;
                }
            }
        }
        return handled;
    }

    /**
     * Stops the beats first, then drops listeners, then tells the server the user has left.
     */
    void leaveRoom() {
        cancelHeartBeat();
        clearListeners();
        LivecastApi.exitLivecast(BaseApplication.getInstance(), roomInfo.getLid(), null);
    }

    public void setWhiteboard(String whiteboard) {
        this.whiteboard = whiteboard;
    }

    /**
     * Starts the direct broadcasting. Only the host may start it, and only after the channel
     * is prepared.
     */
    void startLive() {
        // Throws if called by a non-owner or before a channel with a push url exists. The state is
        // set to live before the request. Success reports onStart with the stored channel, and
        // failure reports onStartError.
        if (!isHost()) {
            throw new IllegalStateException("Only host can start direct broadcasting");
        }
        if (!hasChannel()) {
            throw new IllegalStateException("Should prepare channel before directbroadcasting");
        }
        final BaseApplication context = BaseApplication.getInstance();
        final long lid = roomInfo.getLid();
        roomInfo.setState(RoomInfo.RoomState.kLive);
        LivecastApi.startLivecast(context, lid, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    notifyStart(channelInfo);
                } else {
                    notifyStartError(task.result.errorMessage());
                }
            }
        });
    }

    /**
     * Stops the direct broadcasting. Only the host may stop it.
     */
    void stopLive() {
        // Sets the state to idle locally before the request. A failed stop is only logged, and no
        // listener is called from here.
        if (!isHost()) {
            throw new IllegalStateException("Only host can stop direct broadcasting");
        }

        final BaseApplication context = BaseApplication.getInstance();
        final long lid = roomInfo.getLid();
        roomInfo.setState(RoomInfo.RoomState.kIdle);
        LivecastApi.stopLivecast(context, lid, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (!task.result.success) {
                    Logger.error("Error stop direct broadcasting: "+task.result.errorMessage());
                }
            }
        });
    }

    //
    // Callback Interfaces
    //

    public interface DirectBroadcastListener {
        /**
         * Most of these are fired from pushed chat messages, whiteboard data comes from
         * loadRoomInfo, and onStop2 comes from a stop message or from an audience heart beat that
         * sees live turn idle.
         */
        void onStartError(String msg);
        void onEnterError(String error);
        void onStop2();
        void onStart(LiveChannel channel);
        void onNewQuestion(int size);
        void onKicked();

        void onWhiteboard(String whiteboard);
        void onDrawPath(DrawPath path);
        void onViewArea(ViewRect rect);
        void onRoomEntered();

        void onAnswerQuestion(GroupMember user, QuestionInfo info);
        void onQuestionClosed();
    }

    public interface MemberUpdateListener {
        void onMemberUpdate(int size);
    }

    public interface RoomEnterListener {
        void onRoomEnterChanged(RoomInfo info, boolean isEnter);
    }

    public interface ChatMessageListener {
        void onChatMessage(ChatMessage msg);
    }

    public interface ChannelChangeListener {
        /**
         * Fired by enterRoom with available set to true when the enter reply carries a channel.
         */
        void onChannelChanged(LiveChannel channel, boolean available);
    }

    public interface PictureUploadListener {
        void onUploaded(String picPath);

        void onUploadFailed(String error);
    }

    public interface LiveTimeListener {
        /**
         * remainingTime is in seconds and becomes negative after the scheduled end.
         */
        void onLiveTimeChanged(boolean isInLiveTime, long remainingTime);
    }

    public interface PurchaseListener {
        /**
         * Fired from a code 3 enter failure or from the timer. The success and failure callbacks
         * come from payToContinue.
         */
        void onPurchaseNeeded();
        void onPurchaseFailed(String errorMsg);
        void onPurchaseSuccess();
    }

    //
    // Public getters
    //

    public boolean isEntered() {
        return entered;
    }

    public ChatMessages getChatManager() {
        return chatManager;
    }

    public RoomInfo getRoomInfo() {
        return roomInfo;
    }

    public LiveChannel getChannelInfo() {
        return channelInfo;
    }

    public boolean isHost() {
        // Uses the same comparison as isOwner, but through the stored account manager. It decides
        // host-only paths such as startLive and the host heart beat.
        return accountManager.getUserId() == roomInfo.getUid();
    }

    public boolean isChannelAvailable() {
        // A viewer can play only with a pull url and no pending purchase.
        return channelInfo != null && channelInfo.getLivePull() != null && !isNeedPurchase();
    }

    public boolean hasChannel() {
        // The host needs a push url, and startLive requires this.
        return channelInfo != null && channelInfo.getLivePush() != null;
    }

    /**
     * Times are in seconds since the epoch, and the window includes the start but excludes the
     * end. For example, with create time 1000 and duration 3600, now 4599 is inside and now 4600
     * is outside.
     */
    public boolean isInLiveTime() {
        long start = roomInfo.getCreateTime();
        long end = roomInfo.getCreateTime() + roomInfo.getDuration();
        long now = System.currentTimeMillis() / 1000;
        return now >= start && now < end;
    }

    public long getRemainingTime() {
        return roomInfo.getCreateTime() + roomInfo.getDuration() - System.currentTimeMillis() / 1000;
    }

    public boolean isNeedPurchase() {
        return needPurchase;
    }

    public String getWhiteboard() {
        return whiteboard;
    }
}
