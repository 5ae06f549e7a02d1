package cn.obvalia.talk.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources.ColorResources;

/**
 * Title tabs of equal width above a view pager, with a line under the current tab that follows the
 * pager's scrolling (scroll). The current tab's title takes the indicator color. One tab can carry
 * a red point.
 */
public class SimpleViewPagerIndicator extends LinearLayout {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private static final int kIndicatorHeightDp = 2;
    private static final int kRedPointRadiusDp = 3;

    private String[] titles = new String[0];
    private int indicatorColor;
    private int normalTextColor;
    private float scrollOffset;
    private int selected;
    private int redPointPosition = -1;
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint redPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnItemClickListener itemClickListener;

    public SimpleViewPagerIndicator(Context context) {
        this(context, null);
    }

    public SimpleViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
        normalTextColor = getResources().getColor(ColorResources.text_color_50);
        indicatorColor = getResources().getColor(ColorResources.main_yellow);
        redPointPaint.setColor(getResources().getColor(ColorResources.main_red));
    }

    /**
     * Replaces the tabs, one per title; null titles give empty tabs.
     */
    public void setTitles(String[] titles) {
        this.titles = null == titles ? new String[0] : titles;
        removeAllViews();
        for (int i = 0; i < this.titles.length; i++) {
            final int index = i;
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            tab.setText(this.titles[i]);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != itemClickListener) {
                        itemClickListener.onItemClick(index);
                    }
                }
            });
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        updateTitleColors();
    }

    public void setIndicatorColor(int color) {
        indicatorColor = color;
        updateTitleColors();
        invalidate();
    }

    /**
     * Moves the line to the given page plus the fraction of the way to the next one, as the
     * pager's onPageScrolled reports them.
     */
    public void scroll(int position, float offset) {
        scrollOffset = position + offset;
        int current = Math.round(scrollOffset);
        if (current != selected) {
            selected = current;
            updateTitleColors();
        }
        invalidate();
    }

    /**
     * Puts the red point on one tab; a position outside the tabs, such as -1, shows none.
     */
    public void setRedPointPosition(int position) {
        redPointPosition = position;
        invalidate();
    }

    public void setOnItemClick(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    private void updateTitleColors() {
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTextColor(i == selected ? indicatorColor : normalTextColor);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (getChildCount() == 0) {
            return;
        }
        int tabWidth = getWidth() / getChildCount();

        // The line is half a tab wide, centred under the tab it stands at.
        int lineHeight = DisplayUtils.dpToPx(kIndicatorHeightDp, getContext());
        float left = scrollOffset * tabWidth + tabWidth / 4f;
        indicatorPaint.setColor(indicatorColor);
        canvas.drawRect(left, getHeight() - lineHeight, left + tabWidth / 2f, getHeight(), indicatorPaint);

        // The red point sits just right of the title's top end.
        if (redPointPosition >= 0 && redPointPosition < getChildCount()) {
            TextView tab = (TextView) getChildAt(redPointPosition);
            float textWidth = tab.getPaint().measureText(tab.getText().toString());
            int radius = DisplayUtils.dpToPx(kRedPointRadiusDp, getContext());
            float cx = tab.getLeft() + (tab.getWidth() + textWidth) / 2 + radius * 2;
            float cy = (getHeight() - tab.getLineHeight()) / 2f;
            canvas.drawCircle(cx, cy, radius, redPointPaint);
        }
    }
}
