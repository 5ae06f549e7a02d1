/*
 * Robolectric tests for the wallet balance, the recharge and transfer order requests, the transfer
 * detail and the withdraw account screen with its pickers. Pickers are built from the intents the
 * account screen starts. Their result intents are then delivered back by hand with receiveResult,
 * chaining bank, province and city choices into the account that is finally sent. Requests are
 * checked through the recorded paths and parsed bodies on a fresh local BackendServer per test.
 */
package cn.obvalia.talk.ui.my.wallet;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.cydevex.net.TestBackend;
import cn.obvalia.talk.R;
import cn.obvalia.talk.model.coupon.WithdrawAccount;
import cn.obvalia.talk.ui.pay.RechargeActivity;
import cn.obvalia.talk.ui.pay.TransferActivity;
import cn.obvalia.talk.ui.pay.TransferDetailActivity;
import standin.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Wallet, recharge/transfer (pay stays unpaid with the stand-ins) and the withdraw account pickers. */
@RunWith(RobolectricTestRunner.class)
public class WalletScreensTest {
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
     * Body of the latest request to the path; get() throws if none was sent.
     */
    private JSONObject body(String path) throws Exception {
        return new JSONObject(server.requests().stream().filter(r -> r.optString("path").equals(path))
                .reduce((a, b) -> b).get().getString("body"));
    }

    private long sent(String path) throws Exception {
        return server.requests().stream().filter(r -> r.optString("path").equals(path)).count();
    }

    /**
     * Class name of the next started activity; throws if none was started.
     */
    private static String next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void walletShowsTheBalanceAndRechargeStaysUnpaid() throws Exception {
        // A balance of 12345 in cents must show as ￥123.45, since 12345 / 100 = 123.45.
        TestBackend.reply(server, "/klian/trade/wallet/balance", "{\"ret\":1,\"data\":{\"ent\":{\"balance\":12345}}}");
        Activity wallet = Robolectric.buildActivity(MyWalletActivity.class).setup().get();
        TextView balance = wallet.findViewById(R.id.tvBalance);
        TestBackend.await(() -> "￥123.45".equals(balance.getText().toString()));
        wallet.findViewById(R.id.btnRecharge).performClick();
        assertEquals(RechargeActivity.class.getName(), next(wallet));

        Activity recharge = Robolectric.buildActivity(RechargeActivity.class).setup().get();
        EditText amount = recharge.findViewById(R.id.etAmount);
        // An amount of 0 is refused with a toast, and no order request is made.
        amount.setText("0");
        recharge.findViewById(R.id.bnPay).performClick();
        assertEquals(recharge.getString(R.string.recharge_amount_invalid), ShadowToast.getTextOfLatestToast());
        assertEquals(0, sent("/klian/order/requiredepositorder"));

        // With an order reply in place, 12.5 is sent as 1250 cents and no payee field is sent; the
        // await waits for the unpaid toast.
        TestBackend.reply(server, "/klian/order/requiredepositorder", "{\"ret\":1,\"data\":{\"ent\":{\"orderid\":5}}}");
        amount.setText("12.5");
        recharge.findViewById(R.id.bnPay).performClick();
        TestBackend.await(() -> recharge.getString(R.string.recharge_unpaid).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1250, body("/klian/order/requiredepositorder").getInt("amount"));
        assertFalse(body("/klian/order/requiredepositorder").has("payee"));
    }

    @Test
    public void transferPaysThePartnerAndTheDetailShowsTheAmount() throws Exception {
        // The payee extra is a long, as the sent payee is read back with getLong; an amount of 3
        // is sent as 300 cents.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TransferActivity.class).putExtra("payee", 9L);
        Activity transfer = Robolectric.buildActivity(TransferActivity.class, intent).setup().get();
        ((EditText) transfer.findViewById(R.id.etAmount)).setText("3");
        transfer.findViewById(R.id.bnPay).performClick();
        TestBackend.await(() -> sent("/klian/order/requiredepositorder") == 1);
        assertEquals(9, body("/klian/order/requiredepositorder").getLong("payee"));
        assertEquals(300, body("/klian/order/requiredepositorder").getInt("amount"));

        // The detail screen formats the given amount string into its amount text and shows the
        // received message.
        Intent detail = new Intent(RuntimeEnvironment.getApplication(), TransferDetailActivity.class)
                .putExtra("user_id", 9L).putExtra("amount", "3.00");
        Activity shown = Robolectric.buildActivity(TransferDetailActivity.class, detail).setup().get();
        assertEquals(shown.getString(R.string.transfer_detail_amount, "3.00"),
                ((TextView) shown.findViewById(R.id.tvAmount)).getText().toString());
        assertEquals(shown.getString(R.string.transfer_detail_received),
                ((TextView) shown.findViewById(R.id.tvDesc)).getText().toString());
    }

