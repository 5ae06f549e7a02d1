/*
 * Drives the live-cast creation form and its picker screens under Robolectric, against a local
 * test backend that each test starts and stops. Each picker is reached the same way: a form field
 * is clicked, the picker is built from the intent the form started, and the picker's result intent
 * is fed back to the form with receiveResult so the form's display can be checked. The first test
 * then fills the remaining fields and waits for the create request, checking that category, price
 * and the stored cover reach its body. The other tests check that an empty price, a dot-only price
 * and a missing title are each refused with a toast.
 */
package cn.obvalia.talk.ui.directbroadcasting;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;

import cn.cydevex.net.TestBackend;
import cn.cydevex.res.ResourceIds;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.ui.album.Screens;
import cn.obvalia.talk.R;
import cn.obvalia.talk.ui.widget.TextInputView;
import standin.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Creating a live cast: the form opens the price, length and category pickers and takes their results. */
@RunWith(RobolectricTestRunner.class)
public class LiveCreateTest {
    /**
     * Backend for one test, started in setUp and stopped in tearDown; canned replies are
     * registered on it with TestBackend.reply, and its recorded requests are read back through
     * Screens.sent or requests().
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // Each test gets a new temporary directory for the backend's files.
        server = TestBackend.start(Files.createTempDirectory("live-create").toFile());
    }

    @After
    public void tearDown() {
        TestBackend.stop(server);
    }

    /**
     * Clicks the form field with the given id and returns the intent that click started.
     * getNextStartedActivity removes that intent from the shadow's queue, so each pick must be
     * followed by its own picker before the next one.
     */
    private Intent pick(Activity form, int viewId) {
        ((TextInputView) form.findViewById(viewId)).performClick();
        return shadowOf(form).getNextStartedActivity();
    }

