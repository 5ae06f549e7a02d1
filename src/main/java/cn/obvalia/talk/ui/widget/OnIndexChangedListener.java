/*
 * Declares a callback that receives a single int, the new index.
 */
package cn.obvalia.talk.ui.widget;

public interface OnIndexChangedListener {
	public void onIndexChanged(int newIndex);
}
