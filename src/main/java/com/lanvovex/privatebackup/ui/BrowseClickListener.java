/*
 * Opens a web page for the current session in whatever app handles ACTION_VIEW. On click it
 * derives the page URL from the stored session_url and adds the auth token as the _auth query
 * parameter. The token is read at click time, so it is always the session's current one.
 */
package com.lanvovex.privatebackup.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.lanvovex.privatebackup.util.AppPreferences;
import com.pelsavio.neutron.NeutronSession;

class BrowseClickListener implements View.OnClickListener {
    final CloudFragment cloud;

    BrowseClickListener(CloudFragment cloud) {
        this.cloud = cloud;
    }

    @Override
    public void onClick(View v) {
        // "api/v2/usersession" in the stored URL becomes "m", and "?_auth=" plus authToken is
        // appended.
        String url = AppPreferences.getString(cloud.getActivity(), "session_url")
                .replace("api/v2/usersession", "m");
        url += "?";
        url += "_auth=" + NeutronSession.getInstance().authToken;
        final Intent intent =
                new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        // Started from the fragment, so the viewer opens over the fragment's activity.
        cloud.startActivity(intent);
    }
}
