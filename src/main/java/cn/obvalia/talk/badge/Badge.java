/*
 * Holds one badge entry read from a JSON object. parse copies the id, view count, title,
 * description, avatar and link into fields, and the getters expose them; nothing is written back
 * to JSON.
 */
package cn.obvalia.talk.badge;

import java.io.Serializable;

import org.json.JSONObject;

public class Badge implements Serializable {

    private long id;
    private int viewCn;

    public long getId() {
        return id;
    }

    private String title;
    private String avatar;
    private String link;
    private String desc;

    /**
     * A null object leaves all fields untouched, and missing keys give 0 or an empty string. The
     * same instance is returned for chaining.
     */
    public Badge parse(JSONObject jsonObject) {
        if (null != jsonObject) {
            id = jsonObject.optLong("id");
            viewCn = jsonObject.optInt("viewcn");
            title = jsonObject.optString("title");
            desc = jsonObject.optString("desc");
            avatar = jsonObject.optString("avatar");
            link = jsonObject.optString("link");
        }

        return this;
    }

    public int getViewCn() {
        return viewCn;
    }

    public String getTitle() {
        return title;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getLink() {
        return link;
    }

    public String getDesc() {
        return desc;
    }
}
