/*
 * Declares a single no-argument refresh action for implementers to supply.
 */
package cn.obvalia.talk.ui.course.detail.single.official;

public interface Refreshable {
    void refresh();
}
