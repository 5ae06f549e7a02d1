/*
 * A callback that takes a tag string; OrderListFragment hands the tag to its voice player.
 */
package cn.obvalia.talk.ui.my.order.kt

interface OnTagSelectListener {
    fun onTagSelected(tag: String)
}
