/*
 * Parses a country entry from JSON and serves its fields, accepting either of two key names for
 * the code, the English name and the Chinese name. The image uri comes from the key jack and is
 * turned into an image task through the study service.
 */
package cn.obvalia.talk.net;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONObject;

import cn.cydevex.data.bitmap.BitmapTask;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.image.ImageRequest;

public class CountryInfo implements Serializable {
    private String code;
    private String country;
    private String chineseName;
    private String uri;
    private String domain;

    public BitmapTask getUri() {
        // With no uri there is no image task, and callers get null.
        if (TextUtils.isEmpty(uri)) {
            return null;
        }

        return ServiceLocator.getStudyService().getImage(
                ImageRequest.ImageType.kOrdinaryUri, uri);
    }

    public CountryInfo fromJson(JSONObject obj) {
        // has() picks the first key whenever it is present. For example, {"area":"44"} with no
        // code key sets code to 44, and the other two pairs work the same way.
        if (obj.has("code")) {
            code = obj.optString("code");
        } else {
            code = obj.optString("area");
        }

        if (obj.has("country")) {
            country = obj.optString("country");
        } else {
            country = obj.optString("english");
        }

        if (obj.has("countrycn")) {
            chineseName = obj.optString("countrycn");
        } else {
            chineseName = obj.optString("chinese");
        }

        uri = obj.optString("jack");
        domain = obj.optString("domain");

        return this;
    }

    public String getDomain() {
        return domain;
    }

    public String getCode() {
        return code;
    }

    public String getCountry() {
        return country;
    }

    public String getChineseName() {
        return chineseName;
    }
}
