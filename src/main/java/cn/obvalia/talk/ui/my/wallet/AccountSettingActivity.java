/*
 * Lets the user edit the withdrawal account passed in when the page is opened, choosing between
 * bank card, Alipay and PayPal, and posts the result to the withdraw account endpoint. The
 * selected type lives in accountType, which the radio listeners switch and which decides both
 * which fields checkAndSubmit requires and which keys submitAccount sends. Bank-only fields such
 * as bank name, city, certificate type and nationality are filled by picker screens launched from
 * onClick and read back in onActivityResult by request codes 1000 to 1003. The page closes itself
 * only after the server reports success.
 */
package cn.obvalia.talk.ui.my.wallet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.cydevex.net.HttpTask;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.device.ApiClient;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.model.coupon.WithdrawAccount;
import cn.obvalia.talk.net.CountryInfo;
import cn.obvalia.talk.net.NamedCode;
import cn.obvalia.talk.net.ProvinceInfo;
import cn.obvalia.talk.net.ShareCategory;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.dialog.WritingFormAlertDialog;
import cn.obvalia.talk.ui.my.account.CountryActivity;
import cn.obvalia.talk.ui.utils.EventReporter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账户设置页面
 */
public class AccountSettingActivity extends BaseActivity implements View.OnClickListener{
    //账户选择
    private RadioButton radioAliPay;
    private RadioButton radioPayPal;
    private RadioButton radioBankCard;

    private EditText editAccount;
    private EditText editUserName;
    private EditText editCertificateNum;
    private EditText editSubBankName;

    private View bankInfoView;

    private TextView tvBankName;
    private TextView tvCityName;
    private TextView tvCertificateName;
    private TextView tvCountryName;

    private TextView tvPrompt;

    private Button btnSubmit;

    /**
     * The account handed over by start; initData rejects the page when it is absent, and the radio
     * listeners compare its type name to decide whether to restore its saved name and number or
     * clear the fields.
     */
    private WithdrawAccount account;

    /**
     * Certificate type code as understood by getCertificateName, 1 to 5; it stays 0 until an
     * account or the certificate picker supplies one, and it is sent as certtype for bank
     * accounts.
     */
    private int certificateType;
    /**
     * Country domain code, not a display name; tvCountryName shows the name looked up from it,
     * while this raw code is what submitAccount sends.
     */
    private String nationality;
    /**
     * Wire value of the selected account type, one of bank, alipay or paypal; it starts as bank,
     * so until a radio or onCreate changes it, checkAndSubmit applies the bank rules.
     */
    private String accountType = "bank";

    /**
     * Maps a certificate code to its localized label: codes 1 to 5 each pick one of the five
     * id_card string resources, and any other value, including the initial 0, gives an empty
     * string.
     */
    private String getCertificateName(int certificateType){
        Resources res = BaseApplication.getInstance().getResources();
        String name = "";
        switch (certificateType){
            case 1:
                name = res.getString(R.string.id_card);
                break;
            case 2:
                name = res.getString(R.string.id_card_foreign);
                break;
            case 3:
                name = res.getString(R.string.id_card_hongkong);
                break;
            case 4:
                name = res.getString(R.string.id_card_taiwan);
                break;
            case 5:
                name = res.getString(R.string.id_card_aomen);
                break;
            default:
                break;
        }

        return name;
    }

    /**
     * Finds the country whose domain equals the given code by scanning the cached country list,
     * and returns its Chinese name when the display language is Chinese, otherwise its country
     * name. An empty or null code, or one with no match, returns an empty string, so the country
     * label is simply left blank.
     */
    private String getCountryName(String domain){
        if (!TextUtils.isEmpty(domain)){
            for (CountryInfo countryInfo: ServiceLocator.getCacheStore().getCountries()){
                if (countryInfo.getDomain().equals(domain)){
                    return DisplayUtils.isChineseLanguage() ? countryInfo.getChineseName() : countryInfo.getCountry();
                }
            }
        }

        return "";
    }

