package com.lanvovex.privatebackup.ui;

import android.view.View;

/**
 * Retries through onResume(), which reloads because loaded is still false.
 */
class TryAgainClickListener implements View.OnClickListener {
    final CloudFragment cloud;

    TryAgainClickListener(CloudFragment cloud) {
        this.cloud = cloud;
    }

    @Override
    public void onClick(View v) {
        cloud.onResume();
    }
}
