/*
 * Sets a price in one of two modes. With a member_info extra it sets a price for that group
 * member; without it, it sets the servicer's own standard price. A null memberInfo selects
 * own-price mode everywhere, including the title, prompt, hint, bounds and what happens after
 * saving. checkPrice keeps a standard price between the trial price and 5.0, and a member price
 * between 0.1 and the standard price. A member price is submitted at once, while a standard price
 * must first be confirmed in a dialog. submitPrice hands the value and memberInfo to
 * PriceApi.updatePrice. On success, own-price mode refreshes the call bus, while member mode
 * returns RESULT_OK to the caller.
 */
package cn.obvalia.talk.ui.my.price;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.account.ServicerProfile;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.DecimalCompare;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.api.PriceApi;

public class MyPriceActivity extends BaseActivity {

  /**
   * Entry point for member mode; the member goes in as a Serializable extra, and the caller learns
   * of a saved price through RESULT_OK on requestCode.
   */
  public static void startForResult(Activity activity, GroupMember member, int requestCode) {
    Intent intent = new Intent(activity, MyPriceActivity.class);
    intent.putExtra("member_info", member);
    activity.startActivityForResult(intent, requestCode);
  }

  public static void start(Context context) {
    Intent intent = new Intent(context, MyPriceActivity.class);
    context.startActivity(intent);
  }

  private EditText priceInput;
  private Button commitButton;
  private ServicerProfile priceManager;
  private TextView promptView;
  private LinearLayout inputLayout;

  // 会员详细信息
  private GroupMember memberInfo;

  @Override
  protected int getLayoutResId() {
    return AppResources.LayoutResources.activity_my_price;
  }

  @Override
  protected void getViews() {
    commitButton = findViewById(AppResources.IdResources.btnCommit);
    priceInput = findViewById(AppResources.IdResources.etPrice);
    inputLayout = findViewById(AppResources.IdResources.vgInput);
    promptView = findViewById(AppResources.IdResources.tvPrompt);
  }

  @Override
  protected boolean initData() {
    // With no extra, memberInfo is null, and the screen runs in own-price mode.
    if (getIntent().hasExtra("member_info")) {
      memberInfo = (GroupMember) getIntent().getSerializableExtra("member_info");
    } else {
      memberInfo = null;
    }
    priceManager = ServiceLocator.getServicerAccount();
    if (priceManager == null) {
      return false;
    }
    return true;
  }

