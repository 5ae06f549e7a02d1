/*
 * Shows a chat message with the sender's avatar and a role icon, then sizes its inner container to
 * fit the text. setMessage sets the content first and calls updateWidth last, because the width is
 * measured from the text already in the view. The width comes from getViewWidth, a fixed allowance
 * plus the measured text.
 */
package cn.obvalia.talk.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.net.GroupMember;

public class SlidingMessageView extends FrameLayout {

    private ImageView avatarView;
    private ImageView roleView;
    private TextView messageView;
    private FrameLayout container;

    public SlidingMessageView(Context context) {
        this(context, null);
    }

    public SlidingMessageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingMessageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_sliding_message, this);
        roleView = findViewById(R.id.imvRole);
        messageView = findViewById(R.id.tvMessage);
        avatarView = findViewById(R.id.imvAvatar);
        container = findViewById(R.id.container);
        messageView.setText("");
    }

    private void updateWidth() {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) container.getLayoutParams();
        // Without existing layout params, the container takes this view's current width instead of
        // the text-based width.
        if (null == layoutParams) {
            layoutParams = new FrameLayout.LayoutParams(getWidth(), LayoutParams.WRAP_CONTENT);
        } else {
            layoutParams.width = getViewWidth();
        }

        container.setLayoutParams(layoutParams);
    }

    /**
     * getTextBounds returns the tight pixel bounds of the drawn glyphs for the whole current text,
     * and these can be slightly narrower than the advance width.
     */
    private int getTextWidth() {
        Rect rect = new Rect();
        TextPaint paint = messageView.getPaint();
        paint.getTextBounds(messageView.getText().toString(), 0, messageView.getText().length(), rect);
        return rect.width();
    }

    public void setMessage(GroupMember user, String msg, boolean bIsAssistant) {
        // A null user leaves whatever avatar was shown before.
        if (null != user) {
            ServiceLocator.getPushService().displayWithPlaceholder(user.getAvatar(), avatarView, R.mipmap.default_avatar);
        }
        messageView.setText(msg);

        if (bIsAssistant) {
            roleView.setImageResource(R.drawable.icon_assistant_in_message);
        } else {
            roleView.setImageResource(R.mipmap.anchor_in_message);
        }

        updateWidth();
    }

    /**
     * Adds a fixed 62 dip, converted to pixels, to the text width. For example, text 200 px wide
     * at a density where 62 dip comes to 124 px gives 324 px.
     */
    public int getViewWidth() {
        return DisplayUtils.dip2px(62.0F, getContext()) + getTextWidth();
    }
}