    /**
     * Validates the form before sending. For bank accounts the checks run in the order user name,
     * card number, city, bank name, sub-branch, and the first empty one shows its own hint as a
     * toast and stops. Every type then needs a non-empty account and name, otherwise a generic
     * fill-in-all toast is shown.
     */
    private void checkAndSubmit(){
        if (accountType.equals("bank")){
            if (TextUtils.isEmpty(editUserName.getText())){
                ToastUtil.showLongToast(R.string.salary_account_user_name);
                return;
            } else if (TextUtils.isEmpty(editAccount.getText())){
                ToastUtil.showLongToast(R.string.salary_account_title_bankcard);
                return;
            } else if (TextUtils.isEmpty(tvCityName.getText())){
                ToastUtil.showLongToast(R.string.salary_account_title_city_name);
                return;
            } else if (TextUtils.isEmpty(tvBankName.getText())){
                ToastUtil.showLongToast(R.string.salary_account_title_bank_name);
                return;
            } else if (TextUtils.isEmpty(editSubBankName.getText())){
                ToastUtil.showLongToast(R.string.salary_account_sub_bank);
                return;
            }
        }

        if (!TextUtils.isEmpty(editAccount.getText()) && !TextUtils.isEmpty(editUserName.getText())) {

            // The keyboard is hidden before either the confirmation dialog or the loading dialog
            // appears.
            DisplayUtils.hideKeyboard(this);

            // Alipay needs an explicit name confirmation: the dialog is made non-cancelable, and
            // submitAccount runs only when the user confirms; declining leaves the form as it is.
            if ("alipay".equals(accountType)) {
                EventReporter.reportEvent(this, "my_wallet", "支付宝核对姓名Alert弹出");
                WritingFormAlertDialog.show(this, new WritingFormAlertDialog.ConfirmListener() {
                    @Override
                    public void onResult(boolean ok) {
                        if (ok) {
                            EventReporter.reportEvent(AccountSettingActivity.this, "my_wallet", "支付宝核对姓名Alert提交");
                            submitAccount();
                        }
                    }
                }).setConfirmText(getString(R.string.account_name_confirm))
                        .setCancelText(getString(R.string.account_name_discard))
                        .setConfirmTextColor(R.color.main_green).setCancelable(false)
                        .setPictureImage(ServiceLocator.getTaskService().getSalaryNotify());
            } else {
                // Bank and PayPal accounts are sent straight away without a confirmation step.
                submitAccount();
            }

        } else {
            ToastUtil.showToast(getString(R.string.salary_account_input_all));
        }
    }

    /**
     * 页面跳转封装
     */
    public static void start(Context context, WithdrawAccount account){
        // The account travels as a serializable extra under the key account, which initData reads
        // back.
        Intent intent = new Intent(context, AccountSettingActivity.class);
        intent.putExtra("account", account);
        context.startActivity(intent);
    }

