/*
 * A member's avatar picture with a level medal laid over it. setData loads the avatar through the
 * push service's image display, falling back to the default image. It shows the medal only for
 * members with a level.
 */
package cn.obvalia.talk.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.cydevex.ui.widget.PictureView;
import cn.obvalia.talk.AppResources.IdResources;
import cn.obvalia.talk.AppResources.ImageResources;
import cn.obvalia.talk.AppResources.LayoutResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.net.GroupMember;

/**
 * A member's avatar with the level medal in its corner, shown only for members who have a level.
 */
public class AvatarView extends FrameLayout {
    private ImageView avatarImage;
    private PictureView medalView;

    public AvatarView(Context context) {
        this(context, null);
    }

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(LayoutResources.view_avatar, this);
        avatarImage = findViewById(IdResources.imvAvatar);
        medalView = findViewById(IdResources.pvMedal);
        // The medal starts hidden, so an avatar never given data shows none.
        medalView.setVisibility(GONE);
    }

    /**
     * A null member shows the default avatar and no medal.
     */
    public void setData(GroupMember member) {
        // A null member passes a null address, so the default avatar is shown.
        ServiceLocator.getPushService().displayWithDefault(null == member ? null : member.getAvatar(),
                avatarImage, ImageResources.default_avatar);
        // The medal is hidden again when a reused view gets a member without a level.
        if (null != member && member.hasLevel()) {
            medalView.setVisibility(VISIBLE);
            medalView.setData(member.getLevelImage());
        } else {
            medalView.setVisibility(GONE);
        }
    }
}
