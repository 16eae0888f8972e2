/*
 * Fetches the device listing off the main thread and hands it to CloudFragment. doInBackground
 * sends a ListDirRequest for the URL in params[0] and the field list in params[1], using the
 * session token. onPostExecute routes the parsed response by its return code.
 */
package com.lanvovex.privatebackup.ui;

import android.os.AsyncTask;

import com.pelsavio.neutron.NeutronSession;
import com.pelsavio.neutron.api.ListDirRequest;
import com.pelsavio.neutron.model.BaseEntry;
import com.pelsavio.neutron.response.SearchResponse;

class DeviceListTask extends AsyncTask<String, Void, SearchResponse> {

    final CloudFragment cloud;

    DeviceListTask(CloudFragment cloud) {
        super();
        this.cloud = cloud;
    }

    @Override
    protected SearchResponse doInBackground(String... params) {
        final BaseEntry searchEntry = new BaseEntry(params[0], params[1],
                NeutronSession.getInstance().authToken);

        final ListDirRequest request = new ListDirRequest(0, searchEntry, false);
        request.execute();

        return SearchResponse.fromJson(request.getResult());
    }

    @Override
    protected void onPostExecute(SearchResponse result) {
        // A null field means onDestroy() cancelled this task, so the result is dropped.
        if (cloud.filesTask == null) return;

        // 0 shows the devices. 20023 and 20008 go to the host activity's service and account
        // handlers, and any other code shows the error page.
        if (result.returnCode == 0) {
            cloud.showDevices(result);
        } else if (result.returnCode == 20023) {
            cloud.uiListener.onServiceUnavailable();
        } else if (result.returnCode == 20008) {
            cloud.uiListener.onAccountError();
        } else {
            cloud.showState(BackupFragment.UI_STATE_ERRORPAGE);
        }

        cloud.filesTask = null;
    }

}
