/*
 * Inflates the default video layout once in the constructor and exposes its root view, with an
 * avatar image that loadAvatar fills through the push service's display call.
 */
package cn.obvalia.talk.ui.call;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import cn.obvalia.talk.R;
import cn.obvalia.talk.core.ServiceLocator;

/**
 * 默认视频页面
 */
public class DefaultVideoView {

    /** 上下文 */
    private Context context;

    /** 视图 */
    private View rootView;

    /** 头像图标 */
    private ImageView avatarView;

    /**
     * @param context 上下文
     */
    public DefaultVideoView(Context context) {
        this.context = context;
        this.context = context;
        rootView = LayoutInflater.from(context).inflate(R.layout.view_default_video_view,
                null);
        // The root view carries this wrapper as its tag, so code that holds only the view can
        // reach the wrapper through getTag().
        rootView.setTag(this);
        findViews();
    }

    /**
     * 获取必要views
     */
    private void findViews() {
        avatarView = rootView.findViewById(R.id.imvAvatar);
    }

    public View getView() {
        return rootView;
    }

    /**
     * 加载头像
     * @param imagePath 图像url
     */
    public void loadAvatar(String imagePath) {
        ServiceLocator.getPushService().display(imagePath, avatarView);
    }
}
