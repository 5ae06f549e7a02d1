/*
 * Receives broadcasts from the push service and turns them into app state and messages. Intents
 * arrive either through the manifest-style onReceive or through the static dynamicReceiver, and
 * both paths go through handleIntent. handleIntent updates the static connection flag that
 * isConnected reads, posts a state-change event on the default EventBus, and then routes by
 * action. A client id goes to the service event bus, a heartbeat triggers a binding check, and a
 * push payload goes through handleMessage to PushDispatcher. Static sets of action ids and message
 * ids are shared by both receivers, so the same broadcast or message is handled once per process.
 */
package cn.obvalia.talk.receiver;

import de.greenrobot.event.EventBus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.cydevex.EnumHolder;
import cn.cydevex.util.Logger;
import cn.telnevia.push.manager.PushManager;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.message.PushDispatcher;

import java.io.UnsupportedEncodingException;
import java.util.HashSet;

/**
 * 接收穿透消息
 */
public class PushReceiver extends BroadcastReceiver {

    /**
     * Last known push connection state, kept in a static so isConnected can read it without a
     * receiver instance; it starts false until a connect-type action arrives.
     */
    private static boolean pushConnected;
    /**
     * Action ids ("aid" extras) already processed; if the same broadcast reaches both receivers,
     * only the first delivery gets past handleIntent's check.
     */
    private static final HashSet<Long> handledAids = new HashSet<Long>();
    /**
     * Message ids already dispatched, so a push that is redelivered with the same msg_id is
     * dispatched only once.
     */
    private static final HashSet<Long> handledMsgIds = new HashSet<Long>();

    /**
     * Runtime-registered receiver with no state of its own, added by registerDynamicReceiver; it
     * only logs and forwards to handleIntent.
     */
    private static BroadcastReceiver dynamicReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.info("DynamicReceiver action: " + intent.getAction());
            handleIntent(intent);
        }
    };

    /**
     * Decodes a push payload by its data type; only type 2 is acted on, as UTF-8 JSON bytes handed
     * to PushDispatcher.
     */
    private static void
    handleMessage(long msgId, int dataType, byte[] data) {
        Logger.info("msgId: " + msgId + ", dataType: " + dataType);
        // HashSet.add returns false for an id already present, so a repeated msgId ends here
        // before any decoding.
        if (!handledMsgIds.add(msgId)) {
            return;
        }
        switch (dataType) {
            case 2: {
                String json = null;
                try {
                    // The String constructor throws UnsupportedEncodingException only for an
                    // unknown charset name, so json stays null only in that case and dispatch is
                    // then skipped.
                    json = new String(data, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (json != null) {
                    PushDispatcher.dispatch(json);
                }
            }
            default:
                break;
        }
    }

    /**
     * Single-value event posted on the default EventBus, wrapped in EnumHolder, each time
     * handleIntent gets past its duplicate check.
     */
    public enum PushStateEvent {
        kPushConnectStateChange
    }

    /**
     * Listens at runtime for the four push actions named by PushManager, which are the same
     * actions handleIntent branches on.
     */
    public static void registerDynamicReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(PushManager.getClientIdAction());
        filter.addAction(PushManager.getPushAction());
        filter.addAction(PushManager.getBrokenAction());
        filter.addAction(PushManager.getHeartbeatAction());
        context.registerReceiver(dynamicReceiver, filter);
    }

    /**
     * Runs in three steps: drop repeated action ids, update pushConnected and announce it, then do
     * the action-specific work.
     */
    public static void handleIntent(Intent intent) {
        String action = intent.getAction();

        // A missing "aid" extra reads as 0, so all intents without it share that one id in
        // handledAids.
        long actionId = intent.getLongExtra("aid", 0);
        if (!handledAids.add(actionId)) {
            return;
        }

        // A client id, a heartbeat or a push all mean the connection is up; any other action
        // leaves the flag unchanged unless it is the broken action below.
        if (PushManager.getClientIdAction().equals(action) ||
                PushManager.getHeartbeatAction().equals(action) ||
                PushManager.getPushAction().equals(action)) {
            //连接上穿透服务
            Logger.info("sIsPushConnected = true");
            pushConnected = true;
        }
        if (PushManager.getBrokenAction().equals(action)) {
            //连接断开
            Logger.info("sIsPushConnected = false");
            pushConnected = false;
        }

        // Posted for every action that gets past the duplicate check, including ones that did not
        // change pushConnected, so subscribers should read isConnected instead of assuming a
        // transition.
        EnumHolder event = new EnumHolder(PushStateEvent.kPushConnectStateChange);
        EventBus.getDefault().post(event);
        Logger.info("action: " + action + ", actionId: " + actionId + ", isPushConnected: " + pushConnected);
        // Only one branch runs, keyed on the same action strings used for the connection flag
        // above.
        if (PushManager.getClientIdAction().equals(action)) {
            String clientId = intent.getStringExtra("client_id");
            ServiceLocator.getEventBus().setClientId(clientId);
        } else if (PushManager.getHeartbeatAction().equals(action)) {
            ServiceLocator.getEventBus().checkBinding();
        } else if (PushManager.getPushAction().equals(action)) {
            // Missing extras default to msg_id 0 and dt 0; a dt of 0 is ignored by handleMessage,
            // while msg_id 0 is still recorded as handled.
            long msgId = intent.getLongExtra("msg_id", 0);
            int dataType = intent.getIntExtra("dt", 0);
            byte[] data = intent.getByteArrayExtra("data");
            handleMessage(msgId, dataType, data);
        }
    }

    public static boolean isConnected() {
        return pushConnected;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.info("StaticReceiver action: " + intent.getAction());
        handleIntent(intent);
    }


}
