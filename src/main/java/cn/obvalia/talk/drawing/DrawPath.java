/*
 * Holds one drawing stroke as points in model coordinates, tagged with a user id and a category.
 * With a view transform set, addPoint maps view input back into model space and
 * getTransformedPoint maps stored points forward, so both rely on the same transform.
 */
package cn.obvalia.talk.drawing;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.obvalia.talk.R;
import cn.obvalia.talk.core.BaseApplication;

public class DrawPath implements Serializable {

    private ArrayList<DrawPoint> points = new ArrayList<>();
    private long uid;
    private int category;
    private DrawPosition viewTransform;

    public DrawPath(long uid, int category) {
        super();
        this.uid = uid;
        this.category = category;
    }

    public DrawPath() {
        super();
    }

    public long getUid() {
        return uid;
    }

    /**
     * Reads cate, uid and the path array, appending to any points already present, so use it on a
     * fresh path.
     */
    public DrawPath parse(JSONObject jsonObject) {
        category = jsonObject.optInt("cate");
        uid = jsonObject.optLong("uid");
        JSONArray jsonArray = jsonObject.optJSONArray("path");
        if (jsonArray != null && jsonArray.length() > 0) {
            for (int idx = 0; idx < jsonArray.length(); ++idx) {
                DrawPoint point = new DrawPoint();
                point.parse(jsonArray.optJSONObject(idx));
                points.add(point);
            }
        }
        return this;
    }

    public DrawPoint getPoint(int idx) {
        return points.get(idx);
    }

    /**
     * Inverts the transform: with offsetX 100 and scaleX 2, view x 300 is stored as (300 - 100) /
     * 2 = 100. Each point is stamped with the current time.
     */
    public void addPoint(float x, float y) {
        if (viewTransform != null) {
            x = (x - viewTransform.getOffsetX()) / viewTransform.getScaleX();
            y = (y - viewTransform.getOffsetY()) / viewTransform.getScaleY();
        }
        points.add(new DrawPoint(x, y, System.currentTimeMillis()));
    }

    public void setViewTransform(DrawPosition position) {
        viewTransform = position;
    }

    public int getCategory() {
        return category;
    }

    /**
     * Forward transform: stored x 100 gives 100 * 2 + 100 = 300. With no transform the stored
     * point itself is returned, not a copy.
     */
    public DrawPoint getTransformedPoint(int idx) {
        DrawPoint point = points.get(idx);
        if (viewTransform != null) {
            float x = point.getX() * viewTransform.getScaleX() + viewTransform.getOffsetX();
            float y = point.getY() * viewTransform.getScaleY() + viewTransform.getOffsetY();
            return new DrawPoint(x, y, point.getTime());
        }
        return point;
    }

    public int getPointCount() {
        return points.size();
    }

    /**
     * A color registered for this uid wins. Otherwise category 2 draws in main_red and any other
     * category in main_blue.
     */
    public int getColor2() {
        return PathColorMap.getInstance().hasColor(uid) ? PathColorMap.getInstance().getColor
                (uid) : getCategory() == 2 ? BaseApplication.getInstance().getResources().getColor
                (R.color.main_red) : BaseApplication.getInstance()
                .getResources().getColor(R.color.main_blue);
    }
}
