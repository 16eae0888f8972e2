/*
 * Moves the restore fragment to its previous device on every click; which view was clicked does
 * not matter.
 */
package com.lanvovex.privatebackup.ui;

import android.view.View;

class ScanPreviousDeviceClickListener implements View.OnClickListener {
    final CloudRestoreFragment scanFragment;

    ScanPreviousDeviceClickListener(CloudRestoreFragment fragment)
    {
        scanFragment = fragment;
    }

    public final void onClick(View view)
    {
        scanFragment.showPreviousDevice();
    }
}
