/*
 * Parses a province and its cities from JSON. The "province" object supplies the name and code,
 * and the "city" array becomes NamedCode entries. A missing "province" object is replaced by an
 * empty one, so the name becomes an empty string and the code 0. A null argument keeps the
 * previous values, starting from an empty city list.
 */
package cn.obvalia.talk.net;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProvinceInfo implements Serializable {
    private String provinceName;
    private int code;
    private ArrayList<NamedCode> cities;

    public ProvinceInfo() {
        cities = new ArrayList<>();
    }

    /**
     * Builds a new list on each call, and a null array gives an empty list. Null elements are
     * still passed to NamedCode.fromJson and added.
     */
    private ArrayList<NamedCode> parseCities(JSONArray jsonArray) {
        ArrayList<NamedCode> cities = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); ++i) {
                NamedCode city = new NamedCode().fromJson(jsonArray.optJSONObject(i));
                cities.add(city);
            }
        }

        return cities;
    }

    public ProvinceInfo fromJson(JSONObject jsonObject) {
        if (jsonObject != null) {
            JSONObject provinceJson = jsonObject.optJSONObject("province");
            if (provinceJson == null) {
                provinceJson = new JSONObject();
            }
            provinceName = provinceJson.optString("name");
            code = provinceJson.optInt("code");
            cities = parseCities(jsonObject.optJSONArray("city"));
        }

        return this;
    }

    public String getName() {
        return provinceName;
    }

    public ArrayList<NamedCode> getCities() {
        return cities;
    }

    public int getCode() {
        return code;
    }
}
