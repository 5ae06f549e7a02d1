/*
 * Final registration form after the phone code is checked: the user picks an avatar, gender,
 * nickname, birthday and password, and submit sends them along with the phone, country code and
 * verification code from the starting intent. Picture picking and cropping come from
 * PhotoCropActivity, which calls back into onPictureReady. onClick routes every tap and runs the
 * checks in order, then submit shows a loading dialog and calls the register API. The result
 * callbacks dismiss that dialog, and on success the screen returns RESULT_OK to the screen that
 * started it.
 */
package cn.obvalia.talk.ui.my.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.cydevex.account.AccountInfo;
import cn.cydevex.account.RegisterTask;
import cn.cydevex.account.RequestApi;
import cn.cydevex.ui.UiUtils;
import cn.cydevex.ui.widget.DatePickerDlg;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.util.DateUtils;
import cn.cydevex.util.Logger;
import cn.cydevex.util.StringUtils;
import cn.cydevex.util.image.DrawableUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.ui.photo.PhotoCropActivity;
import cn.obvalia.talk.ui.utils.EventReporter;

public class InputRegisterInfoActivity extends PhotoCropActivity implements View.OnClickListener,
        RegisterTask.RegisterCallback {

    private EditText nicknameInput;
    private EditText birthdayInput;
    private EditText passwordInput;
    private TextView maleView;
    private TextView femaleView;
    private ImageView avatarView;
    /**
     * Set only once a non-null picture reaches onPictureReady; it gates submit and decides whether
     * a successful registration goes on to cropping.
     */
    private boolean avatarSelected;

    /**
     * Starting values shown by the date picker until the user picks a date.
     */
    private int birthYear = 1990;
    private int birthMonth = 0;
    private int birthDay = 1;
    /**
     * Stays -1 until a date is picked; the birthday is not among the checks run before submit.
     */
    private long birthTime = -1;

    private String phone;
    private String countryCode;
    private String verificationCode;

    /**
     * The caller's request code comes back through its onActivityResult once this screen finishes.
     */
    public static void start(Activity activity, String countryCode, String phone,
                             String verificationCode, int requestCode) {
        Intent intent = new Intent(activity, InputRegisterInfoActivity.class);
        intent.putExtra("VerificationCode", verificationCode);
        intent.putExtra("phone", phone);
        intent.putExtra("countryCode", countryCode);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_ac_input_register_info;
    }

    @Override
    protected void getViews() {
        avatarView = findViewById(AppResources.IdResources.ivSelectAvatar);
        maleView = findViewById(AppResources.IdResources.tvMale);
        femaleView = findViewById(AppResources.IdResources.tvFemale);
        nicknameInput = findViewById(AppResources.IdResources.etNickname);
        birthdayInput = findViewById(AppResources.IdResources.etBirthday);
        passwordInput = findViewById(AppResources.IdResources.etPassword);
    }

    @Override
    protected boolean initData() {
        // Lets PhotoCropActivity set up its own data before the intent extras are read.
        super.initData();
        Intent intent = getIntent();
        phone = intent.getStringExtra("phone");
        countryCode = intent.getStringExtra("countryCode");
        verificationCode = intent.getStringExtra("VerificationCode");

        return true;
    }

    @Override
    protected void initViews() {
        // The visible-password variation shows the typed password in plain text.
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        nicknameInput.setSingleLine();
    }

    @Override
    protected void registerListeners() {
        maleView.setOnClickListener(this);
        femaleView.setOnClickListener(this);
        getMRootView().setOnClickListener(this);
        findViewById(AppResources.IdResources.vgSelectAvatar).setOnClickListener(this);
        findViewById(AppResources.IdResources.bnSubmit).setOnClickListener(this);
        birthdayInput.setOnClickListener(this);
        // Gaining focus opens the picker too, in addition to the click handling in onClick.
        birthdayInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showBirthdayPicker();
                }
            }
        });
        nicknameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Limits the nickname to 16 bytes in GBK encoding by dropping the last character until
            // it fits; at two bytes per Chinese character, nine of them (18 bytes) lose one to
            // reach 16. Setting the clipped text fires this watcher again, but that pass fits and
            // changes nothing, and the cursor is moved back to the end.
            @Override
            public void afterTextChanged(Editable s) {
                Logger.info("bytes: " + StringUtils.getByteLength(s.toString(), "GBK"));
                String newText = s.toString();
                boolean clipped = false;
                while (StringUtils.getByteLength(newText, "GBK") > 16) {
                    clipped = true;
                    newText = newText.substring(0, newText.length() - 1);
                }

                if (clipped) {
                    nicknameInput.setText(newText);
                    nicknameInput.setSelection(nicknameInput.getText().length());
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The requestCrop result is handled here; every other result goes to PhotoCropActivity.
        if (requestCode == requestCrop && resultCode == RESULT_OK) {
            // The cropped file is decoded and goes through the same onPictureReady path as a
            // picked picture.
            Bitmap bitmap = DrawableUtils.decodeFile(clippedFile.getPath(), 800);
            onPictureReady(bitmap);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onPictureReady(Bitmap bitmap) {
        // A null bitmap from a failed decode is ignored, leaving the avatar unselected.
        if (null != bitmap) {
            Bitmap avatar = DrawableUtils.createRoundedBitmap(bitmap, true);
            avatarView.setImageBitmap(avatar);
            avatarSelected = true;
        }
    }

    @Override
    public void onBackPressed() {
        // While the loading dialog is up, back cancels it instead of closing the screen.
        if (!LoadingDialog.cancelIfShowing(InputRegisterInfoActivity.this)) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Gender is kept as the selected state of the two labels, one cleared whenever the other
        // is set.
        if (id == AppResources.IdResources.tvMale) {
            maleView.setSelected(true);
            femaleView.setSelected(false);
        } else if (id == AppResources.IdResources.tvFemale) {
            femaleView.setSelected(true);
            maleView.setSelected(false);
        } else if (id == AppResources.IdResources.etBirthday) {
            showBirthdayPicker();
        } else if (id == AppResources.IdResources.bnSubmit) {
            // The checks short-circuit in this order, so only the first failing one shows its
            // prompt, and submit runs only when all pass.
            if (checkAvatar() && checkGender() && checkNickname() && checkPassword()) {
                //注册按钮点击埋点
                EventReporter.reportEvent(InputRegisterInfoActivity.this, "Register_Login_Page",
                        "注册页面注册按钮点击");
                submit();
            }
        } else if (id == AppResources.IdResources.vgSelectAvatar) {
            pickPicture();
        } else {
            // Taps on the root view, or on anything else without its own branch, close the soft
            // keyboard.
            UiUtils.hideKeyboard(InputRegisterInfoActivity.this);
        }

    }

    /**
     * The dialog opens on the last picked date; its callback stores the parts for the next opening
     * and shows the date in the input.
     */
    private void showBirthdayPicker() {
        DatePickerDlg dlg = new DatePickerDlg(InputRegisterInfoActivity.this,
                birthYear, birthMonth, birthDay,
                new DatePickerDlg.OnDateSelectedListener() {
                    @Override
                    public void onDateSelected(int year, int monthOfYear, int dayOfMonth, long time) {
                        birthYear = year;
                        birthMonth = monthOfYear;
                        birthDay = dayOfMonth;
                        birthTime = time;
                        birthdayInput.setText(DateUtils.formatDate(birthTime, "-"));
                    }
                });
        dlg.show();
    }

    private void submit() {
        LoadingDialog.show(InputRegisterInfoActivity.this);
        AccountInfo accountInfo = new AccountInfo();
        accountInfo.sessionToken = phone;
        accountInfo.area = countryCode;
        accountInfo.phone = verificationCode;
        accountInfo.password = nicknameInput.getText().toString().trim();
        accountInfo.code = passwordInput.getText().toString();
        // With neither label selected the category is left unset, though checkGender prevents that
        // on this path.
        if (maleView.isSelected()) {
            accountInfo.category = 1;
        } else if (femaleView.isSelected()) {
            accountInfo.category = 2;
        }

        accountInfo.gender = (int) (birthTime / 1000);
        RequestApi requestApi = ServiceLocator.getRequestClient();
        // The result comes back through the RegisterCallback on this activity, which dismisses the
        // loading dialog.
        requestApi.registerAccount(accountInfo, InputRegisterInfoActivity.this);
    }

    private boolean checkAvatar() {
        if (!avatarSelected) {
            ToastUtil.showToast(getString(AppResources.StringRes.tips_select_avatar));
        }
        return avatarSelected;
    }

    private boolean checkNickname() {
        boolean valid = !TextUtils.isEmpty(nicknameInput.getText().toString().trim());
        if (!valid) {
            Toast.makeText(InputRegisterInfoActivity.this,
                    getString(AppResources.StringRes.tips_input_nickname), Toast.LENGTH_SHORT).show();
        }

        return valid;
    }

    /**
     * A password passing isPasswordValid is accepted. Otherwise, one of 6 to 20 characters gets
     * the invalid-content prompt, and any other length, e.g. 3 characters, gets the length prompt.
     */
    private boolean checkPassword() {
        boolean valid;
        String password = passwordInput.getText().toString();
        if (StringUtils.isPasswordValid(password)) {
            valid = true;
        } else if (password != null && password.length() >= 6 && password.length() <= 20) {
            Toast.makeText(InputRegisterInfoActivity.this,
                    getString(AppResources.StringRes.tips_password_invalid), Toast.LENGTH_SHORT).show();
            valid = false;
        } else {
            ToastUtil.showToast(getString(
                    AppResources.StringRes.tips_password_length_limit_prompt));
            valid = false;
        }

        return valid;
    }

    private boolean checkGender() {
        boolean valid = maleView.isSelected() || femaleView.isSelected();
        if (!valid) {
            Toast.makeText(InputRegisterInfoActivity.this,
                    getString(AppResources.StringRes.tips_select_gender), Toast.LENGTH_SHORT).show();
        }

        return valid;
    }

    @Override
    public void onResult(boolean success, String info) {
        // Dismisses the loading dialog and shows the failure message when there is one.
        LoadingDialog.dismiss(InputRegisterInfoActivity.this);
        if (!success) {
            ToastUtil.showToast(info);
        }
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRegisterResult(boolean success, String info) {
        LoadingDialog.dismiss(InputRegisterInfoActivity.this);

        // On success the event is reported and a "new_register" preference flag is stored; with an
        // avatar chosen, startCrop is called instead of finishing, otherwise RESULT_OK is returned
        // at once.
        if (success) {
            //添加埋点数据
            EventReporter.reportEvent(InputRegisterInfoActivity.this, "Register_Login_Page",
                    "注册成功（成功才算）");
            //注册成功则记录
            ServiceLocator.getPrefs().edit().putBoolean("new_register", true).apply();

            if (avatarSelected) {
                startCrop();
            } else {
                setResult(RESULT_OK);
                finish();
            }
        } else {
            // On failure the dialog is gone and the form stays open with its values for another
            // try.
            Toast.makeText(InputRegisterInfoActivity.this, info, Toast.LENGTH_SHORT).show();
        }
    }
}
