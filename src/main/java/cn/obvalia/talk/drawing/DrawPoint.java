/*
 * Holds one drawing point and its capture time, read from JSON keys x, y and t, and written back
 * with coordinates only.
 */
package cn.obvalia.talk.drawing;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class DrawPoint implements Serializable {

    private float x;
    private float y;
    private long time;

    public DrawPoint(float x, float y, long time) {
        super();
        this.x = x;
        this.y = y;
        this.time = time;
    }

    public DrawPoint() {
        super();
    }

    /**
     * A missing x or y becomes NaN and a missing t becomes 0, following org.json's optDouble and
     * optLong defaults.
     */
    public DrawPoint parse(JSONObject jsonObject) {
        x = (float) jsonObject.optDouble("x");
        y = (float) jsonObject.optDouble("y");
        time = jsonObject.optLong("t");
        return this;
    }

    /**
     * Writes only x and y, dropping the time. Rounding turns x 0.12345 into round(123.45) = 123,
     * then 0.123.
     */
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            // 保留三位小数
            float tempX = (float) Math.round(x * 1000) / 1000;
            float tempY = (float) Math.round(y * 1000) / 1000;
            object.put("x", Float.valueOf(tempX));
            object.put("y", Float.valueOf(tempY));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public long getTime() {
        return time;
    }

}
