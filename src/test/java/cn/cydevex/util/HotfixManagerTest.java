package cn.cydevex.util;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HotfixManagerTest {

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
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            watching |= w.getIntentFilter().hasAction(Intent.ACTION_SCREEN_OFF);
        }
        assertTrue(watching);

        // Within two minutes of the first query a screen-off asks no more.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, logCount("query sophix patch"));
    }
}
