/*
 * Holds a course group's type, title, background image, class count, brief and avatar as read from
 * JSON by fromJson, and writes them back with toJson under the same keys. The background image is
 * stored as a string and is only turned into an image task when getBackgroundUri asks the study
 * service for it.
 */
package cn.obvalia.talk.course;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.data.bitmap.BitmapTask;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.image.ImageRequest;

public class GroupInfo implements Serializable {
    public GroupInfo() {

    }

    public GroupInfo(String groupType) {
        mGroupType = groupType;
    }

    /**
     * A null object keeps every field, including a type set by the constructor.
     */
    public GroupInfo fromJson(JSONObject jsonObject) {
        if (jsonObject != null) {
            mGroupType = jsonObject.optString("gtype");
            mTitle = jsonObject.optString("title");
            mBackgroundImage = jsonObject.optString("bkgimg");
            mClassCount = jsonObject.optInt("cn");
            mBrief = jsonObject.optString("brief");
            mAvatar = jsonObject.optString("avatar");
        }
        return this;
    }

    /**
     * Writes the same six keys that fromJson reads, so the output parses back into the same
     * values.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("gtype", mGroupType);
            jsonObject.put("title", mTitle);
            jsonObject.put("bkgimg", mBackgroundImage);
            jsonObject.put("cn", mClassCount);
            jsonObject.put("brief", mBrief);
            jsonObject.put("avatar", mAvatar);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getGroupType() {
        return mGroupType;
    }

    public String getAvatar() {
        return mAvatar;
    }

    /**
     * Asks the study service for an image task on each call, using the raw "bkgimg" string as an
     * ordinary URI; nothing is cached in this object.
     */
    public BitmapTask getBackgroundUri() {
        return ServiceLocator.getStudyService().getImage(ImageRequest.ImageType.kOrdinaryUri,
                mBackgroundImage);
    }

    private int mClassCount;
    private String mTitle;
    private String mGroupType;
    private String mBackgroundImage;
    private String mBrief;
    private String mAvatar;
}
