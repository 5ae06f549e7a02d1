/*
 * Checks HotfixManager.init through its log lines under the HotfixManager tag and the receivers it
 * registers. At start it makes one patch query and registers a screen-off receiver, and a
 * screen-off soon after makes no second query. A patch that needs a relaunch waits while an
 * activity is open and relaunches once the screen goes off.
 */
package cn.cydevex.util;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Looper;

import com.taobao.sophix.SophixManager;
import com.taobao.sophix.listener.PatchLoadStatusListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HotfixManagerTest {

    /**
     * Counts captured log entries for that tag whose message contains the given text.
     */
    private static long logCount(String text) {
        return ShadowLog.getLogsForTag("HotfixManager").stream().filter(l -> l.msg.contains(text)).count();
    }

    @Test
    public void startUpQueriesPatchOnceAndWatchesScreenOff() {
        Application app = RuntimeEnvironment.getApplication();
        HotfixManager.init(app);

        assertEquals(1, logCount("query sophix patch"));
        assertEquals(1, logCount("sophixStatus:6"));    // the stand-in has no patch
        boolean watching = false;
        // Looks through every registered receiver for a filter with ACTION_SCREEN_OFF.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            watching |= w.getIntentFilter().hasAction(Intent.ACTION_SCREEN_OFF);
        }
        assertTrue(watching);

        // Within two minutes of the first query a screen-off asks no more.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Runs the broadcast delivery queued on the main looper before counting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, logCount("query sophix patch"));
    }

    @Test
    public void aPatchNeedingARelaunchWaitsForTheScreenToGoOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HotfixManager.init(app);
        // One activity is left created and resumed, and the first check below shows that no
        // relaunch happens at once.
        Robolectric.buildActivity(android.app.Activity.class).setup();   // the app is in use

        // The SDK reports a loaded patch that needs a relaunch (code 12).
        Field field = SophixManager.class.getDeclaredField("listener");
        field.setAccessible(true);
        ((PatchLoadStatusListener) field.get(SophixManager.getInstance())).onLoad(0, 12, "patched", 0);
        assertEquals(0, logCount("relaunch as activityCount == 0"));

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, logCount("screen off and relaunch for patch"));
        // The relaunch on screen-off did not send another patch query.
        assertEquals(1, logCount("query sophix patch"));
    }
}
