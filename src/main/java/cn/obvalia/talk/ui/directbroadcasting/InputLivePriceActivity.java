/*
 * Lets the user type a price for an audio live stream and returns it to the caller. initViews sets
 * up three things: a filter that allows at most two decimal places, the commit handler, and the
 * on-screen keyboard. On commit the text is multiplied by 100 and rounded, and the caller receives
 * an int under "price". Empty or unparsable text shows a toast and leaves the page open.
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
 * 设置音频直播费用页面
 */
public class InputLivePriceActivity extends BaseActivity {

    private Button commitButton;
    private EditText priceInput;

    /**
     * 启动
     * @param activity    where to start
     * @param requestCode request code
     */
    public static void start(Activity activity, int requestCode) {
        // No extras are passed; the caller reads the price in its own onActivityResult for this
        // requestCode.
        activity.startActivityForResult(
                new Intent(activity, InputLivePriceActivity.class), requestCode);
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_input_live_price;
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
                // Builds the text as it would look after this edit by splicing the new characters
                // into the current content, so the check sees the whole result and not just the
                // keystroke.
                StringBuilder _value = new StringBuilder(dest);
                _value.replace(dstart, dend, source.subSequence(start, end).toString());
                String strValue = _value.toString();
                // The limit is checked only when the resulting text holds a dot. Until then
                // every keystroke is accepted.
                if (strValue.contains(".")) {
                    // Rejects the edit when more than two characters would follow the dot.
                    // Example: "12.34" plus "5" gives "12.345"; the dot is at 2, the length is 6,
                    // and 2 < 3, so the edit is dropped. "12.3" plus "4" gives "12.34"; 2 < 2 is
                    // false, so the edit is kept.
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
                if (TextUtils.isEmpty(priceInput.getText())) {
                    ToastUtil.showLongToast(getString(
                            AppResources.StringRes.direct_broadcasting_input_price_toast));
                } else {
                    Intent data = new Intent();
                    try {
                        // Converts the price to hundredths, so "12.34" becomes 1234. Rounding
                        // absorbs the small float error in the multiply.
                        data.putExtra("price", Math.round(Float.parseFloat(priceInput.getText().toString()) * 100));
                    } catch (NumberFormatException e) {
                        ToastUtil.showLongToast(getString(
                                AppResources.StringRes.direct_broadcasting_input_price_toast));
                        // Returns early so no result is set and the page stays open for
                        // correction.
                        return;
                    }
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
