/*
 * Fetches the signed-in account's settings off the main thread and applies them on the main thread
 * when the reply arrives. doInBackground builds a session request from the stored account,
 * password and saved session_url, and onPostExecute passes the JSON reply to handleSessionInfo.
 * The reply is acted on only while the activity's loadTask is still set, and loadTask is cleared
 * afterwards, so the activity uses that field to mark a load in progress.
 */
package com.lanvovex.privatebackup.ui;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import com.lanvovex.privatebackup.util.AppPreferences;
import com.lanvovex.privatebackup.util.ProductConfig;
import com.pelsavio.neutron.NeutronSession;
import com.pelsavio.neutron.api.UserSessionRequest;
import com.pelsavio.neutron.model.UrlParts;
import com.pelsavio.neutron.response.AccountResponse;

import java.util.List;

import org.json.JSONObject;

class BackupInfoTask extends AsyncTask{

	final BackupRestoreActivity activity;
	
	BackupInfoTask(BackupRestoreActivity activity){
		this.activity = activity;
	}
	
    /**
     * Runs on the worker thread; getResult() is read straight after execute(), with no callback in
     * between.
     */
    protected JSONObject fetchSessionInfo(Void... params) {
		UrlParts parts = new UrlParts(ProductConfig.serverAddress, 
				AppPreferences.getAccount(activity.getApplication()), 
				AppPreferences.getPassword(activity.getApplication()), 
				ProductConfig.realm, 
				ProductConfig.key1Value);
		// Limits the reply to the two values that handleSessionInfo stores.
		parts.setColumns("maxMobiles,mobileNotificationRule");
		UserSessionRequest request = new UserSessionRequest(0, parts, AppPreferences.getString(activity.getApplication(), "session_url"));
		request.execute();
		return request.getResult();
    }
    
    protected void handleSessionInfo(JSONObject json) {
    	if (activity.loadTask != null) {
	    	AccountResponse accountResponse = AccountResponse.fromJson(json);
	    	// On code 0 the new token becomes the shared session token before the tab is
	    	// refreshed, then the notification rule and device limit are saved.
	    	if (accountResponse.returnCode == 0) {
	    		NeutronSession.getInstance().authToken = accountResponse.token;
	    		activity.refreshTab(-1);
	    		AppPreferences.putString(activity, "scheduled_remind_intervals", json.optString("mobileNotificationRule"));
	    		AppPreferences.putInt(activity, "max_client", json.optInt("maxMobiles"));
	    	} else if (accountResponse.returnCode == 20008)
	    		activity.returnToLogin();
	    	else {
	        	// On other errors, fragments that are non-null, are not detached and whose tag
	        	// starts with this pager's prefix are dismissed. Each of these must implement
	        	// RunningCallback, or the cast fails.
	        	List<Fragment> list = activity.getSupportFragmentManager().getFragments();
	        	for (Fragment f : list) {
	            	if (f == null || f.isDetached())
	            		continue;
	        		String prefix = "android:switcher:" + activity.viewPager.getId() + ":";
	        		if (!f.getTag().startsWith(prefix))
	            		continue;
	        		((RunningCallback) f).onDismiss();
	        	}
	    	}
	    	// Cleared on every branch, so a second reply for the same load is ignored.
	    	activity.loadTask = null;
    	}
    }

	@Override
	protected Object doInBackground(Object[] params) {
		return fetchSessionInfo();
	}
	
	@Override
	protected void onPostExecute(Object result) {
		handleSessionInfo((JSONObject) result);
	}
    

}
