/*
 * Starts slideUpAnimation when the animation it listens to ends. Attached to slideDownAnimation,
 * it completes the down-up loop that keeps the cloud moving.
 */
package com.lanvovex.privatebackup.ui;

import android.view.animation.Animation;

class SlideUpListener implements Animation.AnimationListener {
    final CloudFragment cloud;

    SlideUpListener(CloudFragment cloud) {
        this.cloud = cloud;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        cloud.cloudLayout.startAnimation(cloud.slideUpAnimation);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
