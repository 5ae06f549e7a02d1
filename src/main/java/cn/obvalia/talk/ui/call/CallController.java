/*
 * Reacts to call and classroom events from the default EventBus, once registerEventBus() has been
 * called, and turns them into follow-up UI. An incoming call raises a notification and opens the
 * call screen. A session update binds or unbinds CallService, depending on whether the current
 * session is connected. A closed call or an exited classroom fetches the order for that room from
 * the server; depending on payment, app type and session, this shows a tip or opens the rating or
 * advice screen. The bound flag is the only state kept between events.
 */
package cn.obvalia.talk.ui.call;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import de.greenrobot.event.EventBus;
import cn.cydevex.EnumHolder;
import cn.cydevex.net.HttpTask;
import cn.cydevex.net.NetClient;
import cn.cydevex.ui.widget.XCTipsDlg;
import cn.cydevex.util.Logger;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.call.CallEvent;
import cn.obvalia.talk.call.CallSession;
import cn.obvalia.talk.call.CallState;
import cn.obvalia.talk.course.ClassOrder;
import cn.obvalia.talk.classroom.rtc.ClassRoomEvent;
import cn.obvalia.talk.classroom.rtc.ClassRoomHolder;
import cn.obvalia.talk.model.order.LessonOrder;
import cn.obvalia.talk.device.ApiClient;
import cn.obvalia.talk.device.NotificationHelper;
import cn.obvalia.talk.service.CallService;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.rating.AdviceActivity;
import cn.obvalia.talk.ui.rating.RatingActivity;
import cn.obvalia.talk.ui.utils.NotificationIntents;

public class CallController implements ServiceConnection {

    /**
     * True only between a successful bindService call and the matching unbindService, so unbinding
     * happens only when a binding exists; Android throws if unbindService is called for a
     * connection that is not bound.
     */
    private boolean mServiceBound;

    /**
     * Posts the room id to the order-info endpoint and hands the reply to callBack; if building
     * the JSON fails, the exception is only printed and the request is still sent.
     */
    private void fetchOrderInfo(long roomId, HttpTask.HttpTaskCallback callBack) {
        JSONObject request = new JSONObject();
        try {
            request.put("room_id", roomId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.post("/order/getorderinfobyroomid", request, callBack);
    }

    private void showTips(Activity activity, String tips) {
        XCTipsDlg.show(activity, tips);
    }

    /**
     * A call that never ran (zero or negative elapsed seconds) gets no order lookup and no
     * follow-up screen; otherwise the session id is sent as the room id for the lookup.
     */
    private void handleSessionClosed(final CallSession session) {
        Logger.info("getTalkTimeSecs: " + session.getElapsedSeconds());
        if (session.getElapsedSeconds() <= 0) {
            return;
        }

        fetchOrderInfo(session.getSessionId(), new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask taskResult) {
                handleOrderInfo(session, taskResult.response);
            }
        });
    }

    private void handleOrderInfo(CallSession session, NetClient.Response response) {
        // The call bus and alarm service are refreshed on every reply, before any check, so they
        // update even when the rest of this method is skipped.
        ServiceLocator.getCallBus().reload();
        ServiceLocator.getAlarmService().refresh2();
        // If another call has started while the lookup ran, no tip or rating screen is shown over
        // it.
        if (ServiceLocator.getCallMonitor().getCurrentSession() != null) {
            Logger.info("has new session when got order info");
            return;
        }

        if (!response.success) {
            return;
        }

        LessonOrder order = new LessonOrder().parse(response.json);
        // A non-positive payment means the call was not billed, so only the short-call tip is
        // shown.
        if (order.getPayment() <= 0) {
            showTipsDelayed(BaseApplication.getInstance().getString(R.string.tips_call_time_short_no_billing));
            return;
        }

        if (session.getDeviceInfo() != null) {
            order.setCurriculumInfo(session.getDeviceInfo());
            if (!BaseApplication.isServicerApp()) {
                // Outside the servicer app, the buy limit gets the duration rounded down to whole
                // minutes, e.g. 185 becomes 185 - 5 = 180.
                ServiceLocator.getOrderService().updateBuyLimit(session.getDeviceInfo().getOrderId(),
                        order.getDuration() - order.getDuration() % 60);
            }
        }

        // Connected calls in the client app lead to rating; every other case opens advice unless
        // the session's video height is 4.
        if (session.isConnected() && !BaseApplication.isServicerApp()) {
            RatingActivity.start(BaseApplication.getInstance(), order, "页面进入_通话完成后");
        } else {
            if (session.getVideoHeight() != 4) {
                AdviceActivity.open(BaseApplication.getInstance(), order, "页面进入");
            }
        }
    }

