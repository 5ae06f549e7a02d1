/*
 * Share-card model that is filled from a JSON object by fromJson and written back by toJson, or by
 * toJsonWithAction when the nested action should be included. fromJson reads image_url with avatar
 * as a fallback, and share_description with description as a fallback. toJson writes each of those
 * values under both key names, so its output can be read back by either key. An absent or unknown
 * show_type becomes kLargeCard when read, and a null showType is written as kLargeCard's value.
 */
package cn.obvalia.talk.model.config;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.net.ShareAction;

public class ShareCard implements Serializable {
    private String title;//分享标题
    private String imageUrl;//图标链接
    private String url;//跳转url
    private String shareTitle;//分享的标题
    private String shareDescription;//分享简介
    private String shareImage;//分享图标
    private ShareAction action;//行为逻辑
    private CardType showType;
    private String titleEn;
    
    public ShareCard() {}
    
    public ShareCard(String title, String titleEn, String imageUrl, String url, String shareTitle,
                     String shareDescription, String shareImage) {
        this.title = title;
        this.titleEn = titleEn;
        this.imageUrl = imageUrl;
        this.url = url;
        this.shareTitle = shareTitle;
        this.shareDescription = shareDescription;
        this.shareImage = shareImage;
    }
    
    /**
     * Overwrites every field of this instance and returns this, so callers can chain new
     * ShareCard().fromJson(obj). optString gives "" for an absent key, so string fields end up
     * empty rather than null after parsing.
     */
    public ShareCard fromJson(JSONObject jsonObject) {
        title = jsonObject.optString("title");
        titleEn = jsonObject.optString("title_en");
        imageUrl = jsonObject.optString("image_url");
        // The avatar key is read only when image_url is absent or empty.
        if (TextUtils.isEmpty(imageUrl)) {
            imageUrl = jsonObject.optString("avatar");
        }
        url = jsonObject.optString("url");
        shareTitle = jsonObject.optString("share_title");
        shareDescription = jsonObject.optString("share_description");
        if (TextUtils.isEmpty(shareDescription)) {
            shareDescription = jsonObject.optString("description");
        }
        shareImage = jsonObject.optString("share_image");
        // A missing key yields 1 (kLargeCard). An unknown number such as 3 also ends as kLargeCard
        // through fromValue's fallback.
        showType =
                CardType.fromValue(jsonObject.optInt("show_type", CardType.kLargeCard.getValue()));
        // optJSONObject yields null when "action" is absent or is not an object, and that null is
        // passed to ShareAction.fromJson.
        action = new ShareAction().fromJson(jsonObject.optJSONObject("action"));
        return this;
    }
    
    /**
     * The action is left out here. In org.json, putting a null value removes the key, so null
     * fields are simply absent from the output.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("title", title);
            jsonObject.put("title_en", titleEn);
            jsonObject.put("image_url", imageUrl);
            jsonObject.put("avatar", imageUrl);
            jsonObject.put("url", url);
            jsonObject.put("share_title", shareTitle);
            jsonObject.put("share_description", shareDescription);
            jsonObject.put("description", shareDescription);
            jsonObject.put("share_image", shareImage);
            jsonObject.put("show_type",
                    showType == null ? CardType.kLargeCard.getValue() : showType.getValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return jsonObject;
    }
    
    public void setAction(ShareAction action) {
        this.action = action;
    }
    
    public void setShowType(CardType showType){
        this.showType = showType;
    }

    /**
     * Builds on toJson, then adds the action's own JSON under "action" only when an action is set.
     */
    public JSONObject toJsonWithAction() {
        JSONObject jsonObject = toJson();
        try {
            if (null != action) {
                jsonObject.put("action", action.toJson());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
    
    /**
     * Picks the field by the current display language on every call. In a non-Chinese display
     * titleEn is returned as is, which is "" after fromJson when title_en was absent.
     */
    public String getTitle() {
        return DisplayUtils.isChinese() ? title : titleEn;
    }
    
    public String getImageUrl() {
        return imageUrl;
    }
    
    public String getUrl() {
        return url;
    }
    
    public String getShareTitle() {
        return shareTitle;
    }
    
    public String getShareDescription() {
        return shareDescription;
    }
    
    public ShareAction getAction() {
        return action;
    }
    
    public String getShareImage() {
        return shareImage;
    }
    
    public CardType getShowType() {
        return showType;
    }
    
    /**
     * The numeric values match the show_type key read by fromJson and written by toJson.
     */
    public enum CardType {
        // 大卡片
        kLargeCard(1),
        // 小卡片
        kSmallCard(2);
        
        private int value;
        
        CardType(int value) {
            this.value = value;
        }
        
        public int getValue() {
            return value;
        }

        /**
         * Scans all constants for a matching value, for example 2 gives kSmallCard, while 0 or any
         * other unmatched number gives kLargeCard.
         */
        public static CardType fromValue(int cardType) {
            for (CardType type : CardType.values()) {
                if (type.getValue() == cardType) {
                    return type;
                }
            }

            return kLargeCard;
        }
    }
}
