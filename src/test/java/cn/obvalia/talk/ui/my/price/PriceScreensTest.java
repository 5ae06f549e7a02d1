/*
 * Robolectric tests for the servicer "my" tab, the price entrance and the standard and trial price
 * screens. They check that out-of-range prices are refused with a toast before any price request
 * is sent. Each test runs with BaseApplication.appType set to 2 through reflection and a fresh
 * local BackendServer. The saved value is written back afterwards.
 */
package cn.obvalia.talk.ui.my.price;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import cn.cydevex.net.TestBackend;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.ui.my.ServicerMyActivity;
import standin.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The servicer app's screens (its "my" tab, the price entrance and the standard / trial price screens
 * with their limits): the app type is switched to the servicer app (2) for these tests, then back.
 */
@RunWith(RobolectricTestRunner.class)
public class PriceScreensTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private BackendServer server;
    /**
     * The app type found before the test; tearDown writes it back.
     */
    private int appType;

    /**
     * Looks the field up and makes it accessible on every call, since the Field object is not
     * kept.
     */
    private static Field appTypeField() throws Exception {
        Field field = BaseApplication.class.getDeclaredField("appType");
        field.setAccessible(true);
        return field;
    }

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start(folder.getRoot());
        appType = appTypeField().getInt(null);
        // Switched only after the old value is saved, so tearDown can restore it.
        appTypeField().setInt(null, 2);
    }

    @After
    public void tearDown() throws Exception {
        appTypeField().setInt(null, appType);
        TestBackend.stop(server);
    }

    /**
     * Enters the price into etPrice and taps btnCommit.
     */
    private static void commit(Activity activity, String price) {
        ((EditText) activity.findViewById(R.id.etPrice)).setText(price);
        activity.findViewById(R.id.btnCommit).performClick();
    }

    @Test
    public void servicerMyTabOpensThePriceEntrance() throws Exception {
        Activity my = Robolectric.buildActivity(ServicerMyActivity.class).setup().get();
        assertFalse(my.isFinishing());
        my.findViewById(R.id.vgMyPrice).performClick();
        assertTrue(shadowOf(my).getNextStartedActivity() != null);
    }

    @Test
    public void entranceShowsThePricesAndPricesOutOfRangeAreRefused() throws Exception {
        Activity entrance = Robolectric.buildActivity(ModifyPriceEntranceActivity.class).setup().get();
        // Only checks that the entrance shows some price text.
        assertTrue(((TextView) entrance.findViewById(R.id.tvMyPrice)).getText().length() > 0);
        entrance.findViewById(R.id.vgMyPrice).performClick();
        assertEquals(MyPriceActivity.class.getName(), shadowOf(entrance).getNextStartedActivity().getComponent().getClassName());
        entrance.findViewById(R.id.vgFirstPrice).performClick();
        assertEquals(MyAuditionPriceActivity.class.getName(), shadowOf(entrance).getNextStartedActivity().getComponent().getClassName());

        Activity price = Robolectric.buildActivity(MyPriceActivity.class).setup().get();
        // 6 is refused: the toast must be the top-limit message with 5.0 filled in.
        commit(price, "6");
        assertEquals(price.getString(R.string.standard_rate_top_limit_tip, "5.0"), ShadowToast.getTextOfLatestToast());

        Activity trial = Robolectric.buildActivity(MyAuditionPriceActivity.class).setup().get();
        // Clears earlier toasts so the count below covers only the trial submit.
        ShadowToast.reset();
        commit(trial, "0.01");
        assertEquals(1, ShadowToast.shownToastCount());
        // Neither refused price may reach the server: no recorded path starts with /klian/price/.
        assertTrue(server.requests().stream().noneMatch(r -> r.optString("path").startsWith("/klian/price/")));
    }
}
