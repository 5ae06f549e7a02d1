/*
 * Pages teachers from a caller-given URL filtered by a price type, parsing each row fully as a
 * TeacherDetail without any side table. Changing the price type reloads the list at once.
 */
package cn.obvalia.talk.teacher;

import cn.obvalia.talk.net.JsonCache;

import org.json.JSONObject;

public class TeacherByTypeTask extends JsonCache {
    private String url;
    private int priceType;

    /**
     * The URL doubles as the request key; the price type starts at 0.
     */
    public TeacherByTypeTask(String url) {
        this.url = url;
        priceType = 0;
    }

    @Override
    protected Object parseItem(JSONObject jsonObject) {
        return buildTeacher(jsonObject);
    }

    /**
     * Refreshing right after storing the type means the reload already sends the new ptype value.
     */
    public void setPriceType(int type) {
        priceType = type;
        refresh();
    }

    @Override
    protected void putOffset(JSONObject jsonObject) throws org.json.JSONException {
        super.putOffset(jsonObject);
        try {
            // Sent on every request, including the default 0.
            jsonObject.put("ptype", priceType);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    protected TeacherDetail buildTeacher(JSONObject jsonObject) {
        return new TeacherDetail().parse(jsonObject);
    }

    @Override
    protected String getKey() {
        return url;
    }

    // rethrows the exception unchanged, checked or not
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
