/*
 * Describes a payout account read from JSON: holder name, account number, type code, bank details,
 * region and identity certificate. getAccountTypeName maps the type code to a localized label
 * through a static table. getRegion joins province and city into one string.
 */
package cn.obvalia.talk.model.coupon;

import android.text.TextUtils;

import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.BaseApplication;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONObject;

public class WithdrawAccount implements Serializable {
    private static final HashMap<String, String> accountTypeNames;
    static {
        accountTypeNames = new HashMap<>();
        accountTypeNames.put("alipay", BaseApplication.getInstance().getString(AppResources.StringRes.salary_account_type_ali));
        accountTypeNames.put("paypal", BaseApplication.getInstance().getString(AppResources.StringRes.salary_account_type_paypal));
        accountTypeNames.put("bank", BaseApplication.getInstance().getString(AppResources.StringRes.salary_account_type_bank_card));
    }

    private String account;
    private String accountType;
    private String name;
    private String bankName;
    private String province;
    private String city;
    private String subbranch;
    private int certType;
    private String certId;
    private String nationality;

    public WithdrawAccount parse(JSONObject jsonObject) {
        if (null == jsonObject) {
            // Unlike Coupon.parse, a null object gives null rather than this, so callers that
            // chain this call need a null check.
            return null;
        }
        account = jsonObject.optString("account");
        accountType = jsonObject.optString("ptype");
        name = jsonObject.optString("name");
        bankName = jsonObject.optString("bankname");
        province = jsonObject.optString("province");
        city = jsonObject.optString("city");
        subbranch = jsonObject.optString("subbranch");
        certType = jsonObject.optInt("certtype");
        certId = jsonObject.optString("certid");
        nationality = jsonObject.optString("nationality");
        return this;
    }
    
    public String getAccountTypeName() {
        // Gives null for any type other than "alipay", "paypal" or "bank", including the "" that
        // parse stores when "ptype" is missing.
        return accountTypeNames.get(accountType);
    }

    public String getAccount() {
        return account;
    }

    public String getName() {
        return name;
    }

    public String getBankName() {
        return bankName;
    }
    
    public String getRegion() {
        // Both parts must be non-empty. For example, province "A" and city "B" give "A_B", while
        // an empty city gives "".
        if (TextUtils.isEmpty(province) || TextUtils.isEmpty(city))
            return "";
        else
            return province + "_" + city;
    }

    public String getSubbranch() {
        return subbranch;
    }

    public int getCertType() {
        return certType;
    }
    
    public String getCertId() {
        return certId;
    }
    
    public String getNationality() {
        return nationality;
    }
}
