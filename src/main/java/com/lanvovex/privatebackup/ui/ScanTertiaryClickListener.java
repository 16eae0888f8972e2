package com.lanvovex.privatebackup.ui;

import android.view.View;

/**
 * Forwards every click to the fragment, which moves back to the previous device.
 */
class ScanTertiaryClickListener implements View.OnClickListener {
    final CloudRestoreFragment scanFragment;

    ScanTertiaryClickListener(CloudRestoreFragment fragment)
    {
        scanFragment = fragment;
    }

    public final void onClick(View view)
    {
        scanFragment.showPreviousDevice();
    }
}
