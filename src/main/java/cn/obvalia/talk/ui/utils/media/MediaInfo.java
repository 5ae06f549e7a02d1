/*
 * Holds one media attachment as a file URL, a decoded local path, an extra uri string and an
 * integer duration, and moves it to and from JSON. Either the path constructor fills it, or
 * fromJson or mergeJson loads it from JSON. toJson writes back only url and duration, so path and
 * uri do not survive a round trip through JSON.
 */
package cn.obvalia.talk.ui.utils.media;

import android.net.Uri;

import java.io.File;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaInfo implements Serializable {
    private String url;
    private String path;
    private String uri;
    private int duration;

    public MediaInfo() {

    }

    /**
     * The url is built from the path as a file URI, so getPath and getUrl agree for objects made
     * here.
     */
    public MediaInfo(String path, int duration) {
        this.path = path;
        this.duration = duration;
        this.url = Uri.fromFile(new File(this.path)).toString();
    }

    /**
     * Parse errors and any other exception are swallowed, and this object is returned anyway.
     * Fields assigned before a failure keep their new values.
     */
    public MediaInfo fromJson(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            if (null != json) {
                this.url = obj.optString("url");
                this.duration = obj.optInt("duration");
                this.uri = obj.optString("uri");
                this.path = Uri.decode(this.url.substring("file://".length()));
            }
        } catch (JSONException e) {

        } catch (Throwable e) {

        }

        return this;
    }

    /**
     * rawJson gives the full base state. Then only the url and duration keys that json actually
     * contains override it, so an absent key keeps the base value.
     */
    public MediaInfo mergeJson(String rawJson, String json) {
        this.fromJson(rawJson);
        try {
            JSONObject obj = new JSONObject(json);
            if (null != json) {
                if (obj.has("url")) {
                    this.url = obj.optString("url");
                }

                if (obj.has("duration")) {
                    this.duration = obj.optInt("duration");
                }
            }
        } catch (JSONException e) {

        } catch (Throwable e) {

        }

        return this;
    }

    public JSONObject toJson() {
        JSONObject obj = new JSONObject();

        try {
            obj.put("url", url);
            obj.put("duration", duration);
        } catch (JSONException e) {

        } catch (Throwable e) {

        }

        return obj;
    }

    public String getPath() {
        return path;
    }

    public String getUrl() {
        return url;
    }

    public int getDuration() {
        return duration;
    }

    public String getUri() {
        return uri;
    }

}
