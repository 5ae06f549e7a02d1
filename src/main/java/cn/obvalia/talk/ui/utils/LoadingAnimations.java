/*
 * Hands out one shared, lazily built rotation that spins a view once per second about its centre,
 * at linear speed and forever. The lock ensures only one instance is built, and every caller gets
 * that same object.
 */
package cn.obvalia.talk.ui.utils;

import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

/**
 * loading动画生成类
 */
public class LoadingAnimations {
    private static RotateAnimation animation;

    private static final Object lock = new Object();

    public static RotateAnimation getLoadingAnimation() {
        synchronized (lock) {
            if (null == animation) {
                animation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF,
                        0.5f);
                animation.setInterpolator(new LinearInterpolator());
                animation.setDuration(1000);
                animation.setRepeatCount(RotateAnimation.INFINITE);
            }
        }

        return animation;
    }
}
