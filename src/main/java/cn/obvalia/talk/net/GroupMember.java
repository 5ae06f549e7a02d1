/*
 * Holds a user's profile as seen in a group and converts it to and from JSON with matching keys.
 * GroupInfo uses this for its member file, and GroupMemberCache for its items. The gov int packs
 * several values: the low byte is returned by getGov, bits 8 to 15 form the level used by
 * hasLevel, getLevel and getLevelImage, and bit 16 is the verified flag. Display names fall back
 * from remark, to English name, to name. Avatar and level images are requested from the study
 * service.
 */
package cn.obvalia.talk.net;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.data.bitmap.BitmapTask;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.image.ImageRequest.ImageType;

public class GroupMember implements Serializable {
    protected long id;
    protected String name;
    protected String avatar;
    protected int gender;
    private int category;
    protected String origAvatar;
    private String country;
    private int gov;
    private String remark;
    private String title;
    private String audioBrief;
    private int audioLength;
    protected String sign;
    protected String enName;

    public GroupMember() {
        id = 0;
    }

    public GroupMember(long uid) {
        id = uid;
    }

    public GroupMember(long uid, int cate) {
        id = uid;
        category = cate;
    }

    public GroupMember(long uid, String name, String avatar, String origAvatar, int cate) {
        this.id = uid;
        this.name = name;
        this.avatar = avatar;
        this.origAvatar = origAvatar;
        category = cate;
    }

    public GroupMember(GroupMember member) {
        copyFrom(member);
    }

    /**
     * JSONObject.put with a null value leaves the key out. Null strings therefore vanish from the
     * output, and fromJson reads them back as empty strings.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", id);
            jsonObject.put("name", name);
            jsonObject.put("avatar", avatar);
            jsonObject.put("gender", gender);
            jsonObject.put("cate", category);
            jsonObject.put("origavatar", origAvatar);
            jsonObject.put("country", country);
            jsonObject.put("gov", gov);
            jsonObject.put("rmk", remark);
            jsonObject.put("title", title);
            jsonObject.put("audiobrief", audioBrief);
            jsonObject.put("audiolength", audioLength);
            jsonObject.put("sign", sign);
            jsonObject.put("enname", enName);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    public int getGov() {
        // Masks to the low 8 bits. For gov 0x10305 this returns 5, while getLevel returns 3 and
        // isVerified returns true.
        return gov & 255;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getRemarkName() {
        return TextUtils.isEmpty(remark) ? getName() : remark;
    }

    public String getRemarkOrEnName() {
        return TextUtils.isEmpty(remark) ? getEnNameOrName() : remark;
    }

    public String getEnNameOrName() {
        return TextUtils.isEmpty(enName) ? getName() : enName;
    }

    public boolean isTutor() {
        return 2 == category;
    }

    public boolean isSystemUser() {
        return 1 == id || 2 == id;
    }

    public String getTitle() {
        return title;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getOrigAvatar() {
        return origAvatar;
    }

    public BitmapTask getAvatarImage() {
        return ServiceLocator.getStudyService().getImage(ImageType.kAvatar, avatar);
    }

    public BitmapTask getRectAvatarImage() {
        return ServiceLocator.getStudyService().getImage(ImageType.kRectAvatar, avatar);
    }

    public String getCountry() {
        return country;
    }

    public String getAudioBrief() {
        return audioBrief;
    }

    public int getAudioLength() {
        return audioLength;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Copies every field, including the private ones. member must not be null.
     */
    public void copyFrom(GroupMember member) {
        id = member.id;
        name = member.name;
        avatar = member.avatar;
        gender = member.gender;
        category = member.category;
        origAvatar = member.origAvatar;
        country = member.country;
        gov = member.gov;
        remark = member.remark;
        title = member.title;
        audioBrief = member.audioBrief;
        audioLength = member.audioLength;
        sign = member.sign;
        enName = member.enName;
    }

    public boolean hasLevel() {
        // Extracts bits 8 to 15: gov 0x0300 has level 3, while 0x00ff has level 0 and no level.
        return ((gov & 0xff00) >> 8) > 0;
    }

    public int getLevel() {
        return (gov & 0xff00) >> 8;
    }

    /**
     * Passes 1 and the level to getGovLogoUrl, and still requests a URL when the level is 0.
     */
    public BitmapTask getLevelImage() {
        return ServiceLocator.getStudyService().getImage(ImageType.kOrdinaryUri,
                ServiceLocator.getTaskService().getGovLogoUrl(1, (gov & 0xff00) >> 8));
    }

    /**
     * Falls back to the default_personal_sign string resource when sign is null or empty.
     */
    public String getSignOrDefault() {
        if (!TextUtils.isEmpty(sign)) {
            return sign;
        }

        return BaseApplication.getInstance().getResources().getString(R.string.default_personal_sign);
    }

    public boolean isVerified() {
        // Tests bit 16 alone, so gov 0x30000 also counts as verified.
        return (gov & 0x10000) >> 16 == 1;
    }

    /**
     * Compares only id, gender, category, gov, name, remark and avatar, so title, sign, country
     * and the other fields may differ. The paired null checks treat two nulls as equal and a
     * single null as unequal. A null argument throws.
     */
    public boolean isSame(GroupMember member) {
        return id == member.id
                && gender == member.gender
                && category == member.category
                && gov == member.gov
                && (name == null || name.equals(member.name))
                && (name != null || member.name == null)
                && (remark == null || remark.equals(member.remark))
                && (remark != null || member.remark == null)
                && (avatar == null || avatar.equals(member.avatar))
                && (avatar != null || member.avatar == null);
    }

    /**
     * Overwrites every field, so a missing key gives an empty string or 0 rather than keeping the
     * old value. "audiobrief" alone falls back to null. A null argument leaves the object
     * unchanged.
     */
    public GroupMember fromJson(JSONObject memberJson) {
        if (memberJson != null) {
            id = memberJson.optLong("id");
            name = memberJson.optString("name");
            avatar = memberJson.optString("avatar");
            origAvatar = memberJson.optString("origavatar");
            gender = memberJson.optInt("gender");
            category = memberJson.optInt("cate");
            country = memberJson.optString("country");
            remark = memberJson.optString("rmk");
            title = memberJson.optString("title");
            gov = memberJson.optInt("gov", 0);
            audioBrief = memberJson.optString("audiobrief", null);
            audioLength = memberJson.optInt("audiolength");
            sign = memberJson.optString("sign");
            enName = memberJson.optString("enname");
        }

        return this;
    }
}
