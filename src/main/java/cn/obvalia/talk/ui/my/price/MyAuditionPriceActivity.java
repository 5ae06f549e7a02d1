/*
 * Lets the servicer set a trial price. initViews shows a tip, a hint running from 0.1 up to the
 * standard price, and an input filter that allows at most one digit after the decimal point. On
 * commit the text is parsed and passed to checkPrice, which rejects values above the standard
 * price or below 0.1 with a localized toast. Only a value inside that range reaches
 * submitTrailPrice, which posts it as "fprice" behind a loading dialog. On success it reports an
 * event, refreshes the call bus and closes the screen; on failure it shows the server's error
 * message.
 */
package cn.obvalia.talk.ui.my.price;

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

import cn.cydevex.util.DisplayUtils;
import cn.cydevex.net.HttpTask;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.account.ServicerProfile;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.device.ApiClient;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.DecimalCompare;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.cydevex.ui.widget.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class MyAuditionPriceActivity extends BaseActivity {

  public static void start(Context context) {
    Intent intent = new Intent(context, MyAuditionPriceActivity.class);
    context.startActivity(intent);
  }

  private EditText priceInput;
  private Button commitButton;
  private ServicerProfile priceManager;
  private TextView promptView;
  private LinearLayout inputLayout;

  @Override
  protected int getLayoutResId() {
    return AppResources.LayoutResources.activity_my_audition_price;
  }

  @Override
  protected void getViews() {
    commitButton = findViewById(AppResources.IdResources.btnCommit);
    priceInput = findViewById(AppResources.IdResources.etPrice);
    promptView = findViewById(AppResources.IdResources.tvPrompt);
    inputLayout = findViewById(AppResources.IdResources.vgInput);
  }

  @Override
  protected boolean initData() {
    priceManager = ServiceLocator.getServicerAccount();
    if (priceManager == null) {
      return false;
    }
    return true;
  }

  @Override
  protected void initViews() {
    promptView.setText(ServiceLocator.getTaskService().getPriceTrailTip());
    priceInput.setHint("0.1~" + priceManager.getPriceText());
    priceInput.setFilters(new InputFilter[] {new InputFilter() {
      @Override
      public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Builds the text as it would read after the edit, by putting the inserted range of source
        // in place of dest's dstart..dend span. The check only runs when the existing text already
        // has a decimal point.
        String content = dest.toString();
        StringBuilder builder = new StringBuilder(content);
        if (builder.toString().contains(".")) {
          // Check the text as it would look after the edit
          String contentReal = builder.replace(dstart, dend, source.subSequence(start, end).toString()).toString();
          // Rejects the edit when more than one character would follow the point. For example,
          // typing "2" after "3.5" gives "3.52": the point is at index 1, which is less than 4 - 2
          // = 2, so the edit is rejected. "3.5" alone gives 1 < 1, which is false, so it passes.
          if (contentReal.indexOf(".") >= 0 && contentReal.indexOf(".") < contentReal.length() - 2) {
            ToastUtil.showToast(getString(AppResources.StringRes.top_up_thousands_limit_prompt));
            // Returning an empty string drops the inserted characters, so the field keeps its
            // previous text.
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
        // An empty field does nothing on commit: no parse, no toast and no request.
        if (!TextUtils.isEmpty(text)){
          // Turns a lone "." into "0.", which parses as 0.0 and is then caught by the 0.1 lower
          // bound.
          if (text.startsWith(".")){
            text = "0" + text;
          }
          checkPrice(Double.parseDouble(text));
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
    // A positive result from compareScaled with scale 1 is treated as the trial price being above
    // the standard price, which the toast forbids.
    if (DecimalCompare.compareScaled(1, price, priceManager.getPrice()) > 0) {
      if (DisplayUtils.isChinese())
      ToastUtil.showToast("试听价不能高于标准价哦");
      else {
        ToastUtil.showToast("Trial rate is no higher than the standard one");
      }
    } else if (DecimalCompare.compareScaled(1, price, 0.1f) < 0) {
      if (DisplayUtils.isChinese())
      ToastUtil.showToast("试听价不能低于0.1元哦");
      else ToastUtil.showToast("Trial rate is no lower than ￥0.1");

    } else {
      submitTrailPrice(price);
    }
  }

  private void submitTrailPrice(double price) {
    JSONObject json = new JSONObject();
    try {
      // JSONObject.put with a double throws only for NaN or infinite values; the exception is
      // printed and the request still goes out.
      json.put("fprice", price);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    // The dialog is shown before the request and dismissed first thing in the callback, whichever
    // way the request ends.
    LoadingDialog.show(this, true);
    ApiClient.postWithTag(this, "/price/update/trail/price", json, new HttpTask.HttpTaskCallback() {
      @Override
      public void onTaskFinish(HttpTask httpTask) {
        LoadingDialog.dismiss(MyAuditionPriceActivity.this);
        if (httpTask.result.success) {
          EventReporter.reportEvent(BaseApplication.getInstance(), "change_price", "成功设置试听价（成功才算）");
          ServiceLocator.getCallBus().refresh();
          finish();
        } else {
          // On failure the screen stays open, so the user can correct the value and commit again.
          ToastUtil.showToast(httpTask.result.getErrorMsg());
        }
      }
    });
  }

}
