/*
 * Lets the user type a coupon code and redeem it with a POST to the wallet exchange endpoint,
 * reusing EditTextActivity's input screen with its description view hidden. A loading dialog shows
 * while the request runs. The callback dismisses the dialog and reports an analytics event. On
 * success it posts kCouponExchangeSuccess on the EventBus, shows a toast and closes the screen.
 * Error codes 2, 3 and 4 open a titled dialog; any other failure shows the server's message as a
 * toast.
 */
package cn.obvalia.talk.ui.my.coupon;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import cn.cydevex.EnumHolder;
import cn.cydevex.net.HttpTask;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.device.ApiClient;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.ui.dialog.CouponDialog;
import cn.obvalia.talk.ui.my.EditTextActivity;
import cn.obvalia.talk.ui.utils.EventReporter;

import org.json.JSONException;
import org.json.JSONObject;

public class CouponExchangeActivity extends EditTextActivity {

  public static void start(Context context) {
    Intent intent = new Intent(context, CouponExchangeActivity.class);
    context.startActivity(intent);
  }

  @Override
  protected void setupInput() {
    descView.setVisibility(View.GONE);
  }

  @Override
  protected void onInputSubmit(String input) {
    // Empty input does nothing: no request is sent and the keyboard stays open.
    if (!TextUtils.isEmpty(input)) {
      DisplayUtils.hideSoftInput(this);
      JSONObject jsonObject = new JSONObject();
      // put with a string key and a string value does not fail in practice. The catch exists only
      // because JSONException is checked.
      try {
        jsonObject.put("code", input);
      } catch (JSONException e) {
        e.printStackTrace();
      }

      LoadingDialog.show(this);
      ApiClient.post("/trade/wallet/coupon/exch", jsonObject, new HttpTask.HttpTaskCallback() {
        @Override
        public void onTaskFinish(HttpTask task) {
          // The dialog is dismissed before branching, so it closes on every path, including the
          // early return below.
          LoadingDialog.dismiss(CouponExchangeActivity.this);

          if (task.result.success) {
            EventReporter.reportEvent(CouponExchangeActivity.this, "MyCouponsPage", "优惠码兑换成功");
          } else {
            EventReporter.reportEvent(CouponExchangeActivity.this, "MyCouponsPage", "优惠码兑换失败");
          }

          if (task.result.success) {
            // The event is posted before finish, so subscribers learn of the new coupon even
            // though this screen closes.
            de.greenrobot.event.EventBus.getDefault().post(new EnumHolder(CouponEvent.kCouponExchangeSuccess));
            ToastUtil.showLongToast(R.string.coupon_exchange_success);
            finish();
          } else {
            String title;
            // Only error code 2 has a tip; codes 3 and 4 show a title with an empty description.
            String desc = "";

            if (task.result.errorCode == 2) {
              title = getString(R.string.coupon_exchange_failed_invalid);
              desc = getString(R.string.coupon_exchange_failed_tip_invalid);
            } else if (task.result.errorCode == 3) {
              title = getString(R.string.coupon_exchange_failed_overdue);
            } else if (task.result.errorCode == 4) {
              title = getString(R.string.coupon_exchange_failed_used);
            } else {
              ToastUtil.showLongToast(task.result.getErrorMessage());
              // Returns without showing a dialog, because the toast already reported the error.
              return;
            }

            CouponDialog.show(title, desc, CouponExchangeActivity.this, task.result.success,
                new CouponDialog.OnCloseListener() {
                  // The close callback ignores forceRefresh and the activity stays open, so the
                  // user can edit the code and submit again.
                  @Override public void onClose(boolean forceRefresh) {
                  }
                });
          }
        }
      });
    }
  }

  @Override
  protected boolean initData() {
    title = getString(R.string.new_coupon_exchange);
    buttonText = getString(R.string.new_coupon_exchange_btn);
    hint = getString(R.string.my_coupon_input_hint);
    return true;
  }
}
