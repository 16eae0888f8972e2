/*
 * Lists a remote directory in the background and hands the parsed search response to the restore
 * fragment on the UI thread.
 */
package com.lanvovex.privatebackup.ui;

import android.os.AsyncTask;

import com.pelsavio.neutron.NeutronSession;
import com.pelsavio.neutron.model.BaseEntry;
import com.pelsavio.neutron.api.ListDirRequest;
import com.pelsavio.neutron.response.SearchResponse;

class ScanAsyncTask extends AsyncTask {
    final CloudRestoreFragment fragment;

    ScanAsyncTask(CloudRestoreFragment restoreFragment)
    {
        fragment = restoreFragment;
    }

    protected SearchResponse runScan(String args[]) {
        // Expects at least two string arguments; the first two build the entry together with the
        // session's auth token.
        BaseEntry entry = new BaseEntry(args[0], args[1], NeutronSession.getInstance().authToken);
        ListDirRequest request = new ListDirRequest(0, entry, false);
        request.execute();
        return SearchResponse.fromJson(request.getResult());
    }

    protected void deliverResult(SearchResponse response)
    {
        // The result is dropped when the fragment's fileListTask is null.
        if (fragment.fileListTask != null) {
            fragment.handleResponse(response);
        }
    }

    protected void onPostExecute(Object obj)
    {
        deliverResult((SearchResponse) obj);
    }

    protected Object doInBackground(Object args[])
    {
        // Copies the Object array into a String array; any non-string argument throws
        // ArrayStoreException.
        return runScan(java.util.Arrays.copyOf(args, args.length, String[].class));
    }
}
