/*
 * Serializable live category holding an integer id and a title, filled either by the constructor
 * or by parse from JSON.
 */
package cn.obvalia.talk.broadcast;

import java.io.Serializable;

import org.json.JSONObject;

public class LiveCategory implements Serializable {
    private int categoryId;
    private String title;

    public LiveCategory() {

    }

    public LiveCategory(int categoryId, String title) {
        this.categoryId = categoryId;
        this.title = title;
    }

    public int getCategoryId() {
        return categoryId;
    }

    /**
     * Missing keys give 0 and an empty string. A null object leaves both fields unchanged, and
     * this is returned either way for chaining.
     */
    public LiveCategory parse(JSONObject categoryJson) {
        if (null != categoryJson) {
            categoryId = categoryJson.optInt("category");
            title = categoryJson.optString("title");
        }
        return this;
    }

    public String getTitle() {
        return title;
    }
}
