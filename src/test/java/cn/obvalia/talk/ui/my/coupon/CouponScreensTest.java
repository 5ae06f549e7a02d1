/*
 * Robolectric tests for the coupon list, coupon exchange, coupon picker and inviter-code screens,
 * each run against a fresh local BackendServer. Both code screens take text through the same
 * etInput/bnNext pair, so the submit helper drives them. Requests are checked by reading the
 * recorded paths and parsed JSON bodies. The picker's choice is observed by registering a
 * subscriber on the default EventBus around a row click.
 */
package cn.obvalia.talk.ui.my.coupon;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import de.greenrobot.event.EventBus;

import cn.cydevex.EnumHolder;
import cn.cydevex.net.TestBackend;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.obvalia.talk.R;
import cn.obvalia.talk.model.coupon.Coupon;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.ui.my.SetInviterActivity;
import standin.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The coupon screens and the EditTextActivity screens (inviter code, coupon code). */
@RunWith(RobolectricTestRunner.class)
public class CouponScreensTest {
    /**
     * Fresh directory per test, passed to TestBackend.start so no server state is shared.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start(folder.getRoot());
    }

    @After
    public void tearDown() {
        TestBackend.stop(server);
    }

    /**
     * Parses the body of the latest request to the path: reduce((a, b) -> b) keeps the last match,
     * and get() throws if none was sent.
     */
    private JSONObject body(String path) throws Exception {
        return new JSONObject(server.requests().stream().filter(r -> r.optString("path").equals(path))
                .reduce((a, b) -> b).get().getString("body"));
    }

    /**
     * Counts recorded requests whose path matches exactly.
     */
    private long sent(String path) throws Exception {
        return server.requests().stream().filter(r -> r.optString("path").equals(path)).count();
    }

    /**
     * Types the text into etInput and taps bnNext, the input flow both code screens share.
     */
    private static void submit(Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.etInput)).setText(text);
        ((Button) activity.findViewById(R.id.bnNext)).performClick();
    }

    @Test
    public void myCouponsListsTheAvailableCouponsAndOpensTheExchange() throws Exception {
        // Two coupons are served; the await accepts two or more rows, so any extra rows in the
        // adapter do not stall it.
        TestBackend.reply(server, "/klian/trade/wallet/coupon", "{\"ret\":1,\"data\":{\"ent\":{\"items\":["
                + "{\"coupon\":1,\"title\":\"Ten off\",\"quota\":\"10\"},{\"coupon\":2,\"title\":\"Five off\",\"quota\":\"5\"}]}}}");
        Activity activity = Robolectric.buildActivity(MyCouponActivity.class).setup().get();
        QueryListView list = activity.findViewById(R.id.qvCoupon);
        ListView rows = (ListView) list.getRefreshableView();
        TestBackend.await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() >= 2);
        // Exactly one list request must ask for ctype 0, matched as a substring of the raw body
        // text.
        assertEquals(1, server.requests().stream().filter(r -> r.optString("path").equals("/klian/trade/wallet/coupon")
                && r.optString("body").contains("\"ctype\":0")).count());
        activity.findViewById(R.id.btnExchange).performClick();
        assertEquals(CouponExchangeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void exchangeIgnoresEmptyInputSendsTheCodeAndClosesOnSuccess() throws Exception {
        Activity activity = Robolectric.buildActivity(CouponExchangeActivity.class).setup().get();
        // The empty submit must send nothing, so only the second submit reaches the server and the
        // count is 1.
        submit(activity, "");
        submit(activity, "ABC123");
        TestBackend.await(activity::isFinishing);
        assertEquals(1, sent("/klian/trade/wallet/coupon/exch"));
        assertEquals("ABC123", body("/klian/trade/wallet/coupon/exch").getString("code"));
    }

    @Test
    public void inviterCodeIsTrimmedBlankIsNotSentAndTheInviterIsReturned() throws Exception {
        Activity activity = Robolectric.buildActivity(SetInviterActivity.class).setup().get();
        // Whitespace-only input counts as blank: it shows the prompt toast, sends no request and
        // keeps the screen open.
        submit(activity, "   ");
        assertEquals(activity.getString(R.string.setting_activity_invitation_tip), ShadowToast.getTextOfLatestToast());
        assertEquals(0, sent("/klian/specialoffer/set/refer"));
        assertFalse(activity.isFinishing());

        // The member returned to the caller must be named Ann, the user listed with id 77 in this
        // reply.
        TestBackend.reply(server, "/klian/specialoffer/set/refer",
                "{\"ret\":1,\"data\":{\"ent\":{\"uid\":77},\"ext\":{\"users\":[{\"id\":77,\"name\":\"Ann\"}]}}}");
        // Surrounding spaces are trimmed, so the code sent is X7.
        submit(activity, " X7 ");
        TestBackend.await(activity::isFinishing);
        assertEquals("X7", body("/klian/specialoffer/set/refer").getString("code"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Ann", ((GroupMember) shadowOf(activity).getResultIntent().getSerializableExtra("member_info")).getName());
    }

    /** Takes the event the coupon picker posts to the buy dialog. */
    public static class Picked {
        public EnumHolder holder;

        /**
         * EventBus finds this handler by its onEvent name and by default calls it on the posting
         * thread, so holder is set before performClick returns.
         */
        public void onEvent(EnumHolder holder) {
            this.holder = holder;
        }
    }

    @Test
    public void selectCouponAsksForTheTradesCouponsAndHandsThePickOn() throws Exception {
        TestBackend.reply(server, "/klian/trade/wallet/coupon/fortrade", "{\"ret\":1,\"data\":{\"ent\":{\"items\":["
                + "{\"coupon\":1,\"quota\":\"10\",\"usetp\":1},{\"coupon\":2,\"quota\":\"5\",\"usetp\":1}]}}}");
        // A plain host activity launches the picker, so the intent built by start can be captured
        // and replayed.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Amount 12.5, trade type 2 and payee 9; the request must carry the amount in cents, 12.5
        // × 100 = 1250.
        SelectCouponActivity.start(host, 12.5f, 2, null, 9);
        Activity activity = Robolectric.buildActivity(SelectCouponActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        ListView rows = (ListView) ((QueryListView) activity.findViewById(R.id.qvCoupon)).getRefreshableView();
        // The list gets a header, so its adapter is a HeaderViewListAdapter; only the wrapped
        // adapter's rows are counted, which must be the two served coupons.
        TestBackend.await(() -> rows.getAdapter() instanceof HeaderViewListAdapter
                && ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter().getCount() == 2);
        ListAdapter coupons = ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter();
        JSONObject asked = body("/klian/trade/wallet/coupon/fortrade");
        assertEquals(1250, asked.getInt("amount"));
        assertEquals(2, asked.getInt("tradetp"));
        assertEquals(9, asked.getLong("payee"));

        // Registered only around the click and unregistered in finally, so the shared default bus
        // keeps no subscriber after this test.
        Picked picked = new Picked();
        EventBus.getDefault().register(picked);
        try {
            // Clicks rootView in the row at position 1, the coupon with id 2; the picker must post
            // that coupon and finish.
            coupons.getView(1, null, rows).findViewById(R.id.rootView).performClick();
        } finally {
            EventBus.getDefault().unregister(picked);
        }
        assertEquals(2, ((Coupon) picked.holder.getValue()).getCouponId());
        assertTrue(activity.isFinishing());
    }
}