    @Test
    public void formTakesPriceLengthAndCategoryFromThePickers() throws Exception {
        // Categories 3 and 4 are served in this order, so clicking the second row later should put
        // category 4 into the create request.
        TestBackend.reply(server, "/klian/ugc/livecast/catelist",
                "{\"ret\":1,\"data\":{\"ent\":{\"items\":[{\"category\":3,\"title\":\"Music\"},{\"category\":4,\"title\":\"Travel\"}]}}}");
        // The cover of the last live cast, already uploaded, comes back with the form.
        ServiceLocator.getPrefs().edit().putString("direct_broadcast_preface", "{\"tiny\":\"t/1\",\"origin\":\"o/1\"}").apply();
        // start is called on a bare host activity and the intent it records is used to build the
        // form, so the form gets exactly the extras that start puts in.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DirectBroadcastingCreateActivity.start(host, false);
        Activity form = Robolectric.buildActivity(DirectBroadcastingCreateActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();

        // Price: 12.5 typed comes back in hundredths and shows with the currency prefix.
        Intent priceIntent = pick(form, R.id.tiPrice);
        InputLivePriceActivity price = Robolectric.buildActivity(InputLivePriceActivity.class, priceIntent).setup().get();
        ((EditText) price.findViewById(R.id.etPrice)).setText("12.5");
        ((Button) price.findViewById(R.id.btnCommit)).performClick();
        // 12.5 × 100 = 1250; this is checked on the picker's result intent before the form sees
        // it.
        assertEquals(1250, shadowOf(price).getResultIntent().getIntExtra("price", 0));
        // receiveResult passes the picker's own request intent, which Robolectric uses to find the
        // request code the form started it with.
        shadowOf(form).receiveResult(priceIntent, Activity.RESULT_OK, shadowOf(price).getResultIntent());
        assertEquals(form.getString(R.string.rmb_unit) + "12.5", ((TextInputView) form.findViewById(R.id.tiPrice)).getText());

        // Length: the picker lists durations under its prompt row.
        Intent lengthIntent = pick(form, R.id.tiTimeLength);
        // pick returns whatever activity was started, so the target class is checked before
        // building it.
        assertEquals(SelectTimeLengthActivity.class.getName(), lengthIntent.getComponent().getClassName());
        SelectTimeLengthActivity length = Robolectric.buildActivity(SelectTimeLengthActivity.class, lengthIntent).setup().get();
        assertTrue(((ListView) length.findViewById(R.id.lvTimeLength)).getCount() > 1);

        // Category: the list comes from the backend; a click returns it to the form.
        Intent categoryIntent = pick(form, R.id.tiCategory);
        LiveCategorySelectActivity categories = Robolectric.buildActivity(LiveCategorySelectActivity.class, categoryIntent).setup().get();
        ListView list = categories.findViewById(R.id.lvCourseCategory);
        // The category rows arrive asynchronously from the backend, so the test polls until both
        // canned rows are shown before clicking.
        TestBackend.await(() -> list.getCount() == 2);
        // Position 1 is the second row, Travel, category 4.
        shadowOf(list).performItemClick(1);
        shadowOf(form).receiveResult(categoryIntent, Activity.RESULT_OK, shadowOf(categories).getResultIntent());
        assertEquals("Travel", ((TextInputView) form.findViewById(R.id.tiCategory)).getText());

        // With a title, a start time from the picker and a long enough description, the confirmed form creates the cast.
        ((TextInputView) form.findViewById(R.id.tiTitle)).setText("Talk");
        ((DirectBroadcastingCreateActivity) form).onDateTimeSet(new Date(4_000_000_000_000L), null);
        ((EditText) form.findViewById(R.id.etDescription)).setText(String.join("", Collections.nCopies(160, "a")));
        ((DirectBroadcastingCreateActivity) form).onNavBarRightViewClick();
        form.findViewById(ResourceIds.Id.bnConfirm).performClick();
        // The create request is sent asynchronously; await polls until the backend has recorded
        // it.
        TestBackend.await(() -> Screens.sent(server, "/klian/ugc/livecast/create") != null);
        JSONObject created = new JSONObject(Screens.sent(server, "/klian/ugc/livecast/create").getString("body"));
        // Category 4 comes from the Travel row, price 1250 from the price picker, and avatar o/1
        // from the origin field of the stored preference, not its tiny field.
        assertEquals(4, created.getInt("category"));
        assertEquals(1250, created.getInt("price"));
        assertEquals("o/1", created.getString("avatar"));
    }

    @Test
    public void emptyInputsAreRefusedWithAToast() throws Exception {
        // Built without an intent, so the price screen starts with no extras and an empty field.
        InputLivePriceActivity price = Robolectric.buildActivity(InputLivePriceActivity.class).setup().get();
        ((Button) price.findViewById(R.id.btnCommit)).performClick();
        assertEquals(price.getString(R.string.direct_broadcasting_input_price_toast), ShadowToast.getTextOfLatestToast());
        // A refused commit leaves the screen open.
        assertTrue(!price.isFinishing());
        // A lone dot is no price; 1.17 yuan is 117 hundredths, not 116.
        ((EditText) price.findViewById(R.id.etPrice)).setText(".");
        ((Button) price.findViewById(R.id.btnCommit)).performClick();
        assertTrue(!price.isFinishing());
        ((EditText) price.findViewById(R.id.etPrice)).setText("1.17");
        ((Button) price.findViewById(R.id.btnCommit)).performClick();
        // In double arithmetic 1.17 * 100 is 116.99999999999999, so a plain cast to int would give
        // 116; the expected 117 needs rounding.
        assertEquals(117, shadowOf(price).getResultIntent().getIntExtra("price", 0));

        // Built without an intent and with an empty title, so the nav-bar action should stop at
        // the title check.
        DirectBroadcastingCreateActivity form = Robolectric.buildActivity(DirectBroadcastingCreateActivity.class).setup().get();
        form.onNavBarRightViewClick();
        assertEquals(form.getString(R.string.direct_broadcasting_input_title_toast), ShadowToast.getTextOfLatestToast());
        TestBackend.await(() -> true);
        // No recorded request path contains create, so the refused form sent nothing.
        assertTrue(server.requests().stream().noneMatch(r -> r.optString("path").contains("create")));
    }

    @Test
    public void questionPriceIsRequiredAndComesBackInHundredths() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DirectBroadcastingCreateActivity.start(host, false);
        Activity form = Robolectric.buildActivity(DirectBroadcastingCreateActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        // The question price has its own field and picker screen but follows the same hundredths
        // and currency-prefix rules as the cast price.
        Intent priceIntent = pick(form, R.id.tiQuestionPrice);
        InputQuestionPriceActivity price = Robolectric.buildActivity(InputQuestionPriceActivity.class, priceIntent).setup().get();
        Button commit = price.findViewById(R.id.btnCommit);
        commit.performClick();
        assertEquals(price.getString(R.string.direct_broadcasting_input_price_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(!price.isFinishing());
        ((EditText) price.findViewById(R.id.etPrice)).setText(".");
        commit.performClick();
        assertTrue(!price.isFinishing());

        ((EditText) price.findViewById(R.id.etPrice)).setText("3.5");
        commit.performClick();
        // Only the accepted price finishes the screen; the two refusals above left it open.
        assertTrue(price.isFinishing());
        // 3.5 × 100 = 350.
        assertEquals(350, shadowOf(price).getResultIntent().getIntExtra("price", 0));
        shadowOf(form).receiveResult(priceIntent, Activity.RESULT_OK, shadowOf(price).getResultIntent());
        assertEquals(form.getString(R.string.rmb_unit) + "3.5", ((TextInputView) form.findViewById(R.id.tiQuestionPrice)).getText());
    }
}
