/*
 * Inflates a fixed layout into this frame, finds three child views by id once in the constructor,
 * and gives setters that pass a title, an icon drawable and a background resource straight to
 * them.
 */
package cn.obvalia.talk.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.obvalia.talk.AppResources.IdResources;
import cn.obvalia.talk.AppResources.LayoutResources;

/**
 * The icon-and-title button of an order row (courseware or video replay). Clicks go to the
 * listener set on this view.
 */
public class OrderButtonView extends FrameLayout {
    private View containerView;
    private ImageView iconView;
    private TextView titleView;

    public OrderButtonView(Context context) {
        // Code-built instances take this path with null attributes and get the same inflation and
        // lookups.
        this(context, null);
    }

    public OrderButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating with this view as root adds the layout's views as children, so the
        // findViewById calls below search them; the setters use the fields without null checks, so
        // the layout must hold all three ids.
        LayoutInflater.from(context).inflate(LayoutResources.view_order_button, this);
        containerView = findViewById(IdResources.vgContainer);
        iconView = findViewById(IdResources.imvIcon);
        titleView = findViewById(IdResources.tvTitle);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setIcon(Drawable icon) {
        iconView.setImageDrawable(icon);
    }

    public void setContainerBackground(int resId) {
        containerView.setBackgroundResource(resId);
    }
}
