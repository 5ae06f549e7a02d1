/*
 * Share-message model with Chinese and English title and description, an avatar address, an
 * optional route and an optional action. It is built by the static factories from a banner or a
 * note, or is parsed by fromJson. toJson writes the fields and includes route only when it is
 * non-empty. toJsonWithAction adds the nested action on top of toJson. The localized getters
 * prefer the English text whenever it is non-empty.
 */
package cn.obvalia.talk.model.config;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.data.bitmap.BitmapTask;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.image.ImageRequest;
import cn.obvalia.talk.net.ShareAction;
import cn.obvalia.talk.net.ShareBanner;
import cn.obvalia.talk.note.NoteInfo;

/**
 * 分享内容，toJsonWithAction() 的格式：
 * {
 *     "title":"title",
 *     "title_en":"title",
 *     "description":"description",
 *     "description_en":"description",
 *     "avatar":"avatar url",
 *     "route":"route",
 *     "action":{...}
 * }
 */
public class ShareMessage implements Serializable {
    private String title;
    private String titleEn;
    private String description;
    private String descriptionEn;
    private String avatar;
    private ShareAction action;
    private String route;

    public ShareMessage() {
    }

    /**
     * Takes descriptionEn before description, and stores the url argument as the avatar.
     */
    public ShareMessage(String title, String titleEn, String descriptionEn, String description, String url) {
        this.title = title;
        this.titleEn = titleEn;
        this.description = description;
        this.descriptionEn = descriptionEn;
        this.avatar = url;
    }

    public ShareMessage(String title, String titleEn, String descriptionEn, String description, String url, String route) {
        this.title = title;
        this.titleEn = titleEn;
        this.description = description;
        this.descriptionEn = descriptionEn;
        this.avatar = url;
        this.route = route;
    }

    /**
     * Returns null for a null banner. Otherwise the banner text fills both titles and its share
     * description fills both descriptions, with the shared logo address as the avatar.
     */
    public static ShareMessage fromTarget(ShareBanner target) {
        if (null == target) {
            return null;
        }

        ShareMessage shareMessage = new ShareMessage(target.getText(), target.getText(), target.getShareDesc(),
                target.getShareDesc(), ShareUrl.kShareLogoUrl.getUrl());
        shareMessage.setAction(new ShareAction(ShareAction.ShareType.kShareBanner.getValue(), "按钮名称", target));

        return shareMessage;
    }

    /**
     * Given a note whose user name is N, the titles become N followed by the Chinese suffix and
     * "N's Notes", and the note title fills both descriptions. getUser() must be non-null or this
     * throws a NullPointerException.
     */
    public static ShareMessage fromNote(NoteInfo noteInfo) {
        if (null == noteInfo) {
            return null;
        }

        ShareMessage shareMessage = new ShareMessage(noteInfo.getUser().getName() + "的笔记", noteInfo.getUser().getName() + "\'s Notes",
                noteInfo.getTitle(), noteInfo.getTitle(), noteInfo.getUser().getAvatar());
        shareMessage.setAction(new ShareAction(ShareAction.ShareType.kShareNotes.getValue(), "按钮名称", noteInfo.getLid()));

        return shareMessage;
    }

    /**
     * Replaces every field and returns this. Absent keys leave empty strings, including route,
     * which toJson will then omit.
     */
    public ShareMessage fromJson(JSONObject jsonObject) {
        title = jsonObject.optString("title");
        titleEn = jsonObject.optString("title_en");
        description = jsonObject.optString("description");
        descriptionEn = jsonObject.optString("description_en");
        avatar = jsonObject.optString("avatar");
        action = new ShareAction().fromJson(jsonObject.optJSONObject("action"));
        route = jsonObject.optString("route");

        return this;
    }

    /**
     * Leaves out the action. A null or empty route is skipped, so an empty route does not survive
     * a round trip as a key.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("title", title);
            jsonObject.put("title_en", titleEn);
            jsonObject.put("description", description);
            jsonObject.put("description_en", descriptionEn);
            jsonObject.put("avatar", avatar);
            if (null != route && route.length() > 0) {
                jsonObject.put("route", route);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    public void setAction(ShareAction action) {
        this.action = action;
    }

    /**
     * Builds on toJson and adds "action" only when an action has been set.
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

    public String getTitle() {
        return title;
    }

    /**
     * Chooses by content, not by locale: titleEn wins whenever it is non-empty, and title is used
     * only when titleEn is null or "".
     */
    public String getTitleLocalized() {
        return TextUtils.isEmpty(titleEn) ? title : titleEn;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Same rule as getTitleLocalized, applied to the descriptions.
     */
    public String getDescriptionLocalized() {
        return TextUtils.isEmpty(descriptionEn) ? description : descriptionEn;
    }

    /**
     * Asks the study service for an avatar-type image on each call; nothing is kept on this
     * object.
     */
    public BitmapTask getAvatarImage() {
        return ServiceLocator.getStudyService().getImage(ImageRequest.ImageType.kAvatar, avatar);
    }

    public ShareAction getAction() {
        return action;
    }

    public String getRoute() {
        return route;
    }
}