    @Test
    public void accountSettingChecksFieldsAndTakesTheCertificate() throws Exception {
        // An empty account is submitted first; the first check fails on the user name, so no
        // account request is made.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountSettingActivity.class)
                .putExtra("account", new WithdrawAccount());
        Activity setting = Robolectric.buildActivity(AccountSettingActivity.class, intent).setup().get();
        setting.findViewById(R.id.btnSubmit).performClick();
        assertEquals(setting.getString(R.string.salary_account_user_name), ShadowToast.getTextOfLatestToast());
        assertEquals(0, sent("/klian/trade/withdraw/account/set"));

        setting.findViewById(R.id.tvCertificateName).performClick();
        Intent pick = shadowOf(setting).getNextStartedActivity();
        assertEquals(AccountSelectCertificateActivity.class.getName(), pick.getComponent().getClassName());

        Activity certificate = Robolectric.buildActivity(AccountSelectCertificateActivity.class, pick).setup().get();
        ListView list = certificate.findViewById(R.id.lvData);
        // Picking the first certificate finishes the picker with certificate 1 in its result.
        shadowOf(list).performItemClick(0);
        assertTrue(certificate.isFinishing());
        assertEquals(1, shadowOf(certificate).getResultIntent().getIntExtra("certificate", 0));
        // Results between separately built activities are not routed automatically, so the
        // picker's result intent is delivered to the settings screen here.
        shadowOf(setting).receiveResult(pick, Activity.RESULT_OK, shadowOf(certificate).getResultIntent());
        assertEquals(setting.getString(R.string.id_card),
                ((TextView) setting.findViewById(R.id.tvCertificateName)).getText().toString());
    }

    /** Banks and provinces come from the bundled assets (bank.json, city.json; Hong Kong is left out). */
    @Test
    public void bankAndProvinceCityPickersFillTheAccountThatIsSent() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountSettingActivity.class)
                .putExtra("account", new WithdrawAccount());
        Activity setting = Robolectric.buildActivity(AccountSettingActivity.class, intent).setup().get();
        setting.findViewById(R.id.tvBankName).performClick();
        Intent pickBank = shadowOf(setting).getNextStartedActivity();
        Activity bank = Robolectric.buildActivity(AccountSelectBankActivity.class, pickBank).setup().get();
        ListView banks = bank.findViewById(R.id.lvData);
        // The bank picker lists 5 banks; the one at position 2 is picked.
        assertEquals(5, banks.getAdapter().getCount());
        shadowOf(banks).performItemClick(2);
        shadowOf(setting).receiveResult(pickBank, Activity.RESULT_OK, shadowOf(bank).getResultIntent());

        setting.findViewById(R.id.tvCityName).performClick();
        Intent pickProvince = shadowOf(setting).getNextStartedActivity();
        Activity province = Robolectric.buildActivity(AccountSelectProvinceActivity.class, pickProvince).setup().get();
        ListView provinces = province.findViewById(R.id.lvData);
        // The province picker lists 3 provinces; picking position 1 opens the city picker.
        assertEquals(3, provinces.getAdapter().getCount());
        shadowOf(provinces).performItemClick(1);
        Intent pickCity = shadowOf(province).getNextStartedActivity();
        Activity city = Robolectric.buildActivity(AccountSelectCityActivity.class, pickCity).setup().get();
        shadowOf((ListView) city.findViewById(R.id.lvData)).performItemClick(0);
        // The city result goes to the province screen, which must then finish and pass the pair on
        // to settings, shown there as province_city.
        shadowOf(province).receiveResult(pickCity, Activity.RESULT_OK, shadowOf(city).getResultIntent());
        assertTrue(province.isFinishing());
        shadowOf(setting).receiveResult(pickProvince, Activity.RESULT_OK, shadowOf(province).getResultIntent());
        assertEquals("浙江省_杭州市", ((TextView) setting.findViewById(R.id.tvCityName)).getText().toString());

        ((EditText) setting.findViewById(R.id.etUserName)).setText("Ann");
        ((EditText) setting.findViewById(R.id.etAccount)).setText("6222");
        ((EditText) setting.findViewById(R.id.etSubBankName)).setText("西湖支行");
        // With every field filled, the submit must be sent and the screen must finish.
        setting.findViewById(R.id.btnSubmit).performClick();
        TestBackend.await(setting::isFinishing);
        // The latest account request carries the picked bank, province and city as separate
        // fields.
        JSONObject sentAccount = body("/klian/trade/withdraw/account/set");
        assertEquals("中国银行", sentAccount.getString("bankname"));
        assertEquals("浙江省", sentAccount.getString("province"));
        assertEquals("杭州市", sentAccount.getString("city"));
    }
}
