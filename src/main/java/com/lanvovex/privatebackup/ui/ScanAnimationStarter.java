/*
 * Runnable that starts the restore fragment's busy animation whenever it is run.
 */
package com.lanvovex.privatebackup.ui;

class ScanAnimationStarter implements Runnable {
    final CloudRestoreFragment scanFragment;

    ScanAnimationStarter(CloudRestoreFragment fragment)
    {
        scanFragment = fragment;
    }

    public final void run()
    {
        scanFragment.busyAnimation.start();
    }
}
