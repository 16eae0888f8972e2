package com.lanvovex.privatebackup.ui;

import android.view.View;

/**
 * Forwards every click to the fragment's onResume; the view is ignored.
 */
class ScanPrimaryClickListener implements View.OnClickListener {
    final CloudRestoreFragment scanFragment;

    ScanPrimaryClickListener(CloudRestoreFragment fragment)
    {
        scanFragment = fragment;
    }

    public final void onClick(View view)
    {
        scanFragment.onResume();
    }
}
