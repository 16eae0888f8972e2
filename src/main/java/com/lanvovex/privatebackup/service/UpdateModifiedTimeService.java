/*
 * Pushes a file's modification time to the cloud service. The intent's "uri" and "modifiedTime"
 * extras become a MODIFY_TIME ItemRequest that carries the current session token and runs through
 * FileOperationTask. An intent missing either extra, or with a time of 0, is ignored.
 */
package com.lanvovex.privatebackup.service;

import android.app.IntentService;
import android.content.Intent;

import com.pelsavio.neutron.FileAction;
import com.pelsavio.neutron.NeutronSession;
import com.pelsavio.neutron.api.FileOperationTask;
import com.pelsavio.neutron.model.ItemRequest;

import java.util.Date;

public class UpdateModifiedTimeService extends IntentService {

	public UpdateModifiedTimeService() {
		super(UpdateModifiedTimeService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filepath = intent.getStringExtra("uri");
		long modifiedtime = intent.getLongExtra("modifiedTime", 0);
		if (filepath != null && modifiedtime != 0) {
			// The time is sent as the text of Date.toString, in the device's default time zone.
			ItemRequest request = new ItemRequest(FileAction.MODIFY_TIME, filepath, new Date(modifiedtime).toString(),
					NeutronSession.getInstance().authToken);
			new FileOperationTask(0, request).execute();
		}
	}

}
