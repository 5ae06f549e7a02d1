/*
 * Holds one translation language: its display name, its code and a selected flag used by the list
 * UI. fromJson and toString use the same "lan" and "name" keys, so toString output can be parsed
 * back, though the selected flag is not written.
 */
package cn.obvalia.talk.ui.my.translation;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class TranslationLanguage implements Serializable {

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    private boolean selected;

    public TranslationLanguage() {
        selected = false;
    }

    public TranslationLanguage(String name, String code) {
        this.name = name;
        this.code = code;
    }

    /**
     * Fills this instance and returns it for chaining; only null input yields null. Keys missing
     * from the object become empty strings through optString.
     */
    public TranslationLanguage fromJson(JSONObject jsonObject) {
        if (null == jsonObject) {
            return null;
        }

        code = jsonObject.optString("lan");
        name = jsonObject.optString("name");

        return this;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    private String name;
    private String code;

    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("lan", code);
            jsonObject.put("name", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }
}
