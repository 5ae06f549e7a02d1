/*
 * Carries a badge record with a uid that can round-trip through JSON: parse reads it and toJson
 * writes the same keys back, so a stored copy can be parsed again. The normal and gray avatar
 * strings are handed to the study service to obtain image tasks. Fields are set only by parse.
 */
package cn.obvalia.talk.badge;

import cn.cydevex.data.bitmap.BitmapTask;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.image.ImageRequest;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BadgeHolder implements Serializable {

    private long uid;
    private String avatar;
    private String grayAvatar;
    private String title;
    private String desc;
    private String key;
    private int receivedCn;
    private int cn;

    /**
     * Unlike Badge.parse, a null object returns null instead of this, so callers must check the
     * result before chaining.
     */
    public BadgeHolder parse(JSONObject jsonObject) {
        if (null == jsonObject) {
            return null;
        }

        uid = jsonObject.optLong("uid");
        avatar = jsonObject.optString("avatar");
        grayAvatar = jsonObject.optString("grayavatar");
        title = jsonObject.optString("title");
        desc = jsonObject.optString("desc");
        cn = jsonObject.optInt("cn");
        key = jsonObject.optString("key");
        // The JSON key "getcn" maps to receivedCn while "cn" maps to cn; toJson writes the same
        // pairs back.
        receivedCn = jsonObject.optInt("getcn");

        return this;
    }

    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("uid", uid);
            object.put("avatar", avatar);
            object.put("grayavatar", grayAvatar);
            object.put("title", title);
            object.put("desc", desc);
            object.put("cn", cn);
            object.put("key", key);
            object.put("getcn", receivedCn);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return object;
    }

    public BitmapTask avatarUri() {
        return ServiceLocator.getStudyService().getImage(ImageRequest.ImageType.kOrdinaryUri, avatar);
    }

    public BitmapTask grayAvatarUri() {
        return ServiceLocator.getStudyService().getImage(ImageRequest.ImageType.kOrdinaryUri, grayAvatar);
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public int getCn() {
        return cn;
    }

    public int getReceivedCn() {
        return receivedCn;
    }

    public String getKey() {
        return key;
    }
}
