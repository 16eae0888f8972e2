/*
 * Lists one remote folder in the background and applies the result to ReadyToDeleteActivity on the
 * UI thread. When the root's name matches the device name, the device folder is loaded and
 * deletion is enabled; otherwise a subfolder is loaded at activity.currentIndex. Either way the
 * item list is rebuilt. Error codes lead to a session refresh, a lock, a finish or an error
 * display.
 */
package com.lanvovex.privatebackup.ui;

import android.os.AsyncTask;
import android.text.Html;

import com.pelsavio.neutron.NeutronSession;
import com.pelsavio.neutron.api.ListDirRequest;
import com.pelsavio.neutron.model.BaseEntry;
import com.pelsavio.neutron.response.SearchResponse;

class QueryFolderTask extends AsyncTask
{
    QueryFolderTask(ReadyToDeleteActivity activity)
    {
        super();
        this.activity = activity;
    }
    final ReadyToDeleteActivity activity;

    @Override
    protected Object doInBackground(Object[] params)
    {
        return queryFolder((String[])params);
    }

    protected SearchResponse queryFolder(String... params)
    {
        // The first two parameters become the entry's first two arguments, so the caller must pass
        // at least two strings.
        BaseEntry fetchEntry = new BaseEntry(params[0], params[1], NeutronSession.getInstance().authToken);
        ListDirRequest req = new ListDirRequest(0, fetchEntry, false);
        req.execute();
        SearchResponse response = SearchResponse.fromJson(req.getResult());

        return response;
    }

    @Override
    protected void onPostExecute(Object result)
    {
        onQueryFinished((SearchResponse)result);
    }

    protected void onQueryFinished(SearchResponse response)
    {
        // A null fileListTask means the result is dropped; otherwise the field is cleared before
        // handling.
        if (activity.fileListTask != null)
        {
            activity.fileListTask = null;
            
            if (response.returnCode == 0)
            {
                // The root name is HTML-decoded before it is compared with deviceName.
                String name = Html.fromHtml(response.root.name).toString();

                if (name.equals(activity.deviceName))
                {
                    activity.loadDeviceFolder(response);
                    
                    // If nothing is selected after loading, the activity closes at once and
                    // buildItemList is skipped.
                    if (activity.selectedTypes.size() == 0)
                    {
                        activity.hideProgress();
                        activity.finish();
                        return;
                    }
                    
                    activity.countNextItem();
                    activity.hideProgress();
                    activity.adapter.notifyDataSetChanged();
                    activity.deleteButton.setEnabled(true);
                    // currentIndex is reset to -1 once the device folder has been handled.
                    activity.currentIndex = -1;
                }
                else
                {
                    activity.loadSubFolder(response, activity.currentIndex);
                    activity.adapter.notifyDataSetChanged();
                }
                activity.buildItemList();
            }
            else if (response.returnCode == 20023)
            {
                // Refreshes the session with index 0, while the delete task passes 1.
                activity.refreshSession(0);
            }
            else if (response.returnCode == 20008)
            {
                activity.lockAndFinish();
            }
            else if (response.returnCode == 20020)
            {
                // The code 20020 closes the activity without an error dialog.
                activity.finish();
            }
            else
            {
                activity.showOperationError(0);
            }
        }
    }
}
