/*
 * Deletes one category from the remote store on a background thread, then updates the shared
 * ReadyToDeleteActivity on the UI thread and starts the next queued item. Media categories resolve
 * the device folder path once and cache it in activity.pendingPath. They delete the category entry
 * under that folder and then the path from buildCategoryPath. Other categories delete the path
 * passed as params[0]. The final return code decides whether the queue advances, the session is
 * refreshed, the activity locks, or an error is shown.
 */
package com.lanvovex.privatebackup.ui;

import android.net.Uri;
import android.os.AsyncTask;

import com.lanvovex.privatebackup.util.AppPreferences;
import com.lanvovex.privatebackup.util.DbFileNames;
import com.pelsavio.neutron.NeutronSession;
import com.pelsavio.neutron.FileAction;
import com.pelsavio.neutron.api.FileOperationTask;
import com.pelsavio.neutron.api.ListDirRequest;
import com.pelsavio.neutron.model.BaseEntry;
import com.pelsavio.neutron.model.ItemRequest;
import com.pelsavio.neutron.response.FileNode;
import com.pelsavio.neutron.response.ObjectResponse;
import com.pelsavio.neutron.response.SearchResponse;

import java.util.HashMap;
import java.util.Iterator;

class DeleteItemTask extends AsyncTask
{
    public DeleteItemTask(ReadyToDeleteActivity activity, DeleteItem item)
    {
        super();
        this.activity = activity;
        this.item = item;
    }
    final ReadyToDeleteActivity activity;
    private final DeleteItem item;

    @Override
    protected Object doInBackground(Object[] params)
    {
        // The Object[] from execute is cast to String[]; only params[0] is read, and only for
        // non-media categories.
        return deleteFiles((String[])params);
    }

    protected ObjectResponse deleteFiles(String... params)
    {
        String encodedPath;

        if (item.category.isMedia())
        {
            // pendingPath is resolved once and reused by every later media deletion in the same
            // activity.
            if (activity.pendingPath == null)
            {
                if (activity.isCurrentDevice)
                {
                    // For this device the path is the files-view URL from preferences followed by
                    // the encoded name built from the stored UUID and deviceName.
                    activity.pendingPath = AppPreferences.getString(activity.getApplicationContext(), "profile_filesview") +
                        Uri.encode(DbFileNames.buildAndroidName(AppPreferences.getString(activity.getApplicationContext(), "key_uuid"), activity.deviceName));
                }
                else
                {
                    String url = AppPreferences.getString(activity.getApplicationContext(), "profile_filesview");

                    // For another device, the files-view root is listed and searched for that
                    // device's folder.
                    ListDirRequest req = new ListDirRequest(0, new BaseEntry(url, "", NeutronSession.getInstance().authToken), false);
                    req.execute();
                    SearchResponse fetchResponse = SearchResponse.fromJson(req.getResult());
                    // A failed listing returns only its return code, so onDeleteFinished handles
                    // it the same way as a failed delete.
                    if (fetchResponse.returnCode != 0)
                    {
                        ObjectResponse errResponse = new ObjectResponse();
                        errResponse.returnCode = fetchResponse.returnCode;
                        return errResponse;
                    }

                    for (FileNode node: fetchResponse.nodes)
                    {
                        if(node.container)
                        {
                            // Only containers are considered, matched by their parsed display
                            // name; the loop stops at the first match.
                            if (DbFileNames.parseDisplayName(node.name).equals(activity.deviceName))
                            {
                                activity.pendingPath = node.uri;
                                break;
                            }
                        }
                    }
                }
            }

            // The category's enum name becomes the last path segment under the device folder.
            encodedPath =  activity.pendingPath + "/" + item.category.name();
        }
        else
        {
            encodedPath = params[0];
        }

        // The request runs synchronously on this background thread, and its result string is
        // parsed into an ObjectResponse.
        ItemRequest request = new ItemRequest(FileAction.FORCE_DELETE, encodedPath, "", NeutronSession.getInstance().authToken);
        FileOperationTask operation = new FileOperationTask(0, request);
        operation.execute();
        ObjectResponse response = ObjectResponse.fromJson(operation.getResult());

        // The second delete runs only for media categories whose first delete returned 0 or 20020;
        // any other code is returned at once.
        if (item.category.isMedia() &&
            (response.returnCode == 0 || response.returnCode == 20020))
        {
            encodedPath = activity.buildCategoryPath(item.category);

            request = new ItemRequest(FileAction.FORCE_DELETE, encodedPath, "", NeutronSession.getInstance().authToken);
            operation = new FileOperationTask(0, request);
            operation.execute();
            response = ObjectResponse.fromJson(operation.getResult());
        }

        // For media categories the second response replaces the first, so the caller sees only the
        // last delete's outcome.
        return response;
    }

    @Override
    protected void onPostExecute(Object result)
    {
        onDeleteFinished((ObjectResponse)result);
    }

    protected void onDeleteFinished(ObjectResponse response)
    {
        // A null deleteTask means the activity no longer tracks this task, so the result is
        // dropped; it is cleared before any handling.
        if (activity.deleteTask != null)
        {
            activity.deleteTask = null;
            
            if (response.returnCode == 0)
            {
                item.done = true;
                
                for (Iterator<HashMap<String, Object>> iterator = activity.itemData.iterator(); iterator.hasNext();)
                {
                    HashMap<String, Object> itemMap = iterator.next();
                    
                    // Enum identity comparison; only the first matching row is removed, and then
                    // the loop stops.
                    if (itemMap.get("ItemType") == item.category)
                    {
                        // Example: an itemSize of 5000 and an item.size of 1200 leave 3800, which
                        // is then shown formatted in sizeText.
                        activity.itemSize = activity.itemSize - item.size;
                        activity.sizeText.setText(ScheduleHelper.formatBytes(activity.getApplication(), activity.itemSize));
                        activity.selectedTypes.remove(item.category);
                        iterator.remove();
                        activity.adapter.notifyDataSetChanged();
                        break;
                    }
                }
                
                // Removes the queue head, which requires this item to be the entry that
                // startDelete was given from index 0.
                activity.deleteQueue.remove(0);

                activity.onCategoryDeleted(item.category);
                
                // An empty queue ends the run: the button is disabled and the progress indicator
                // is hidden.
                if (activity.deleteQueue.size() == 0)
                {
                    activity.deleteButton.setEnabled(false);
                    activity.hideProgress();
                    
                    // When no rows remain the activity closes, after the last backup time is reset
                    // to 0 if the device is the current one.
                    if (activity.itemData.size() == 0)
                    {
                        if (activity.isCurrentDevice)
                        {
                            AppPreferences.putLong(activity.getApplicationContext(), "last_backup_time", 0L);
                        }
                        
                        activity.finish();
                    }
                }
                else
                {
                    // Otherwise the next head starts, so items are deleted one at a time in queue
                    // order.
                    activity.startDelete(activity.deleteQueue.get(0));
                }
            }
            else if (response.returnCode == 20023)
            {
                // The code 20023 refreshes the session with index 1, while the folder query passes
                // 0.
                activity.refreshSession(1);
            }
            else if (response.returnCode == 20008)
            {
                // The code 20008 locks and closes, as in the folder query and session tasks.
                activity.lockAndFinish();
            }
            else
            {
                // Any other code shows the error for index 1 and leaves both the queue and the
                // item unchanged.
                activity.showOperationError(1);
            }
        }
    }
}
