/*
 * Click listener that asks the restore fragment to show the next device, ignoring the clicked
 * view.
 */
package com.lanvovex.privatebackup.ui;

import android.view.View;

class ScanNextDeviceClickListener implements View.OnClickListener {
    final CloudRestoreFragment scanFragment;

    ScanNextDeviceClickListener(CloudRestoreFragment fragment)
    {
        scanFragment = fragment;
    }

    public final void onClick(View view)
    {
        scanFragment.showNextDevice();
    }
}
