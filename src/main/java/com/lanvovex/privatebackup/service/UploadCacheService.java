/*
 * Uploads database cache files left over from media backups. For each media type whose cache path
 * is recorded in preferences, onHandleIntent first checks through FileInfoRequest that the type's
 * remote folder exists, and then uploadDbCache sends the file to its recorded destination. Both
 * preference keys for a type are cleared once the upload returns an accepted code, or when the
 * folder check returns 20020, so that type is not tried again. Other failures keep the keys for a
 * later start, and BackupRestoreService starts this service from onDestroy.
 */
package com.lanvovex.privatebackup.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;

import com.lanvovex.privatebackup.b.DataType;
import com.lanvovex.privatebackup.util.AppPreferences;
import com.pelsavio.neutron.NeutronSession;
import com.pelsavio.neutron.api.FileInfoRequest;
import com.pelsavio.neutron.api.UploadFileRequest;
import com.pelsavio.neutron.model.Credentials;
import com.pelsavio.neutron.model.TransferTask;
import com.pelsavio.neutron.response.FileInfoResponse;
import com.pelsavio.neutron.response.ObjectResponse;

public class UploadCacheService extends IntentService {

	public UploadCacheService() {
		super(UploadCacheService.class.getSimpleName());
	}

	private void uploadDbCache(DataType mediatype, String dbcache) {
		// Without a recorded destination nothing is uploaded and both keys stay set.
		String uploadtarget = AppPreferences.getString(this, mediatype + "_backup_dbcache_dest");
		if (uploadtarget != null) {
			TransferTask task = new TransferTask(dbcache, uploadtarget, NeutronSession.getInstance().authToken);
			UploadFileRequest request = new UploadFileRequest(null, 0, task, null);
			request.execute();
			ObjectResponse response = ObjectResponse.fromJson(request.getResult());
			// Return codes 0 and 21 both count as done. Any other code leaves both keys in place
			// so a later start retries.
			if (response.returnCode == 0 || response.returnCode == 21) {
				AppPreferences.putString(this, mediatype + "_backup_dbcache_file", null);
				AppPreferences.putString(this, mediatype + "_backup_dbcache_dest", null);
			}
		}
	}

	private boolean isRemoteFileUnavailable(DataType mediatype) {
		boolean unavailable = false;
		// The remote path is the "mobile_filesview" prefix, then the URL-encoded device name, a
		// slash and the type name; a device named "My Phone" gives prefix + "My%20Phone/" + type.
		Credentials credentials = new Credentials(AppPreferences.getString(this, "mobile_filesview")
				+ Uri.encode(AppPreferences.getString(this, "device_name")) + "/" + mediatype.name(), "",
				NeutronSession.getInstance().authToken);
		FileInfoRequest request = new FileInfoRequest(0, credentials);
		request.execute();
		FileInfoResponse response = FileInfoResponse.fromJson(request.getResult());
		// Any nonzero code skips the upload for this pass, and only 20020 also drops the cached
		// entries.
		if (response.returnCode != 0) {
			unavailable = true;
			if (response.returnCode == 20020) {
				AppPreferences.putString(this, mediatype + "_backup_dbcache_file", null);
				AppPreferences.putString(this, mediatype + "_backup_dbcache_dest", null);
			}
		}
		return unavailable;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		for (DataType mediatype : DataType.mediaTypes()) {
			String dbcache = AppPreferences.getString(this, mediatype + "_backup_dbcache_file");
			if (dbcache != null && !isRemoteFileUnavailable(mediatype)) {
				uploadDbCache(mediatype, dbcache);
			}
		}
	}

}
