/*
 * Gives the library's header-and-footer grid a name in this package; each constructor hands its
 * arguments unchanged to the matching library constructor, so it can be built in code or from
 * layout XML.
 */
package cn.cydevex.ui.widget.list;

import android.content.Context;
import android.util.AttributeSet;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

/**
 * GridView that takes header and footer views spanning all columns.
 */
public class HeaderGridView extends GridViewWithHeaderAndFooter {

    public HeaderGridView(Context context) {
        super(context);
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
