/*
 * Collects a phone number and country code for a free trial appointment on a course and submits it
 * to the server. The course id, channel and refer id come from the launching intent built by
 * start. The phone field is prefilled from the HTTP client, and a text watcher copies every edit
 * into phoneNumber. Tapping the country code opens a country picker with request code 1000, and
 * its result replaces countryCode and refreshes the label. The confirm button validates the
 * number, calls CallHelper.applyAudition and closes the screen only on success.
 */
package cn.obvalia.talk.ui.course.detail.single.official;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.obvalia.talk.R;
import cn.obvalia.talk.course.HomeModuleType;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.my.account.CountryActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.api.CallHelper;

public class OfficialCourseFreeTrialActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Launch parameters read in initData; courseId and referId are 0 when the intent lacks the
     * extra.
     */
    private long courseId;
    private HomeModuleType channel;
    private long referId;

    private ImageView backImage;
    private Button freeTrialButton;
    private TextView countryCodeView;
    private EditText phoneInput;

    private String countryCode;
    private String phoneNumber;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_official_course_free_trial;
    }

    @Override
    protected void getViews() {
        backImage = findViewById(R.id.imvBack);
        countryCodeView = findViewById(R.id.tvCountryCode);
        freeTrialButton = findViewById(R.id.btnFreeTrial);
        phoneInput = findViewById(R.id.etPhoneNumber);
    }

    @Override
    protected boolean initData() {
        courseId = getIntent().getLongExtra("course_id", 0);
        // The fallback is kUnKnown's own value, so fromValue still gets a defined code when the
        // caller passed no channel.
        channel = HomeModuleType.fromValue(getIntent().getIntExtra("channel", HomeModuleType.kUnKnown.getValue()));
        referId = getIntent().getLongExtra("refer", 0);
        // Starts at 86 and changes only when the country picker returns RESULT_OK; showCountryCode
        // renders it as "+86".
        countryCode = "86";
        // Prefills the field; the watcher below keeps phoneNumber equal to the field text from
        // here on.
        phoneNumber = ServiceLocator.getHttpClient().getPhone();
        return true;
    }

    @Override
    protected void initViews() {

        ServiceLocator.getPushService().display(ServiceLocator.getTaskService().getReservePic(), backImage);
        phoneInput.setText(phoneNumber);
        showCountryCode();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker leaves countryCode and the label unchanged.
        if (RESULT_OK == resultCode) {
            if (requestCode == 1000) {
                countryCode = data.getStringExtra("CountryCode");
                showCountryCode();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.btnFreeTrial == id) {
            EventReporter.reportEvent(this, "official_free_trial_appointment", "确认预约点击");
            submitAppointment();
        } else if (R.id.tvCountryCode == id) {
            // Request code 1000 must match the check in onActivityResult, or the chosen country is
            // ignored.
            CountryActivity.start(this, 1000);
        }
    }

    @Override
    protected void registerListeners() {
        freeTrialButton.setOnClickListener(this);
        countryCodeView.setOnClickListener(this);
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A cleared field is stored as "" rather than left stale, so the isEmpty check in
                // submitAppointment rejects it.
                if (TextUtils.isEmpty(s)) {
                    phoneNumber = "";
                } else {
                    phoneNumber = s.toString();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void submitAppointment() {

        // Only emptiness and spaces are checked here; letters or other symbols reach the length
        // check unchanged.
        if (TextUtils.isEmpty(phoneNumber) || phoneNumber.contains(" ")) {
            ToastUtil.showToast(getString(R.string.tips_phone_invalid));
        } else {
            // Exactly 11 characters are required whatever country code is chosen, e.g. a 10-digit
            // number shows the invalid toast and nothing is sent.
            if (phoneNumber.length() != 11) {
                ToastUtil.showToast(getString(R.string.tips_phone_invalid));
            } else {
                // On error the server message is shown and the screen stays open so the user can
                // edit and retry; on success it toasts and finishes.
                CallHelper.applyAudition(courseId, countryCode, phoneNumber, channel, referId, new CallHelper.ApplyAuditionCallback() {
                    @Override
                    public void onSuccess() {
                        ToastUtil.showLongToast(R.string.official_course_free_trial_success);
                        finish();
                    }

                    @Override
                    public void onError(String msg) {
                        ToastUtil.showLongToast(msg);
                    }
                });
            }
        }
    }

    private void showCountryCode() {
        countryCodeView.setText("+" + countryCode);
    }

    /**
     * channel travels as a raw int and is turned back into a HomeModuleType by fromValue in
     * initData.
     */
    public static void start(Activity activity, int requestCode, long courseId, int channel, long referId) {
        Intent intent = new Intent(activity, OfficialCourseFreeTrialActivity.class);
        intent.putExtra("course_id", courseId);
        intent.putExtra("channel", channel);
        intent.putExtra("refer", referId);
        activity.startActivityForResult(intent, requestCode);
    }
}
