package cn.obvalia.talk_customer;

import android.content.ComponentName;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import cn.telnevia.push.service.PushService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of the start, which Robolectric takes in place of Application (its "Test" name):
 * a phone starts the bound PushService when the app binds it, Robolectric only hands over the
 * binder it is given. So the service is built, its binder handed in, and it is created once the
 * app has initialised the push client; the connection callback follows on the main looper.
 */
public class TestApplication extends Application {
    /** The app's push service, for tests that run a push service of their own. */
    public static ServiceController<PushService> push;

    @Override
    public void onCreate() {
        push = Robolectric.buildService(PushService.class);
        shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, PushService.class), push.get().onBind(null));
        super.onCreate();
        push.create();
    }
}
