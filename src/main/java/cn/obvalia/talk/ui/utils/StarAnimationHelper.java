/*
 * Plays chains of view animations loaded from resources. One is a six-step star sequence followed
 * by a flight to a target point, one is a plain three-step sequence, and one is a two-step prompt
 * repeated a given number of times. Each chain is an ArrayList of animations plus one listener.
 * When an animation ends, the listener looks up its index, attaches itself to the next animation
 * and starts it. The flight waits for a layout with a nonzero width, because it needs the view's
 * size and position.
 */
package cn.obvalia.talk.ui.utils;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources.AnimResources;

import java.util.ArrayList;

public class StarAnimationHelper {

    public static void playStarFlyAnimation(final Context context,
                                            final Point endPos,
                                            final ImageView imv,
                                            final Animation.AnimationListener listener) {
        // Before layout, the view's width, height, left and top are all zero, so the offsets are
        // computed only after layout.
        imv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Keeps listening until a layout gives the view a real width.
                if (imv.getWidth() == 0) {
                    return;
                }

                // The listener is removed after the first usable layout so the chain starts once.
                // The removal method changed name at API 16, so older versions use the deprecated
                // one.
                if (DisplayUtils.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
                    imv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    imv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                ArrayList<Animation> animations = new ArrayList<Animation>();
                animations.add(AnimationUtils.loadAnimation(context, AnimResources.anim_gloria_star_1));
                animations.add(AnimationUtils.loadAnimation(context, AnimResources.anim_gloria_star_2));
                animations.add(AnimationUtils.loadAnimation(context, AnimResources.anim_gloria_star_3));
                animations.add(AnimationUtils.loadAnimation(context, AnimResources.anim_gloria_star_4));
                animations.add(AnimationUtils.loadAnimation(context, AnimResources.anim_gloria_star_5));
                animations.add(AnimationUtils.loadAnimation(context, AnimResources.anim_gloria_star_6));

                final Animation starAnimation = AnimationUtils.loadAnimation(context, AnimResources.anim_gloria_star_7);
                // Centres the view on endPos. For example, endPos (500,300) with a 40x40 view at
                // left 100 and top 50 gives toX 480 and toY 280, so the offsets are 380 and 230.
                float toX = endPos.x - imv.getWidth()/2;
                float toY = endPos.y - imv.getHeight()/2;
                float moveOffsetX = toX - imv.getLeft();
                float moveOffsetY = toY - imv.getTop();
                // The deltas are relative to the view's current position, and the move lasts 800
                // ms.
                Animation translateAnimation = new TranslateAnimation(0, moveOffsetX, 0, moveOffsetY);
                translateAnimation.setDuration(800);
                // Passing false means each child animation keeps its own interpolator.
                final AnimationSet set = new AnimationSet(false);
                set.addAnimation(starAnimation);
                set.addAnimation(translateAnimation);
                // Forwards the set's callbacks to the caller's listener when one was given.
                set.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (null != listener) {
                            listener.onAnimationEnd(animation);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        if (null != listener) {
                            listener.onAnimationRepeat(animation);
                        }
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                        if (null != listener) {
                            listener.onAnimationStart(animation);
                        }
                    }
                });

                final Animation.AnimationListener animationListener = new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Steps to the entry after the finished one. When the sixth animation
                        // ends, the index becomes 6, which is past the end, so the combined
                        // star-and-move set plays instead.
                        int currentIndex = animations.indexOf(animation) + 1;
                        if (currentIndex < animations.size()) {
                            animations.get(currentIndex).setAnimationListener(this);
                            imv.startAnimation(animations.get(currentIndex));
                        } else {
                            imv.startAnimation(set);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                };

                Animation startAnimation = animations.get(0);
                startAnimation.setAnimationListener(animationListener);
                imv.startAnimation(startAnimation);
            }
        });
    }

    /**
     * Runs three animations in order and stops after the third, with no callback to the caller.
     */
    public static void playStarSequence(Context context, final View imv) {
        ArrayList<Animation> animations = new ArrayList<Animation>();
        animations.add(AnimationUtils.loadAnimation(context, AnimResources.anim_gloria_star_8));
        animations.add(AnimationUtils.loadAnimation(context, AnimResources.anim_gloria_star_9));
        animations.add(AnimationUtils.loadAnimation(context, AnimResources.anim_gloria_star_10));
        final ArrayList<Animation> animationList = animations;

        final Animation.AnimationListener animationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                int currentIndex = animationList.indexOf(animation) + 1;
                if (currentIndex < animationList.size()) {
                    animationList.get(currentIndex).setAnimationListener(this);
                    imv.startAnimation(animationList.get(currentIndex));
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };

        Animation startAnimation = animations.get(0);
        startAnimation.setAnimationListener(animationListener);
        imv.startAnimation(startAnimation);
    }

    /*
    显示提示
     */
    public static void playPromptAnimation(Context context, final View view, final int times) {
        // A null context or view plays nothing.
        if (context == null || view == null) {
            return;
        }
        ArrayList<Animation> animations = new ArrayList<Animation>();
        animations.add(AnimationUtils.loadAnimation(context, AnimResources.anim_gloria_star_prompt));
        animations.add(AnimationUtils.loadAnimation(context, AnimResources.anim_gloria_star_prompt2));
        final ArrayList<Animation> animationList = animations;

        final Animation.AnimationListener animationListener = new Animation.AnimationListener() {
            int count = 1;
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                int currentIndex = animationList.indexOf(animation) + 1;
                // After the second step ends, the index wraps to 0 while passes remain. Otherwise
                // it is past the end and nothing more starts.
                if (currentIndex >= animationList.size() && count < times) {
                    currentIndex = 0;
                    count++;
                }
                if (currentIndex < animationList.size()) {
                    animationList.get(currentIndex).setAnimationListener(this);
                    view.startAnimation(animationList.get(currentIndex));
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };

        Animation startAnimation = animations.get(0);
        startAnimation.setAnimationListener(animationListener);
        view.startAnimation(startAnimation);
    }

}
