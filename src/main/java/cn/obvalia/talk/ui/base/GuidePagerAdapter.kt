/*
 * Supplies ViewPager pages, each a full-size, center-cropped ImageView that shows one drawable
 * resource id from the list. A null list gives zero pages.
 */
package cn.obvalia.talk.ui.base

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import cn.cydevex.util.image.DrawableUtils

class GuidePagerAdapter(private val guidePageResIds: ArrayList<Int>?, private val context: Context) : PagerAdapter() {

    override fun getCount(): Int = guidePageResIds?.size ?: 0

    /**
     * Each page object is the view itself, so an identity check is enough.
     */
    override fun isViewFromObject(view: View, any: Any): Boolean = view === any

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val imageView = ImageView(context)
        imageView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        // The pager asks only for positions below getCount, so a null list, whose count is 0,
        // never reaches this index.
        imageView.setImageDrawable(DrawableUtils.getDrawable(context, guidePageResIds!![position]))
        container.addView(imageView)
        return imageView
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // Removes the ImageView that instantiateItem returned for this position.
        container.removeView(`object` as View)
    }
}
