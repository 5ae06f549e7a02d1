/*
 * Holds a banner's image, text, link, timing and mode values, share texts and an optional nested
 * ShareAction, and converts them to and from JSON. openShare's kShareBanner branch opens a web
 * view with the text, the url and the banner itself.
 */
package cn.obvalia.talk.net;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.data.bitmap.BitmapTask;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.image.ImageRequest;

public class ShareBanner implements Serializable {
    private String img;
    private String text;
    private String url;
    private long ct;
    private long et;
    private int mode;
    private int submode;
    private String btnTitle;
    private ShareAction action;

    public ShareBanner fromJson(JSONObject object) {
        if (object != null) {
            img = object.optString("img");
            text = object.optString("text");
            url = object.optString("url");
            ct = object.optLong("ct");
            et = object.optLong("et");
            mode = object.optInt("mode");
            submode = object.optInt("submode");
            btnTitle = object.optString("btn_title");
            shareTitle = object.optString("share_title");
            shareDesc = object.optString("share_desc");
            try {
                // action arrives as a string holding JSON, not as a nested object. When it is
                // absent or not valid JSON, the exception is caught and action keeps its prior
                // value, so the other fields still load.
                action = new ShareAction().fromJson(new JSONObject(object.optString("action")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return this;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("img", img);
            json.put("text", text);
            json.put("url", url);
            json.put("ct", ct);
            json.put("et", et);
            json.put("mode", mode);
            json.put("submode", submode);
            json.put("btn_title", btnTitle);
            json.put("share_title", shareTitle);
            json.put("share_desc", shareDesc);
            // action is written back as a string to match what fromJson expects, and a null action
            // omits the key.
            if (null != action) {
                String actionString = action.toJson().toString();
                json.put("action", actionString);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Unlike CountryInfo.getUri, this requests the image without first checking for an empty img.
     */
    public BitmapTask buildUri() {
        return ServiceLocator.getStudyService().getImage(
                ImageRequest.ImageType.kOrdinaryUri, img);
    }

    public String getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }

    public int getMode() {
        return mode;
    }

    public String getShareTitle() {
        return shareTitle;
    }

    public String getShareDesc() {
        // Never returns null, unlike getShareTitle.
        return shareDesc == null ? "" : shareDesc;
    }

    public int getSubmode() {
        return submode;
    }

    public String getBtnTitle() {
        return btnTitle;
    }

    public ShareAction getAction() {
        return this.action;
    }

    private String shareTitle;
    private String shareDesc;
}
