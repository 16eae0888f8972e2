package com.lanvovex.privatebackup.ui;

import android.view.View;

/**
 * Forwards every click to the fragment, which moves on to the next device.
 */
class ScanSecondaryClickListener implements View.OnClickListener {
    final CloudRestoreFragment scanFragment;

    ScanSecondaryClickListener(CloudRestoreFragment fragment)
    {
        scanFragment = fragment;
    }

    public final void onClick(View view)
    {
        scanFragment.showNextDevice();
    }
}
