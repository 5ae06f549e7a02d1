/*
 * A phone-number field with a tappable country-code label, inflated from its own layout. It starts
 * at country code 86; setCountryCode changes both the stored code and the "+code" label, while
 * getPhoneNumber returns the trimmed input.
 */
package cn.obvalia.talk.ui.my.account;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.obvalia.talk.AppResources;

public class InputPhoneNumberView extends FrameLayout implements View.OnClickListener {
    private EditText phoneInput;
    private TextView countryCodeText;
    private String countryCode = "86";

    public InputPhoneNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(AppResources.LayoutResources.view_input_phone_number, this);
        phoneInput = findViewById(AppResources.IdResources.etPhoneNumber);
        countryCodeText = findViewById(AppResources.IdResources.tvCountryCode);
        countryCodeText.setOnClickListener(this);
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getPhoneNumber() {
        return phoneInput.getText().toString().trim();
    }

    @Override
    public void onClick(View v) {
        // The country list is opened for a result with request code 1000, so the hosting activity
        // receives the chosen country; inside a non-Activity context the tap does nothing.
        if (getContext() instanceof Activity) {
            CountryActivity.start((Activity) getContext(), 1000);
        }
    }

    public void setCountryCode(String countryCode) {
        // Null or empty codes are ignored, keeping the previous code and label.
        if (countryCode != null && !countryCode.isEmpty()) {
            this.countryCode = countryCode;
            countryCodeText.setText("+" + countryCode);
        }
    }

    public void setHint(String hint) {
        if (hint != null) {
            phoneInput.setHint(hint);
        }
    }
}