    /**
     * Rating after a class is offered only for paid orders that are not yet scored, and only
     * outside the servicer app; the holder's session is wrapped in a ClassOrder and attached as
     * curriculum info.
     */
    private void handleExitClassRoom(final ClassRoomHolder holder) {
        fetchOrderInfo(holder.getRoomId(), new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask taskResult) {
                if (taskResult.response.success) {
                    LessonOrder order = new LessonOrder().parse(taskResult.response.json);
                    if (order.getPayment() > 0 && !order.isScored()) {
                        ClassOrder classOrder = new ClassOrder();
                        classOrder.setCourse(holder.getSession());
                        order.setCurriculumInfo(classOrder);

                        if (!BaseApplication.isServicerApp()) {
                            RatingActivity.start(BaseApplication.getInstance(), order, "页面进入_通话完成后");
                        }
                    }
                } else if (taskResult.response.errorCode == 2) {

                }
            }
        });
    }

    /**
     * Shows the tip over the top activity; if there is none, one retry is made after 1000 ms, and
     * the tip is dropped if there is still no activity.
     */
    private void showTipsDelayed(final String tips) {
        final Activity activity = BaseActivity.Companion.getTopActivity();
        if (activity != null) {
            showTips(activity, tips);
        } else {
            // no foreground activity yet, retry once a second later
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Activity activity = BaseActivity.Companion.getTopActivity();
                    if (activity != null) {
                        showTips(activity, tips);
                    }
                }
            }, 1000);
        }
    }



    /**
     * Runs for each received-call event; the notification and the started activity both target the
     * call activity type.
     */
    private void openCallActivity() {
        showCallNotification();
        Intent intent = NotificationIntents.createIntent(NotificationIntents.ActivityType.kCallActivity, null);
        BaseApplication.getInstance().startActivity(intent);
    }

    private void showCallNotification() {
        String contentTitle = BaseApplication.getInstance().getString(R.string.servicer_app_name);
        // The same id keys both the notification and its pending intent.
        NotificationHelper.show(1470016305,
                "You have coming call!",
                NotificationIntents.createPendingIntent(1470016305,
                        NotificationIntents.ActivityType.kCallActivity, null),
                contentTitle,
                "You have coming call!", true, true);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

    }

    /**
     * Binds CallService while the current session is connected and unbinds once no session is
     * left; sessions in other states leave the binding unchanged. The flag is set only when
     * bindService reports success, and BIND_AUTO_CREATE creates the service if it is not running.
     */
    private void bindCallService() {
        //bind call service
        CallSession session = ServiceLocator.getCallMonitor().getCurrentSession();
        if (null == session) {
            if (mServiceBound) {
                mServiceBound = false;
                BaseApplication.getInstance().unbindService(this);
            }
        } else {
            if (CallState.kConnected == session.getCallState()) {
                Context context = BaseApplication.getInstance();
                if (context.bindService(new Intent(context, CallService.class), this, Context.BIND_AUTO_CREATE)) {
                    mServiceBound = true;
                }
            }
        }
    }

    /**
     * Guarded so that repeated calls do not register twice; EventBus throws on a second
     * registration of the same subscriber.
     */
    public void registerEventBus() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * EventBus calls this on the main thread because of its name, and each event type maps to one
     * follow-up. A session-close event whose value is not a CallSession is ignored, while the
     * classroom exit value is cast without a check.
     */
    public void onEventMainThread(EnumHolder eventHolder) {
        Logger.info("type: " + eventHolder.getEnumValue());
        if (CallEvent.kReceivedCall == eventHolder.getEnumValue()) {
            openCallActivity();
        } else if (CallEvent.kSessionCloseFinish == eventHolder.getEnumValue()) {
            if (eventHolder.getValue() instanceof CallSession) {
                handleSessionClosed((CallSession) eventHolder.getValue());
            }
        } else if (CallEvent.kSessionUpdate == eventHolder.getEnumValue()) {
            bindCallService();
        } else if (ClassRoomEvent.kEventExitClassRoom == eventHolder.getEnumValue()) {
            handleExitClassRoom((ClassRoomHolder)eventHolder.getValue());
        }
    }
}
