/*
 * Describes one picture attached to a post, and optionally an audio clip: a tiny and an origin
 * URL, a picture id and a local flag, read from and written to JSON. Both image sizes are
 * requested through the study service as ordinary-URI image tasks.
 */
package cn.obvalia.talk.image;

import android.text.TextUtils;

import cn.cydevex.data.bitmap.BitmapTask;
import cn.obvalia.talk.core.ServiceLocator;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaInfo implements Serializable {

    private String tinyUrl;

    private String originUrl;

    private long pictureId;

    private boolean local;

    private String audioUrl;

    public MediaInfo() {
        // The no-argument form leaves both URLs null, the picture id at 0 and local set to true,
        // which isLocalPlaceholder reports as a placeholder.
        this(null, null);
    }

    public MediaInfo(String tinyUrl, String originUrl) {
        this(tinyUrl, originUrl, true);
    }

    public MediaInfo(String tinyUrl, String originUrl, long pictureId, boolean isLocal) {
        this.tinyUrl = tinyUrl;
        this.originUrl = originUrl;
        this.pictureId = pictureId;
        this.local = isLocal;
        this.audioUrl = "";
    }

    public MediaInfo(String tinyUrl, String originUrl, boolean isLocal) {
        this(tinyUrl, originUrl, 0, isLocal);
    }

    public MediaInfo fromJson(JSONObject j) {
        if (null == j) {
            return null;
        }

        // Missing string keys become empty strings and local defaults to false, so a parsed object
        // counts as a local placeholder only when is_local is true and both URLs are absent.
        tinyUrl = j.optString("tiny");
        originUrl = j.optString("origin");
        local = j.optBoolean("is_local", false);
        pictureId = j.optLong("pid");
        audioUrl = j.optString("audio");

        return this;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject pic = new JSONObject();
        pic.put("tiny", tinyUrl);
        pic.put("origin", originUrl);
        pic.put("is_local", local);
        pic.put("pid", pictureId);
        // A null or empty audio URL leaves the key out.
        if (!TextUtils.isEmpty(audioUrl)) {
            pic.put("audio", audioUrl);
        }

        return pic;
    }

    public BitmapTask getTinyImage() {
        return ServiceLocator.getStudyService().getImage(ImageRequest.ImageType.kOrdinaryUri,
                tinyUrl);
    }

    public String getTinyUrl() {
        return tinyUrl;
    }

    public BitmapTask getOriginImage() {
        return ServiceLocator.getStudyService().getImage(ImageRequest.ImageType.kOrdinaryUri,
                originUrl);
    }

    public String getOriginUrl() {
        return originUrl;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public boolean isLocal() {
        return local;
    }

    public long getPictureId() {
        return pictureId;
    }

    public boolean isLocalPlaceholder() {
        // TextUtils.isEmpty treats null and empty alike, so both construction and parsing can
        // produce a placeholder.
        return TextUtils.isEmpty(tinyUrl) && TextUtils.isEmpty(originUrl) && local;
    }
}
