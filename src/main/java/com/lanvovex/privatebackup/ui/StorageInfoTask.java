/*
 * Fetches the account's space usage and quota from the session URL in params[0], and on success
 * starts the device listing, so the two requests run in that order. onPostExecute copies both
 * values into CloudFragment and into preferences before calling loadFiles(). The cloud drawing
 * later divides by the stored quota.
 */
package com.lanvovex.privatebackup.ui;

import android.os.AsyncTask;

import com.lanvovex.privatebackup.util.AppPreferences;
import com.pelsavio.neutron.NeutronSession;
import com.pelsavio.neutron.api.UserSessionRequest;
import com.pelsavio.neutron.model.UrlParts;
import com.pelsavio.neutron.response.AccountResponse;

class StorageInfoTask extends AsyncTask<String, Void, AccountResponse> {
    final CloudFragment cloud;

    StorageInfoTask(CloudFragment cloud) {
        super();
        this.cloud = cloud;
    }

    @Override
    protected AccountResponse doInBackground(String... params) {
        final UrlParts urlParts = new UrlParts(NeutronSession.getInstance().authToken);
        urlParts.setColumns("spaceUsage,spaceQuota");

        final UserSessionRequest request = new UserSessionRequest(0, urlParts, params[0]);
        request.execute();

        return AccountResponse.fromJson(request.getResult());
    }

    @Override
    protected void onPostExecute(AccountResponse result) {
        // A null field means onDestroy() cancelled this task, so the result is dropped.
        if (cloud.storageTask == null) return;

        // Other return codes end the chain. 20023 and 20008 go to the host activity, and anything
        // else shows the error page (state 2006).
        if (result.returnCode == 0) {
            cloud.storageQuota = result.spaceQuota;
            cloud.storageUsed = result.spaceUsage;

            AppPreferences.putLong(cloud.getActivity(), "server_storage_bytes", cloud.storageQuota);
            AppPreferences.putLong(cloud.getActivity(), "server_storage_used", cloud.storageUsed);

            cloud.loadFiles();
        } else if (result.returnCode == 20023) {
            cloud.uiListener.onServiceUnavailable();
        } else if (result.returnCode == 20008) {
            cloud.uiListener.onAccountError();
        } else {
            cloud.showState(2006);
        }

        // Cleared so a later onDestroy() has nothing to cancel.
        cloud.storageTask = null;
    }
}
