/*
 * Screen for entering an SMS verification code, shared by registration, password reset and
 * phone-number change; a type passed in the intent chooses the flow. The code is checked on the
 * device against a signature received with the last sent code. On a match the flow moves to the
 * next screen or, for a phone change, calls the API directly. A handler re-checks every half
 * second to drive a 60 second countdown on the resend label from the last send, restarted on
 * creation and after each successful resend. Successful results from the follow-up screens and the
 * API close this screen with RESULT_OK.
 */
package cn.obvalia.talk.ui.my.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.cydevex.account.PhoneTask;
import cn.cydevex.account.RequestApi;
import cn.cydevex.account.VerifyCodeTask;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.EventReporter;

import java.lang.ref.WeakReference;

/**
 * 验证码校验界面
 */
public class InputVerifyCodeActivity extends BaseActivity implements View.OnClickListener,
        VerifyCodeTask.VerifyCodeCallback ,PhoneTask.PhoneCallback{
    private EditText codeInput;
    private TextView resendView;
    private TextView descView;
    private VerifyCodeTask.VerifyType verifyCodeType;
    private InputVerifyCodeActivity.CountdownHandler handler;
    private long lastSendTime;
    private String verification;
    private String phone;
    private String countryCode;
    private String desc;
    /**
     * Empty when started through startVerify; used only for the phone-number change request.
     */
    private String password;

    public static void startVerify(Activity activity, String countryCode, String phone,
                             String verification, int requestCode, VerifyCodeTask.VerifyType verifyCodeType) {
        // Forwards with an empty password, for flows that need none.
        startVerifyWithPassword(activity, countryCode, phone, "", verification, requestCode, verifyCodeType);
    }

    public static void startVerifyWithPassword(Activity activity, String code, String phone,String password,
                             String verification, int requestCode, VerifyCodeTask.VerifyType verifyCodeType){
        Intent intent = new Intent(activity, InputVerifyCodeActivity.class);
        putVerifyExtras(activity,intent,code,phone,password,verification,verifyCodeType);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The "code" extra holds the country code, not the verification code; the type is stored as
     * its int code and read back with fromCode.
     */
    private static void putVerifyExtras(Context context, Intent intent, String code, String phone,
                                       String password, String verification, VerifyCodeTask.VerifyType verifyCodeType){
        intent.putExtra("desc", String.format(context.getResources().getString(AppResources.StringRes.format_send_verify_code_desc), phone));
        intent.putExtra("verification", verification);
        intent.putExtra("phone", phone);
        intent.putExtra("code", code);
        intent.putExtra("password", password);
        intent.putExtra("VerifyCodeType", verifyCodeType.getCode());
    }

    //验证码发送后的倒计时器
    static class CountdownHandler extends Handler{
        /**
         * The weak reference lets the activity be collected while delayed messages are still
         * queued; once it is gone, messages are dropped and the loop stops.
         */
        WeakReference<InputVerifyCodeActivity> activityRef;

        CountdownHandler(InputVerifyCodeActivity activity){
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            InputVerifyCodeActivity activity = activityRef.get();
            if (activity != null) {
                // Message 28 is the countdown tick; it reposts itself every 500 ms for as long as
                // updateResendButton reports that the countdown is still running.
                if (msg.what == 28) {
                    if (activity.updateResendButton()) {
                        sendEmptyMessageDelayed(28, 500);
                    }
                }
            }
        }
    }

    //更新倒计时状态
    private boolean updateResendButton() {
        boolean counting = false;
        // Seconds left in the 60 second window; e.g. 15.3 seconds after the send, integer division
        // gives 15 and the label reads the resend text followed by (45).
        long seconds = 60 - (System.currentTimeMillis() - lastSendTime) / 1000;
        String resendText = getString(AppResources.StringRes.resend);
        // At zero or below the label becomes clickable again, and returning false ends the tick
        // loop.
        if (seconds <= 0) {
            resendView.setClickable(true);
            resendView.setTextColor(getResources().getColor(AppResources.ColorResources.text_color_clickable));
            resendView.setText(resendText);
        } else {
            resendView.setClickable(false);
            resendView.setTextColor(getResources().getColor(AppResources.ColorResources.text_color_80));
            resendView.setText(new StringBuilder(resendText).append("(").append(seconds).
                    append(")").toString());
            counting = true;
        }

        return counting;
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_ac_input_vertifycode;
    }

    @Override
    protected void getViews() {
        codeInput = findViewById(AppResources.IdResources.etVerifyCode);
        resendView = findViewById(AppResources.IdResources.tvResend);
        descView = findViewById(AppResources.IdResources.tvDesc);
    }

    //初始化数据
    @Override
    protected boolean initData() {
        Intent intent = getIntent();
        desc = intent.getStringExtra("desc");
        verification = intent.getStringExtra("verification");
        verifyCodeType = VerifyCodeTask.VerifyType.fromCode(intent.
                getIntExtra("VerifyCodeType", 0));
        phone = intent.getStringExtra("phone");
        password = getIntent().getStringExtra("password");
        countryCode = intent.getStringExtra("code");
        handler = new InputVerifyCodeActivity.CountdownHandler(this);
        return true;
    }

    @Override
    protected void initViews() {
        descView.setText(desc);
    }

    //注册事件
    @Override
    protected void registerListeners() {
        findViewById(AppResources.IdResources.bnNext).setOnClickListener(InputVerifyCodeActivity.this);
        findViewById(AppResources.IdResources.tvResend).setOnClickListener(InputVerifyCodeActivity.this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == AppResources.IdResources.tvResend) {
            LoadingDialog.show(InputVerifyCodeActivity.this);
            // Only the registration flow reports this event when resending.
            if (verifyCodeType == VerifyCodeTask.VerifyType.kRegister) {
                EventReporter.reportEvent(InputVerifyCodeActivity.this, "Register_Login_Page", "验证码下一步点击");
            }
            requestVerifyCode();
        } else if (id == AppResources.IdResources.bnNext) {
            submitVerifyCode();
        }
    }

    //需要发送验证码
    private void requestVerifyCode() {
        RequestApi requestApi = ServiceLocator.getRequestClient();
        // The stored type is passed along so the server sends the code for the matching flow; the
        // reply arrives in the four-argument onResult.
        if (verifyCodeType.equals(VerifyCodeTask.VerifyType.kResetPassword)) {
            requestApi.requestVerifyCode(countryCode, phone, VerifyCodeTask.VerifyType.kResetPassword, this);
        } else if (verifyCodeType.equals(VerifyCodeTask.VerifyType.kRegister)) {
            requestApi.requestVerifyCode(countryCode, phone, VerifyCodeTask.VerifyType.kRegister, this);
        } else if (verifyCodeType.equals(VerifyCodeTask.VerifyType.kModifyPhoneNumber)) {
            requestApi.requestVerifyCode(countryCode, phone, VerifyCodeTask.VerifyType.kModifyPhoneNumber, this);
        }
    }

    //校验验证码，通过后按类型进入下一步
    private void submitVerifyCode() {
        String code = codeInput.getText().toString().trim();
        // The typed code is checked on the device against the signature and phone, with no request
        // sent here.
        if (!ServiceLocator.getHttpClient().verifySignature(verification, phone, code)) {
            Toast.makeText(InputVerifyCodeActivity.this,
                    getString(AppResources.StringRes.tips_verify_code_error), Toast.LENGTH_SHORT).show();
        } else {
            if (verifyCodeType.equals(VerifyCodeTask.VerifyType.kResetPassword)) {
                // Reset and register open follow-up screens with request codes 101 and 102, whose
                // results are handled in onActivityResult.
                SetPasswordActivity.start(InputVerifyCodeActivity.this, this.countryCode, this.phone, code, 101);
            } else if (verifyCodeType.equals(VerifyCodeTask.VerifyType.kRegister)) {
                InputRegisterInfoActivity.start(InputVerifyCodeActivity.this, this.countryCode, this.phone, code, 102);
            } else if (verifyCodeType.equals(VerifyCodeTask.VerifyType.kModifyPhoneNumber)) {
                RequestApi requestApi = ServiceLocator.getRequestClient();
                // A phone change posts straight to the API, and the reply arrives in the
                // two-argument onResult.
                requestApi.modifyPhoneNumber(this.countryCode, this.phone, this.password, code, this);
            }
        }
    }

    protected void startCountdown() {
        // The first tick is queued with zero delay but runs later on the looper, after
        // lastSendTime is set here; the direct call updates the label at once.
        handler.sendEmptyMessageDelayed(28, 0);
        lastSendTime = System.currentTimeMillis();
        updateResendButton();
    }

    @Override
    public void onResult(boolean bSuc, String reason) {
        // Success closes with RESULT_OK; failure shows the reason and keeps the screen open for
        // another try.
        if (bSuc) {
            setResult(RESULT_OK);
            finish();
        } else {
            Toast.makeText(InputVerifyCodeActivity.this, reason, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The countdown starts as soon as the screen is created, timing from that moment as the
        // last send.
        startCountdown();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK from either follow-up screen is passed back to this screen's caller; any
        // other result leaves the user here to try again.
        if (requestCode == 102) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        } else if (requestCode == 101) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    public void onResult(boolean bSuc, String verification, boolean bCallByPhone, String reason) {
        LoadingDialog.dismiss(InputVerifyCodeActivity.this);
        // A successful resend restarts the countdown and replaces the stored signature, so later
        // checks compare against the newly sent code.
        if (bSuc) {
            startCountdown();
            this.verification = verification;
        } else {
            ToastUtil.showToast(reason);
        }
    }
}
