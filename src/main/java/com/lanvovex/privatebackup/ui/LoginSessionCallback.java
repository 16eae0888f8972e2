/*
 * Handles the sign-in reply: onJson saves the device limit, notification rule and server paths
 * from the raw JSON before handing it to the superclass, and onTaskReceived acts on the parsed
 * response, going on to the device search on code 0 or posting what 1001 to the login handler
 * otherwise.
 */
package com.lanvovex.privatebackup.ui;

import com.lanvovex.privatebackup.util.AppPreferences;
import com.lanvovex.privatebackup.util.BackupAlarmScheduler;
import com.pelsavio.neutron.callback.TaskInfoCallback;
import com.pelsavio.neutron.response.AccountResponse;

import org.json.JSONException;
import org.json.JSONObject;

class LoginSessionCallback extends TaskInfoCallback{
	
	final LoginActivity activity;
	
	LoginSessionCallback(LoginActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onTaskReceived(AccountResponse response) {
		if (response.returnCode == 0) {
			AppPreferences.putBoolean(activity, "eula_show", true);
			AppPreferences.putLong(activity, "server_storage_bytes", response.spaceQuota);
			BackupAlarmScheduler.scheduleRemind(activity.getApplicationContext());
			activity.requestUserDevices();
		} else
			activity.handler.sendMessage(activity.handler.obtainMessage(1001, response));
	}

	@Override
	public void onJson(JSONObject json) {
		try {
			if (json.getInt("ReturnCode") == 0) {
				AppPreferences.putInt(activity, "max_client", json.optInt("maxMobiles"));
				AppPreferences.putString(activity, "scheduled_remind_intervals", json.optString("mobileNotificationRule"));
				// The session URL comes from the files root with every filesroot replaced by
				// usersession, e.g. .../filesroot/x becomes .../usersession/x; BackupInfoTask
				// reads it back as session_url.
				final String fileSession = json.getString("filesroot").replace("filesroot", "usersession");
				AppPreferences.putString(activity, "session_url", fileSession);
				JSONObject filesView = json.optJSONObject("mobilesview");
				// Without a mobilesview object the ReturnCode is rewritten to 911 before
				// super.onJson runs, so it is no longer 0.
				if (filesView != null) {
					AppPreferences.putString(activity, "mobile_filesview", filesView.optString("mobilesbase"));
					activity.profilesBase = filesView.optString("profilesbase");
					AppPreferences.putString(activity, "profile_filesview", activity.profilesBase);
				} else
					json.put("ReturnCode", 911);
			}
		} catch (JSONException e) {
			// A missing ReturnCode or filesroot ends up here, and the JSON still goes to
			// super.onJson below.
			e.printStackTrace();
		}
		super.onJson(json);
	}
	
}
