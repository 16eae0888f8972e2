package com.lanvovex.privatebackup.ui;

import android.view.View;

class RetryButtonListener implements View.OnClickListener {

    final BackupFragment fragment;
    
    RetryButtonListener(BackupFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // Retry reruns onResume(): it clears the error animation, shows loading and refreshes.
        fragment.onResume();
    }

}