  @Override
  protected void initViews() {
    if (memberInfo != null) {
      // 给会员设定价格
      getMNavBar().setLeftText(getString(AppResources.StringRes.my_price_set_price_title, memberInfo.getRemarkName()));
      commitButton.setText(getString(AppResources.StringRes.my_price_set_price_button));
      promptView.setText(getString(AppResources.StringRes.my_price_set_price_prompt));
      // Member mode clears the hint, since the standard-price average would not apply to a member
      // price.
      priceInput.setHint("");
    } else {
      // 给自己设定价格
      priceInput.setHint(ServiceLocator.getTaskService().getRtcAvgPrice());
      promptView.setText(ServiceLocator.getTaskService().getPriceChangeTip());
    }

    priceInput.setFilters(new InputFilter[] {new InputFilter() {
      @Override
      public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String content = dest.toString();
        StringBuilder builder = new StringBuilder(content);
        if (builder.toString().contains(".")) {
          // Check the text as it would look after the edit
          String contentReal = builder.replace(dstart, dend, source.subSequence(start, end).toString()).toString();
          // Same one-decimal rule as the trial screen: "12.3" passes, while "12.34" is blocked and
          // shows a toast.
          if (contentReal.indexOf(".") >= 0 && contentReal.indexOf(".") < contentReal.length() - 2) {
            ToastUtil.showToast(getString(AppResources.StringRes.top_up_thousands_limit_prompt));
            return "";
          }
        }
        return source;
      }
    }});
  }

  @Override
  protected void registerListeners() {
    commitButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String text = priceInput.getText().toString();
        if (!TextUtils.isEmpty(text)){
          if (text.startsWith(".")){
            text = "0" + text;
          }
          // The click event is reported after checkPrice whatever its outcome, including when a
          // bound rejects the price.
          checkPrice(Double.parseDouble(text));
          EventReporter.reportEvent(MyPriceActivity.this, "change_price", "点击修改价格");
        }
      }
    });

    priceInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s.length() > 0) {
          inputLayout.setBackgroundResource(AppResources.DrawableResources.et_bg_pressed);
        } else {
          inputLayout.setBackgroundResource(AppResources.DrawableResources.et_bg_normal);
        }
      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });
  }



  private void checkPrice(double price) {
    // The four checks run in order, and the first failing bound shows its toast. For example, in
    // own mode with a trial price of 1.0, an input of 0.5 fails the first check and 6 fails the
    // third, while 3 passes. In member mode with a standard price of 2.0, 0.05 fails the second
    // check and 2.5 fails the fourth.
    if (memberInfo == null && DecimalCompare.compareScaled(1, price, priceManager.getTrailPrice()) < 0) {
      ToastUtil.showToast(AppResources.StringRes.standard_rate_bottom_limit_tip);
    } else if (memberInfo != null && DecimalCompare.compareScaled(1, price, 0.1f) < 0) {
      // Math.round(1f) / 10f is 0.1f, so the message shows "0.1", the same bound that is checked.
      ToastUtil.showToast(getString(AppResources.StringRes.exclusive_rate_bottom_limit_tip, Float.toString(Math.round(1f) / 10f)));
    } else if (memberInfo == null && DecimalCompare.compareScaled(1, price, 5.0f) > 0) {
      // Math.round(50f) / 10f is 5.0f, so the message shows "5.0", matching the 5.0f upper bound.
      ToastUtil.showToast(getString(AppResources.StringRes.standard_rate_top_limit_tip, Float.toString(Math.round(50f) / 10f)));
    } else if (memberInfo != null && DecimalCompare.compareScaled(1, price, priceManager.getPrice()) > 0) {
      ToastUtil.showToast(AppResources.StringRes.exclusive_rate_top_limit_tip);
    } else {
      // The keyboard is hidden before either the direct submit or the confirmation dialog.
      DisplayUtils.hideKeyboard(this);
      if (memberInfo != null) {
        submitPrice(price);
      } else {
        EventReporter.reportEvent(BaseApplication.getInstance(), "change_price", "确认修改价格Alert弹出");
        SDAlertDlg.showWithTitle(getString(AppResources.StringRes.my_activity_change_price_commit) + "?",
            ServiceLocator.getTaskService().getChgPriceConfirm(), this, new SDAlertDlg.ResultListener() {
              @Override
              public void onResult(boolean shouldDelete) {
                // A true result from the dialog counts as confirmation; any other result leaves
                // the price unchanged and the screen open.
                if (shouldDelete) {
                  EventReporter.reportEvent(MyPriceActivity.this, "change_price", "点击Alert中的\"确认修改\"");
                  submitPrice(price);
                }
              }
            }).setConfirmText(getString(AppResources.StringRes.my_activity_change_price_commit));
      }
    }
  }

  private void submitPrice(double price) {
    LoadingDialog.show(this, true);
    // memberInfo is passed as it stands, so a null value goes to PriceApi in own-price mode.
    PriceApi.updatePrice(price, memberInfo, new PriceApi.PriceCallback() {
      @Override
      public void onSuccess() {
        LoadingDialog.dismiss(MyPriceActivity.this);
        if (memberInfo == null) {
          EventReporter.reportEvent(BaseApplication.getInstance(), "change_price", "成功设置标准价（成功才算）");
          ServiceLocator.getCallBus().refresh();
        } else {
          EventReporter.reportEvent(MyPriceActivity.this, "change_price", "设定价格成功");
          // RESULT_OK reaches only callers that used startForResult; in member mode the call bus
          // is not refreshed.
          setResult(Activity.RESULT_OK);
        }
        finish();
      }

      @Override
      public void onError(String message) {
        // On error the screen stays open with the entered value, and the message from PriceApi is
        // shown as is.
        LoadingDialog.dismiss(MyPriceActivity.this);
        ToastUtil.showToast(message);
      }
    });

  }

}
