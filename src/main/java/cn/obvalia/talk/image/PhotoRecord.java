/*
 * Holds one photo's ids, URLs and creation time, built either from JSON or from a member whose
 * avatar and original avatar become the tiny and origin URLs. The no-argument form leaves every
 * field empty with user id 0, which PhotoList uses for a header row.
 */
package cn.obvalia.talk.image;

import cn.cydevex.data.bitmap.BitmapTask;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.net.GroupMember;

import org.json.JSONObject;

public class PhotoRecord {

    private long userId;

    private String tinyUrl;

    private String originUrl;

    private long pictureId;

    private long createTime;

    public PhotoRecord() {
        userId = 0;
    }

    public PhotoRecord(GroupMember owner) {
        userId = owner.getId();
        originUrl = owner.getOrigAvatar();
        tinyUrl = owner.getAvatar();
    }

    public long getUserId() {
        return userId;
    }

    public PhotoRecord fromJson(JSONObject o) {
        PhotoRecord result = this;
        // A null object returns null and leaves this record unchanged; missing keys become 0 or
        // empty strings.
        if (o == null) {
            result = null;
        } else {
            createTime = o.optLong("ct");
            userId = o.optLong("uid");
            pictureId = o.optLong("pid");
            originUrl = o.optString("origin");
            tinyUrl = o.optString("tiny");
        }
        return result;
    }

    public long getPictureId() {
        return pictureId;
    }

    public BitmapTask getTinyImage() {
        return ServiceLocator.getStudyService().getImage(ImageRequest.ImageType.kOrdinaryUri, tinyUrl);
    }

    public BitmapTask getOriginImage() {
        return ServiceLocator.getStudyService().getImage(ImageRequest.ImageType.kOrdinaryUri, originUrl);
    }

    public String getTinyUrl() {
        return tinyUrl;
    }
}
