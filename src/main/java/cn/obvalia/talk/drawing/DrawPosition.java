package cn.obvalia.talk.drawing;

import java.io.Serializable;

/**
 * Where the picture under a drawing sits on screen: its top-left offset and its drawn size. Path
 * points are kept in picture space (0..1), so a screen point is point * scale + offset.
 */
public class DrawPosition implements Serializable {

    private float offsetX;
    private float offsetY;
    private float scaleX;
    private float scaleY;

    public DrawPosition(float offsetX, float offsetY, float scaleX, float scaleY) {
        super();
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public float getY() {
        return offsetY;
    }
}
