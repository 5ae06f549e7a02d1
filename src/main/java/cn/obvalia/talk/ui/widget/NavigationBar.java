package cn.obvalia.talk.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.obvalia.talk.AppResources;

/**
 * The title bar at the top of a screen: a back image, a title on the left (or in the centre) and
 * a right area holding a text, up to two images and a badge. Subclasses may inflate their own
 * layout in initView and fill the protected views in getViews.
 */
public class NavigationBar extends FrameLayout {
    protected View contentView;
    protected ImageView backImage;
    protected TextView leftText;
    protected TextView centerText;
    protected View rightContainer;
    protected TextView rightText;
    protected ImageView rightImage;
    protected ImageView rightImage2;
    protected View rightBadge;

    public NavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    protected void initView(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(AppResources.LayoutResources.view_navigation_bar, this);
        getViews();
        if (null != attrs) {
            applyAttributes(context, attrs);
        }
    }

    protected void getViews() {
        contentView = findViewById(AppResources.IdResources.vgContent);
        backImage = findViewById(AppResources.IdResources.ivBack);
        leftText = findViewById(AppResources.IdResources.tvLeft);
        centerText = findViewById(AppResources.IdResources.tvCenter);
        rightContainer = findViewById(AppResources.IdResources.vgRight);
        rightText = findViewById(AppResources.IdResources.tvRight);
        rightImage = findViewById(AppResources.IdResources.ivRight);
        rightImage2 = findViewById(AppResources.IdResources.ivRight2);
        rightBadge = findViewById(AppResources.IdResources.vRightBadge);
    }

    /**
     * Reads the bar's own attributes: left and right texts, the right image and whether the back
     * image shows.
     */
    protected void applyAttributes(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, AppResources.StyleableResources.NavigationBar);
        String left = array.getString(AppResources.StyleableResources.NavigationBar_leftText);
        if (null != left) {
            setLeftText(left);
        }
        String right = array.getString(AppResources.StyleableResources.NavigationBar_rightText);
        if (null != right) {
            setRightText(right);
        }
        int image = array.getResourceId(AppResources.StyleableResources.NavigationBar_rightImage, 0);
        if (0 != image) {
            setRightImageResource(image);
        }
        setBackViewVisible(array.getBoolean(AppResources.StyleableResources.NavigationBar_showBack, true));
        array.recycle();
    }

    public boolean hasBackView() {
        return null != backImage;
    }

    public View getBackView() {
        return backImage;
    }

    public void setBackViewVisible(boolean visible) {
        backImage.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setBackImageResource(int resId) {
        backImage.setImageResource(resId);
    }

    public TextView getTvCenter() {
        return centerText;
    }

    public void setLeftText(String text) {
        leftText.setText(text);
    }

    public void setLeftTextColor(int color) {
        leftText.setTextColor(color);
    }

    public void setRightText(String text) {
        rightText.setText(text);
        rightText.setVisibility(null == text || text.length() == 0 ? GONE : VISIBLE);
    }

    public void setRightTextColor(int color) {
        rightText.setTextColor(color);
    }

    /**
     * A resource id of 0 hides the right image.
     */
    public void setRightImageResource(int resId) {
        setImage(rightImage, resId);
    }

    /**
     * Two right images side by side; 0 hides the one it is given for.
     */
    public void setRightImageResources(int resId, int resId2) {
        setImage(rightImage, resId);
        setImage(rightImage2, resId2);
    }

    public void setRightBadgeVisible(boolean visible) {
        rightBadge.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setOnRightViewClickListener(View.OnClickListener listener) {
        rightContainer.setOnClickListener(listener);
    }

    private void setImage(ImageView view, int resId) {
        if (0 == resId) {
            view.setVisibility(GONE);
        } else {
            view.setImageResource(resId);
            view.setVisibility(VISIBLE);
        }
    }
}
