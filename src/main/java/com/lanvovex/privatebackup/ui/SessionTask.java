/*
 * Requests a new session token in the background with the stored account, password and session
 * URL. On the UI thread it stores the token and calls retryOperation with the tab index given at
 * construction; otherwise it locks or reports an error.
 */
package com.lanvovex.privatebackup.ui;

import android.os.AsyncTask;

import com.lanvovex.privatebackup.util.AppPreferences;
import com.lanvovex.privatebackup.util.ProductConfig;
import com.pelsavio.neutron.NeutronSession;
import com.pelsavio.neutron.api.UserSessionRequest;
import com.pelsavio.neutron.model.UrlParts;
import com.pelsavio.neutron.response.AccountResponse;

class SessionTask extends AsyncTask
{
    public SessionTask(ReadyToDeleteActivity activity, int tabIndex)
    {
        super();
        this.activity = activity;
        this.tabIndex = tabIndex;
    }
    final ReadyToDeleteActivity activity;
    private final int tabIndex;

    @Override
    protected Object doInBackground(Object[] params)
    {
        // The parameters are unused; fetchSession reads everything from preferences and
        // ProductConfig.
        return fetchSession((Void[])params);
    }

    protected AccountResponse fetchSession(Void... params)
    {
        // The account and password come from preferences, and the server, realm and key value come
        // from ProductConfig.
        UrlParts urls = new UrlParts(ProductConfig.serverAddress, AppPreferences.getAccount(activity.getApplication()), AppPreferences.getPassword(activity.getApplication()),
            ProductConfig.realm, ProductConfig.key1Value);
        UserSessionRequest req = new UserSessionRequest(0, urls, AppPreferences.getString(activity.getApplication(), "session_url"));
        req.execute();
        AccountResponse response = AccountResponse.fromJson(req.getResult());

        return response;
    }

    @Override
    protected void onPostExecute(Object result)
    {
        onSessionFinished((AccountResponse)result);
    }

    protected void onSessionFinished(AccountResponse response)
    {
        // Guarded by activity.sessionTask, which is cleared only after the outcome has been handled.
        if (activity.sessionTask != null)
        {
            if (response.returnCode == 0)
            {
                // Later requests pass authToken as their third argument, so it must be updated
                // before retryOperation runs.
                NeutronSession.getInstance().authToken = response.token;
                
                // The constructor's tabIndex is passed through unchanged, here and to
                // showOperationError.
                activity.retryOperation(tabIndex);
            }
            else if (response.returnCode == 20008)
            {
                // The code 20008 locks and closes, as in the folder and delete tasks.
                activity.lockAndFinish();
            }
            else
            {
                activity.showOperationError(tabIndex);
            }
            // This runs after whichever branch was taken, so success and failure both leave the
            // field null.
            activity.sessionTask = null;
        }
    }
}
