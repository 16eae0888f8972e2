/*
 * Restarts slideDownAnimation when the animation it listens to ends. CloudFragment attaches it to
 * slideUpAnimation, so the two animations alternate without stopping.
 */
package com.lanvovex.privatebackup.ui;

import android.view.animation.Animation;

class SlideDownListener implements Animation.AnimationListener {
    final CloudFragment cloud;

    SlideDownListener(CloudFragment cloud) {
        this.cloud = cloud;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        cloud.cloudLayout.startAnimation(cloud.slideDownAnimation);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
