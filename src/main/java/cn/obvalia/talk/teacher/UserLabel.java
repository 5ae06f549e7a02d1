/*
 * Holds one user label: a name, a label and a group read from JSON, with getters that return an
 * empty string instead of null.
 */
package cn.obvalia.talk.teacher;

import java.io.Serializable;

import org.json.JSONObject;

public class UserLabel implements Serializable {

    private String name;
    //标签
    private String label;
    //一级标签分类
    private String group;

    public UserLabel() {

    }

    /**
     * Missing keys become "" through optString, so null appears only before the first parse.
     */
    public UserLabel parse(JSONObject jsonObject) {
        name = jsonObject.optString("name");
        label = jsonObject.optString("label");
        group = jsonObject.optString("group");
        return this;
    }

    public String getName() {
        if (null == name) {
            return "";
        }
        return name;
    }

    public String getLabel() {
        if (null == label) {
            return "";
        }
        return label;
    }

    public String getGroup() {
        if (null == group) {
            return "";
        }
        return group;
    }
}
