/*
 * Fetches the server's modified time for a backup path in the background: doInBackground sends a
 * FileInfoRequest with the session auth token, and onPostExecute maps the response's return code
 * onto BackupFragment's display, error page or UiListener callbacks, then clears the fragment's
 * modifiedTask field.
 */
package com.lanvovex.privatebackup.ui;

import android.os.AsyncTask;

import com.lanvovex.privatebackup.util.AppPreferences;
import com.lanvovex.privatebackup.util.MbrLogger;
import com.pelsavio.neutron.NeutronSession;
import com.pelsavio.neutron.api.FileInfoRequest;
import com.pelsavio.neutron.model.Credentials;
import com.pelsavio.neutron.response.FileInfoResponse;

class ModifiedTimeTask extends AsyncTask<String, Void, FileInfoResponse> {

    final BackupFragment fragment;
    
    ModifiedTimeTask(BackupFragment fragment) {
        this.fragment = fragment;
    }

    protected FileInfoResponse requestModifiedTime(String ... params) {
        String path = params[0];
        Credentials cre = new Credentials(
                path, "modified", NeutronSession.getInstance().authToken);
        FileInfoRequest request = new FileInfoRequest(0, cre);
        request.execute();
        return FileInfoResponse.fromJson(request.getResult());
    }

    protected void handleResult(FileInfoResponse response) {
        // A null field means the fragment has dropped this task, so the result is discarded.
        if (fragment.modifiedTask == null) {
            return;
        }
        switch (response.returnCode) {
            case 0:
                // The server value is in seconds, e.g. 1400000000 becomes 1400000000000 ms.
                fragment.showLastBackupTime(response.modified * 1000L);
                fragment.setUiState(BackupFragment.UI_STATE_DISPLAY);
                break;
            // These two codes hand control to the host activity and leave the UI state as it was.
            case 20008:
                fragment.uiListener.onAccountError();
                break;
            case 20020:
                // Stored as 0 rather than -1, so the next refreshBackupInfo shows it without
                // another request.
                AppPreferences.putLong(fragment.getActivity(),
                        "last_backup_time",
                        0L);
                fragment.showLastBackupTime(0);
                fragment.setUiState(BackupFragment.UI_STATE_DISPLAY);
                break;
            case 20023:
                fragment.uiListener.onServiceUnavailable();
                break;
            default:
                MbrLogger.error(fragment.getTag(), "!!" + response.returnCode);
                fragment.setUiState(BackupFragment.UI_STATE_ERRORPAGE);
                break;
        }
        fragment.modifiedTask = null;
    }

    @Override
    protected FileInfoResponse doInBackground(String... params) {
        return requestModifiedTime(params);
    }

    @Override
    protected void onPostExecute(final FileInfoResponse result) {
        handleResult(result);
    }

}
