/*
 * Holds a text remark and its product id, read by fromJson from a JSON object; a null object
 * leaves both unchanged.
 */
package cn.obvalia.talk.course;

import org.json.JSONObject;

public class ClassRemark {
    public ClassRemark fromJson(JSONObject jsonObject) {
        if (jsonObject != null) {
            mProductId = jsonObject.optLong("pid");
            mRemark = jsonObject.optString("remark");
        }
        return this;
    }

    public String getRemark(){
        return mRemark;
    }

    private long mProductId;
    private String mRemark;
}
