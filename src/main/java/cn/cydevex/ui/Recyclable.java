package cn.cydevex.ui;

/**
 * An object holding references (listeners, bitmaps, observers) that must be let go when its view
 * tree is torn down.
 */
public interface Recyclable {
    void release();
}
