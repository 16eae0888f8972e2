/*
 * Accepts any file whose name contains the task's data type name, which selects one category's
 * cache files for deletion.
 */
package com.lanvovex.privatebackup.sync;

import java.io.File;
import java.io.FilenameFilter;

class CategoryFileFilter implements FilenameFilter {

	final MediaSyncTask task;

	CategoryFileFilter(MediaSyncTask task) {
		this.task = task;
	}

	@Override
	public boolean accept(File dir, String filename) {
		return filename.contains(task.actionType.name());
	}

}
