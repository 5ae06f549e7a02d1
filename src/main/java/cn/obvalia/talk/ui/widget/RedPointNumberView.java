/*
 * Shows a count as a small red badge with centered 10dp white text and 1dp side padding, and hides
 * itself when there is nothing to count; the constructor calls setData(0), so the badge stays
 * hidden until a positive count arrives.
 */
package cn.obvalia.talk.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources;

public class RedPointNumberView extends TextView {

    public RedPointNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        setGravity(Gravity.CENTER);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtils.dpToPx(10, context));
        setTextColor(getResources().getColor(AppResources.ColorResources.white));
        setBackgroundResource(AppResources.DrawableResources.number_bg_red);
        int padding = DisplayUtils.dpToPx(1, context);
        setPadding(padding, 0, padding, 0);
        setData(0);
    }

    /**
     * Counts above 99 are capped, e.g. 150 shows "99+" while 42 shows "42"; zero or negative
     * counts set the view GONE and keep the old text.
     */
    public void setData(int count) {
        if (count > 0) {
            if (count > 99) {
                setText("99+");
            } else {
                setText(Integer.toString(count));
            }
            setVisibility(VISIBLE);
        } else {
            setVisibility(GONE);
        }
    }
}
