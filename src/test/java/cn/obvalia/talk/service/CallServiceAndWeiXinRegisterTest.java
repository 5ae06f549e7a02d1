/*
 * Covers two Android entry points under Robolectric. A CallService created and bound through a
 * ServiceController must post an ongoing foreground notification that opens MainActivity, and must
 * stop foreground on destroy. The WeChat refresh broadcast must make the app register the app id
 * from ShareConfig. The WXAPIFactory shadow replaces the SDK factory, so registration only records
 * the id in a static field.
 */
package cn.obvalia.talk.service;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import cn.obvalia.talk.R;
import cn.obvalia.talk.ui.base.MainActivity;
import cn.obvalia.talk.ui.utils.ShareConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The call service that keeps the app in the foreground, and the WeChat pay register receiver. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallServiceAndWeiXinRegisterTest.WeiXinFactory.class,
        instrumentedPackages = "com.tencent.mm.sdk.openapi")
public class CallServiceAndWeiXinRegisterTest {

    /** Records the app id the app registers with WeChat. */
    @Implements(WXAPIFactory.class)
    public static class WeiXinFactory {
        /**
         * Static because the shadow's createWXAPI is static; the test clears it before
         * broadcasting, so a value left by an earlier run cannot pass the check.
         */
        static String registered;

        @Implementation
        public static IWXAPI createWXAPI(Context context, String appId) {
            // A stub that answers false to every call; only the id passed to registerApp is kept.
            return new IWXAPI() {
                @Override
                public boolean registerApp(String id) {
                    registered = id;
                    return false;
                }

                @Override
                public boolean sendReq(BaseReq req) {
                    return false;
                }

                @Override
                public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                    return false;
                }
            };
        }
    }

    @Test
    public void boundCallServiceStaysInTheForegroundUntilDestroyed() {
        Application app = RuntimeEnvironment.getApplication();
        // CallController binds it with BIND_AUTO_CREATE while a call is connected.
        ServiceController<CallService> controller =
                Robolectric.buildService(CallService.class, new Intent(app, CallService.class)).create().bind();
        CallService service = controller.get();
        // The exact id the service passes when it enters the foreground.
        assertEquals(1441120616, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.call_session_status_in_call), notification.tickerText.toString());
        // The ongoing flag must be set; no other flags are checked.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The saved intent inside the content PendingIntent must target MainActivity, so tapping
        // the notification returns to that screen.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Unbinding comes before destroy, matching a caller that drops its binding; foreground
        // must be stopped once destroy has run.
        controller.unbind().destroy();
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void weiXinRefreshBroadcastRegistersTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        WeiXinFactory.registered = null;
        // Only the action is set; whichever receiver handles it must call registerApp with the id
        // from ShareConfig.
        app.sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
        // Broadcast delivery is queued on the main looper, so the looper is idled before reading
        // what was registered.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShareConfig.getWeixinAppId(), WeiXinFactory.registered);
    }
}
