package com.lanvovex.privatebackup.ui;

import android.view.View;

/**
 * Forwards every click to the fragment's onResume; the view is ignored.
 */
class ScanTryAgainClickListener implements View.OnClickListener {
    final CloudRestoreFragment scanFragment;

    ScanTryAgainClickListener(CloudRestoreFragment fragment)
    {
        scanFragment = fragment;
    }

    public final void onClick(View view)
    {
        scanFragment.onResume();
    }
}
