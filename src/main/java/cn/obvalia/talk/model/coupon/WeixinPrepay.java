/*
 * Turns a prepay JSON string into a WeChat SDK PayReq. parse reads seven string fields and copies
 * them onto a new PayReq, which getPayReq then returns.
 */
package cn.obvalia.talk.model.coupon;

import com.tencent.mm.sdk.modelpay.PayReq;

import org.json.JSONException;
import org.json.JSONObject;

public class WeixinPrepay {
    private String appId, partnerId;
    private String prepayId, packageValue;
    private String nonceStr, timeStamp;
    private String sign;
    private PayReq payReq;
    
    public WeixinPrepay parse(String data) {
        try {
            // Only this constructor can throw here, because the opt calls return "" for missing
            // keys. On bad input no field changes and getPayReq keeps its earlier value, which is
            // null for a fresh object.
            JSONObject json = new JSONObject(data);
            appId = json.optString("appid");
            partnerId = json.optString("partnerid");
            prepayId = json.optString("prepayid");
            packageValue = json.optString("packagvalue");
            nonceStr = json.optString("noncestr");
            timeStamp = json.optString("timestamp");
            sign = json.optString("sign");

            payReq = new PayReq();
            payReq.appId = appId;
            payReq.partnerId = partnerId;
            payReq.prepayId = prepayId;
            payReq.packageValue = packageValue;
            payReq.nonceStr = nonceStr;
            payReq.timeStamp = timeStamp;
            payReq.sign = sign;
        } catch (JSONException e) {
            // malformed data leaves the pay request unset
        }
        
        return this;
    }
    
    public PayReq getPayReq() {
        return payReq;
    }
}
