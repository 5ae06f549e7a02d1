/*
 * Collects the price for asking a question and returns it to the caller as an int of hundredths
 * under "price". The input filter allows at most two digits after a dot. The commit button checks
 * the text for emptiness and for at least one digit before parsing it.
 */
package cn.obvalia.talk.ui.directbroadcasting;

import android.app.Activity;
import android.content.Intent;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.ui.base.BaseActivity;

/**
 * 设置提问费用页面
 */
public class InputQuestionPriceActivity extends BaseActivity {

    private Button commitButton;
    private EditText priceInput;

    /**
     * 启动
     * @param activity    where to start
     * @param requestCode request code
     */
    public static void start(Activity activity, int requestCode) {
        // Launched for a result with no extras; the price comes back only in the result intent.
        activity.startActivityForResult(
                new Intent(activity, InputQuestionPriceActivity.class), requestCode);
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_input_question_price;
    }

    @Override
    protected void getViews() {
        commitButton = findViewById(AppResources.IdResources.btnCommit);
        priceInput = findViewById(AppResources.IdResources.etPrice);
    }

    @Override
    protected boolean initData() {
        return true;
    }

    @Override
    protected void initViews() {
        // allow at most two digits after the decimal point
        priceInput.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                       int dstart, int dend) {
                // Splices the incoming characters into the current text at dstart..dend to get the
                // text that would result. For example, "9.9" plus "9" gives "9.99", which passes
                // because the dot at index 1 is not below 5 − 3 = 2.
                StringBuilder _value = new StringBuilder(dest)
                        .replace(dstart, dend, source.subSequence(start, end).toString());
                String strValue = _value.toString();
                // The check runs only once the resulting text holds a dot.
                if (strValue.contains(".")) {
                    if (_value.toString().indexOf('.') < _value.toString().length() - 3) {
                        source = "";
                    }
                }
                return source;
            }
        }});

        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Besides emptiness, also requires at least one digit, so text such as "." on its
                // own shows the toast instead of reaching Float.parseFloat.
                if (TextUtils.isEmpty(priceInput.getText())
                        || !priceInput.getText().toString().matches(".*\\d.*")) {
                    ToastUtil.showLongToast(getString(
                            AppResources.StringRes.direct_broadcasting_input_price_toast));
                } else {
                    Intent data = new Intent();
                    // Scales to hundredths with rounding: "9.99" becomes 999.
                    data.putExtra("price", Math.round(Float.parseFloat(priceInput.getText().toString()) * 100));
                    setResult(Activity.RESULT_OK, data);
                    finish();
                }
            }
        });

        DisplayUtils.showKeyboard(priceInput, this);
    }

    @Override
    protected void registerListeners() {

    }

}
