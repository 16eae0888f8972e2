/*
 * Wraps an AnimationDrawable in a Runnable so its start() call can be posted to a view's message
 * queue and run there later.
 */
package com.lanvovex.privatebackup.ui;

import android.graphics.drawable.AnimationDrawable;

class AnimationStarter implements Runnable {
    final BackupProgressAdapter adapter;
    final AnimationDrawable drawable;
    
    AnimationStarter(final BackupProgressAdapter adapter, final AnimationDrawable drawable) {
        this.adapter = adapter;
        this.drawable = drawable;
    }
    
    @Override
    public void run() {
        drawable.start();
    }
}