    /**
     * GONE rather than INVISIBLE, so the bank section takes no space for Alipay and PayPal.
     */
    private void setBankInfoVisible(boolean visible){
        if (visible){
            bankInfoView.setVisibility(View.VISIBLE);
        }else {
            bankInfoView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the request body and posts it. Common keys are ptype, account and name; bank accounts
     * add bank, branch, certificate and nationality keys. The loading dialog shown first is
     * dismissed in the callback whether the call succeeds or fails.
     */
    private void submitAccount(){
        LoadingDialog.show(this);
        JSONObject param = new JSONObject();
        try {
            param.put("ptype", accountType);
            param.put("account", editAccount.getText().toString());
            param.put("name", editUserName.getText().toString());
            if (accountType.equals("bank")){
                // The city label holds province and city joined by an underscore, as written by
                // onActivityResult; for example Guangdong_Shenzhen splits into province Guangdong
                // and city Shenzhen.
                String[] address = tvCityName.getText().toString().split("_");
                param.put("bankname", tvBankName.getText().toString());
                param.put("province", address[0]);
                param.put("city", address[1]);
                param.put("subbranch", editSubBankName.getText().toString());
                param.put("certtype", certificateType);
                param.put("certid", editCertificateNum.getText().toString());
                param.put("nationality", nationality);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.postWithTag(this, "/trade/withdraw/account/set", param, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                LoadingDialog.dismiss(AccountSettingActivity.this);
                // On success the page closes; on failure it stays open with the server's error
                // message so the user can correct the form and resubmit.
                if (task.result.success){
                    finish();
                } else {
                    ToastUtil.showToast(task.result.getErrorMessage());
                }
            }
        });
    }

    /**
     * 返回整个页面的布局资源id
     *
     * @return 返回整个页面的布局资源id
     */
    @Override
    protected int getLayoutResId() {
        return R.layout.activity_account_setting;
    }

    /**
     * 获取页面上所有的控件对象
     */
    @Override
    protected void getViews() {
        radioAliPay = findViewById(R.id.rbTypeAliPay);
        radioPayPal = findViewById(R.id.rbTypePayPal);
        radioBankCard = findViewById(R.id.rbTypeBankCard);

        editAccount = findViewById(R.id.etAccount);
        editUserName = findViewById(R.id.etUserName);
        editCertificateNum = findViewById(R.id.etCertificateNum);
        editSubBankName = findViewById(R.id.etSubBankName);

        bankInfoView = findViewById(R.id.vgBankInfo);
        tvBankName = findViewById(R.id.tvBankName);
        tvCityName = findViewById(R.id.tvCityName);
        tvCertificateName = findViewById(R.id.tvCertificateName);
        tvCountryName = findViewById(R.id.tvCountryName);

        btnSubmit = findViewById(R.id.btnSubmit);

        tvPrompt = findViewById(R.id.tvPrompt);

    }

    /**
     * 初始化并获取传入数据，返回值控制初始化数据是否成功。
     *
     * @return 初始化数据是否成功。
     */
    @Override
    protected boolean initData() {
        // The account comes from the extra written by start.
        account = (WithdrawAccount) getIntent().getSerializableExtra("account");

        /**
         * 判断是否传入账户信息
         */
        return !(account == null);
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only confirmed picks are applied, so backing out of a picker leaves the current value
        // unchanged.
        if(resultCode == Activity.RESULT_OK){
            if (requestCode == 1000){//银行名称
                if (data != null){
                    ShareCategory bank = (ShareCategory) data.getSerializableExtra("bank");
                    if (bank != null){
                        tvBankName.setText(bank.getName());
                    }
                }
            } else if (requestCode == 1001){//银行所在城市
                if (data != null){
                    // Both province and city must come back; the label stores them as
                    // province_city so submitAccount can split them again.
                    ProvinceInfo provinceInfo = (ProvinceInfo) data.getSerializableExtra("province");
                    NamedCode cityInfo = (NamedCode) data.getSerializableExtra("city");
                    if (provinceInfo != null && cityInfo != null){
                        tvCityName.setText(provinceInfo.getName() + "_" + cityInfo.getName());
                    }
                }
            } else if (requestCode == 1002){//证件类型
                if (data != null){
                    // 0 is the default when the extra is missing, and only positive codes are
                    // accepted, so otherwise the previous certificate type is kept.
                    int type = data.getIntExtra("certificate", 0);
                    if (type > 0){
                        certificateType = type;
                        tvCertificateName.setText(getCertificateName(type));
                    }
                }
            } else if (requestCode == 1003){//国家代码

                if (data != null){
                    // The picker returns a country domain code; it is kept raw in nationality and
                    // only translated to a name for display.
                    String name = data.getStringExtra("country");
                    if (!TextUtils.isEmpty(name)){
                        nationality = name;
                        tvCountryName.setText(getCountryName(name));
                    }
                }

            }
        }
    }

    /**
     * 控件点击回调接口
     *
     * @param v 点击事件中的控件对象
     */
    @Override
    public void onClick(View v) {
        // Each picker is started with the request code onActivityResult expects for it: 1000 bank,
        // 1001 city, 1002 certificate, 1003 country.
        int id = v.getId();
        if (R.id.btnSubmit == id){
            checkAndSubmit();
        } else if (R.id.tvCityName == id){
            AccountSelectProvinceActivity.start(this, 1001);
        } else if (R.id.tvBankName == id){
            AccountSelectBankActivity.start(this, 1000);
        } else if (R.id.tvCertificateName == id){
            AccountSelectCertificateActivity.start(this, 1002);
        } else if (R.id.tvCountryName == id){
            CountryActivity.start(this, 1003);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Pre-fills the form from the passed account after super.onCreate, relying on the views
        // and account having been set up by then.
        super.onCreate(savedInstanceState);

        // The type is recognized by comparing the account's display type name with the localized
        // type strings. A PayPal account selects PayPal and hides the bank section; a bank-card
        // account selects bank card and restores region, bank, sub-branch, certificate and
        // nationality. For either, name and number are filled after the branch.
        if (account != null && !TextUtils.isEmpty(account.getAccountTypeName())){
            if (!account.getAccountTypeName().equals(getString(R.string.salary_account_type_ali))){
                if (account.getAccountTypeName().equals(getString(R.string.salary_account_type_paypal))){

                    accountType = "paypal";
                    radioPayPal.setChecked(true);
                    setBankInfoVisible(false);
                    tvPrompt.setText(getString(R.string.salary_account_prompt));

                } else if (account.getAccountTypeName().equals(getString(R.string.salary_account_type_bank_card))){

                    accountType = "bank";
                    radioBankCard.setChecked(true);
                    setBankInfoVisible(true);
                    // The region must be in the same province_city form that submitAccount splits.
                    tvCityName.setText(account.getRegion());
                    tvBankName.setText(account.getBankName());
                    editSubBankName.setText(account.getSubbranch());
                    certificateType = account.getCertType();
                    tvCertificateName.setText(getCertificateName(certificateType));
                    editCertificateNum.setText(account.getCertId());
                    nationality = account.getNationality();
                    tvCountryName.setText(getCountryName(nationality));

                    tvPrompt.setText(getString(R.string.salary_account_prompt_bank));

                }

                editUserName.setText(account.getName());
                editAccount.setText(account.getAccount());

            }
        }
    }

    /**
     * 控件监听器设置函数
     */
    @Override
    protected void registerListeners() {
        // Each radio listener acts only when its button becomes checked, resetting type, input
        // type, hints and prompt. Name and number are restored from the passed account when its
        // type matches the chosen one and cleared otherwise, so one type's number is never carried
        // into another.
        radioBankCard.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    accountType = "bank";
                    // Card numbers take digits only.
                    editAccount.setInputType(InputType.TYPE_CLASS_NUMBER);
                    editAccount.setHint(getString(R.string.salary_account_title_bankcard));
                    editUserName.setHint(getString(R.string.salary_account_user_name));
                    tvPrompt.setText(getString(R.string.salary_account_prompt_bank));

                    if (getString(R.string.salary_account_type_bank_card).equals(account.getAccountTypeName())){
                        editUserName.setText(account.getName());
                        editAccount.setText(account.getAccount());
                    }else {
                        editUserName.setText("");
                        editAccount.setText("");
                    }

                    setBankInfoVisible(true);
                }
            }
        });
        radioAliPay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked){
                    accountType = "alipay";
                    editAccount.setInputType(InputType.TYPE_CLASS_TEXT);
                    editAccount.setHint(getString(R.string.salary_account_title_ali));
                    editUserName.setHint(getString(R.string.salary_account_name_ali));

                    if (getString(R.string.salary_account_type_ali).equals(account.getAccountTypeName())){
                        editUserName.setText(account.getName());
                        editAccount.setText(account.getAccount());
                    }else {
                        editUserName.setText("");
                        editAccount.setText("");
                    }

                    setBankInfoVisible(false);
                }
            }
        });

        radioPayPal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    accountType = "paypal";

                    // PayPal accounts are entered as email addresses, so the keyboard is set to
                    // the email variant.
                    editAccount.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    editAccount.setHint(getString(R.string.salary_account_title_paypal));
                    editUserName.setHint(getString(R.string.salary_account_name_paypal));
                    tvPrompt.setText(getString(R.string.salary_account_prompt));

                    if (getString(R.string.salary_account_type_paypal).equals(account.getAccountTypeName())){
                        editUserName.setText(account.getName());
                        editAccount.setText(account.getAccount());
                    } else {
                        editUserName.setText("");
                        editAccount.setText("");
                    }

                    setBankInfoVisible(false);
                }
            }
        });

        // The activity itself handles clicks for the submit button and the four picker labels; see
        // onClick.
        btnSubmit.setOnClickListener(this);
        tvBankName.setOnClickListener(this);
        tvCityName.setOnClickListener(this);
        tvCertificateName.setOnClickListener(this);
        tvCountryName.setOnClickListener(this);

    }
}
