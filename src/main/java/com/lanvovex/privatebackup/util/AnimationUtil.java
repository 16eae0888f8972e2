/*
 * Builds the horizontal slide-in animations and starts or stops frame-by-frame drawables without
 * starting them twice. The two slide animations differ only in their starting X offset, one parent
 * width to the right or to the left, and both end at the view's laid-out position.
 */
package com.lanvovex.privatebackup.util;

import android.graphics.drawable.AnimationDrawable;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class AnimationUtil {
    public static Animation createSlideInFromRight() {
        // X moves from 1.0, one parent width to the right, to 0 while Y stays at 0, so the view
        // slides in horizontally over 600 ms and speeds up as it goes.
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        animation.setDuration(600);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }

    public static void startFrameAnimation(AnimationDrawable animationDrawable) {
        // The running check means repeated calls do nothing extra, and a null drawable is ignored.
        if (animationDrawable != null && !animationDrawable.isRunning()) {
            animationDrawable.start();
        }
    }

    public static Animation createSlideInFromLeft() {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        animation.setDuration(600);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }

    public static void stopFrameAnimation(AnimationDrawable animationDrawable) {
        if (animationDrawable != null && animationDrawable.isRunning()) {
            animationDrawable.stop();
        }
    }
}
