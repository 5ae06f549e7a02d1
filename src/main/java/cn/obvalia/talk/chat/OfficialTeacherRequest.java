/*
 * Requests the teacher list for the unit given by kid. Every request sends kid, filt and country,
 * and sends limit only when it is positive. Each item is parsed into a fresh TeacherInfo.
 */
package cn.obvalia.talk.chat;

import cn.obvalia.talk.net.JsonCache;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 官方单位老师列表web请求
 */
public class OfficialTeacherRequest extends JsonCache {
    private long kid;
    private long limit;
    private int country;
    private int filter;

    /**
     * Limit, country and filter start at 0, so by default no limit is sent and filt and country go
     * out as 0.
     */
    public OfficialTeacherRequest(long kid) {
        this.kid = kid;
        this.limit = 0;
        this.country = 0;
        filter = 0;
    }


    @Override
    protected Object parseItem(JSONObject jsonObject) {
        return parseTeacher(jsonObject);
    }

    public void setLimit(long limit) {
        this.limit = limit;
    }

    public void setCountry(int country){
        this.country = country;
    }

    /**
     * A JSONException is swallowed, and the request keeps whatever fields were already put.
     */
    @Override
    protected void fillRequest(JSONObject params) {
        super.fillRequest(params);
        try {
            params.put("kid", kid);
            if (limit > 0) {
                params.put("limit", limit);
            }
            params.put("filt", filter);
            params.put("country",country);
        } catch (JSONException ex) {
        }
    }

    public void setFilter(int filter){
        this.filter = filter;
    }

    protected TeacherInfo parseTeacher(JSONObject teacherInfo) {
        return new TeacherInfo().parse(teacherInfo);
    }

    @Override
    protected String getKey() {
        return "/ugc/curriculum/official/teachers";
    }
}
