/*
 * Builds the wallet list header that shows the balance and, outside the servicer app, a recharge
 * button. The balance can be set from an account summary or fetched directly from the balance
 * endpoint, and both paths write the same text view.
 */
package cn.obvalia.talk.ui.my.wallet;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.cydevex.net.HttpTask;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.account.AccountSummary;
import cn.obvalia.talk.device.ApiClient;
import cn.obvalia.talk.ui.pay.RechargeActivity;
import cn.obvalia.talk.ui.utils.EventReporter;

import org.json.JSONObject;

public class WalletHeader implements View.OnClickListener{

    private Context context;
    private View headerView;

    private TextView balanceView;
    private Button rechargeButton;

    public WalletHeader(Context context){
        this.context = context;
        headerView = LayoutInflater.from(context).inflate(R.layout.view_header_my_wallet, null);
        // The view carries this object as its tag, so code holding only the view can reach it.
        headerView.setTag(this);
        bindViews();
    }

    private void bindViews(){
        balanceView = headerView.findViewById(R.id.tvBalance);
        rechargeButton = headerView.findViewById(R.id.btnRecharge);
        // In the servicer app the button is hidden and gets no click listener.
        if (BaseApplication.isServicerApp()){
            rechargeButton.setVisibility(View.GONE);
        } else {
            rechargeButton.setVisibility(View.VISIBLE);
            rechargeButton.setOnClickListener(this);
        }
    }

    public View getHeaderView(){
        return headerView;
    }


    public void setBalance(AccountSummary accountSummary){
        // Shows the summary's balance as given, only prefixed with the yuan sign.
        balanceView.setText("￥" + accountSummary.getBalance());
    }

    public void refreshBalance() {
        // Asks the server for the balance and overwrites the label on success; a failed request
        // leaves the previous text. For example, a returned balance of 12345 becomes ￥123.45.
        ApiClient.postWithTag(this, "/trade/wallet/balance", new JSONObject(), new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    JSONObject jsonResult = task.result.data.optJSONObject("ent");
                    // 余额以分为单位返回
                    balanceView.setText(String.format("￥%.2f", jsonResult.optDouble("balance") / 100));
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Opens the recharge page and records the click event.
        if (R.id.btnRecharge == id){
            RechargeActivity.start(context);
            EventReporter.reportEvent(context, "my_wallet", "点击充值");
        }
    }
}
