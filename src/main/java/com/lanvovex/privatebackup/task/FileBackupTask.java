package com.lanvovex.privatebackup.task;

import android.content.Context;
import android.net.Uri;

import com.lanvovex.privatebackup.b.DataType;
import com.lanvovex.privatebackup.model.TaskEntry;
import com.lanvovex.privatebackup.util.AppPreferences;
import com.pelsavio.neutron.NeutronBinder;

/**
 * The backup task for files.
 * 
 */
public class FileBackupTask extends BackupTask {

	public FileBackupTask(Context context, String deviceType, DataType action, String source, NeutronBinder connection) {
		super(context, deviceType, action, source, connection);
	}

	@Override
	protected void onTaskSucceeded(TaskEntry result) {
		// Each finished file sets successCount to fileCount minus one instead of counting up;
		// handleResult then adds the one.
		actionState.successCount = actionState.fileCount - 1;
	}

	@Override
	protected String buildBaseUrl() {
		// Same value as remoteDirUrl, so legacy cleanup lists the folder uploads go to.
		return AppPreferences.getString(context, "mobile_filesview")
				+ Uri.encode(sourceName) + "/" + actionType.name();
	}

}
