package cn.cydevex.ui.widget.refresh;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.res.ResourceIds;

/**
 * The header (pull from start) or footer (pull from end) of a RefreshableView: an arrow, a spinner
 * and a label that follows the pull state.
 */
public class LoadingLayout extends FrameLayout {

    private final boolean fromEnd;
    private final View innerLayout;
    private final ImageView arrowView;
    private final View progressView;
    private final TextView textView;
    private final String pullLabel;
    private final String refreshingLabel;
    private final String releaseLabel;

    /**
     * attrs is the PullToRefresh styled array of the owner, or null for the defaults.
     */
    public LoadingLayout(Context context, boolean fromEnd, TypedArray attrs) {
        super(context);
        this.fromEnd = fromEnd;
        LayoutInflater.from(context).inflate(ResourceIds.Layout.pull_to_refresh_header_vertical, this);
        innerLayout = findViewById(ResourceIds.Id.fl_inner);
        arrowView = findViewById(ResourceIds.Id.pull_to_refresh_image);
        progressView = findViewById(ResourceIds.Id.pull_to_refresh_progress);
        textView = findViewById(ResourceIds.Id.pull_to_refresh_text);
        TextView subTextView = findViewById(ResourceIds.Id.pull_to_refresh_sub_text);

        // The header keeps its content at its bottom edge, next to the list; the footer at its top.
        LayoutParams lp = (LayoutParams) innerLayout.getLayoutParams();
        lp.gravity = fromEnd ? Gravity.TOP : Gravity.BOTTOM;

        if (fromEnd) {
            pullLabel = context.getString(ResourceIds.Strings.pull_to_refresh_from_bottom_pull_label);
            refreshingLabel = context.getString(ResourceIds.Strings.pull_to_refresh_from_bottom_refreshing_label);
            releaseLabel = context.getString(ResourceIds.Strings.pull_to_refresh_from_bottom_release_label);
        } else {
            pullLabel = context.getString(ResourceIds.Strings.pull_to_refresh_pull_label);
            refreshingLabel = context.getString(ResourceIds.Strings.pull_to_refresh_refreshing_label);
            releaseLabel = context.getString(ResourceIds.Strings.pull_to_refresh_release_label);
        }

        if (attrs != null) {
            Drawable background = attrs.getDrawable(ResourceIds.Styleable.PullToRefresh_ptrHeaderBackground);
            if (background != null) setBackground(background);
            ColorStateList textColor = attrs.getColorStateList(ResourceIds.Styleable.PullToRefresh_ptrHeaderTextColor);
            if (textColor != null) textView.setTextColor(textColor);
            ColorStateList subTextColor = attrs.getColorStateList(ResourceIds.Styleable.PullToRefresh_ptrHeaderSubTextColor);
            if (subTextColor != null) subTextView.setTextColor(subTextColor);

            // An end-specific drawable wins over the shared one; the animation style picks the
            // default arrow.
            int endAttr = fromEnd ? ResourceIds.Styleable.PullToRefresh_ptrDrawableEnd
                    : ResourceIds.Styleable.PullToRefresh_ptrDrawableStart;
            Drawable arrow = attrs.getDrawable(endAttr);
            if (arrow == null) arrow = attrs.getDrawable(ResourceIds.Styleable.PullToRefresh_ptrDrawable);
            if (arrow == null && attrs.getInt(ResourceIds.Styleable.PullToRefresh_ptrAnimationStyle, 0) == 1) {
                arrow = context.getResources().getDrawable(ResourceIds.Drawable2.default_ptr_flip);
            }
            if (arrow != null) arrowView.setImageDrawable(arrow);
        }
        reset();
    }

    /**
     * Height of the visible content: a pull must go past it to refresh.
     */
    public int getContentSize() {
        int height = innerLayout.getHeight();
        if (height == 0) {
            innerLayout.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            height = innerLayout.getMeasuredHeight();
        }
        return height;
    }

    public void setHeight(int height) {
        android.view.ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp != null && lp.height != height) {
            lp.height = height;
            requestLayout();
        }
    }

    public void pullToRefresh() {
        textView.setText(pullLabel);
        arrowView.setRotation(fromEnd ? 180 : 0);
    }

    public void releaseToRefresh() {
        textView.setText(releaseLabel);
        // The arrow turns round to say that letting go now refreshes.
        arrowView.setRotation(fromEnd ? 0 : 180);
    }

    public void refreshing() {
        textView.setText(refreshingLabel);
        arrowView.setVisibility(INVISIBLE);
        progressView.setVisibility(VISIBLE);
    }

    public void reset() {
        textView.setText(pullLabel);
        arrowView.setVisibility(VISIBLE);
        arrowView.setRotation(fromEnd ? 180 : 0);
        progressView.setVisibility(GONE);
    }
}
