/*
 * When the pager selects the first page, this listener looks up that page's fragment and calls
 * onToggle(true) on it as a RunningCallback.
 */
package com.lanvovex.privatebackup.ui;

import android.support.v4.app.Fragment;

class BackupRestorePageListener extends android.support.v4.view.ViewPager.SimpleOnPageChangeListener {
    final BackupRestoreActivity activity;
    
    BackupRestorePageListener(final BackupRestoreActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onPageSelected(int position) {
        // Only page 0 is acted on; other pages do nothing, and an absent fragment is skipped.
        if (position == 0) {
            // fragment of the first page, found by the pager adapter's tag
            Fragment running = activity.getSupportFragmentManager().
                    findFragmentByTag("android:switcher:" + activity.viewPager.getId() + ":" + position);
            if (running != null) {
                ((RunningCallback)running).onToggle(true);
            }
        }
    }
}
