/*
 * Selects the task's category cache files, skipping journal files and any file whose second parsed
 * number is 0, such as an empty new listing.
 */
package com.lanvovex.privatebackup.sync;

import com.lanvovex.privatebackup.util.DbFileNames;

import java.io.File;
import java.io.FilenameFilter;

class MediaCacheFileFilter implements FilenameFilter {

	final MediaSyncTask task;

	MediaCacheFileFilter(MediaSyncTask task) {
		this.task = task;
	}

	@Override
	public boolean accept(File dir, String filename) {
		return filename.contains(task.actionType.name()) && !filename.contains("journal")
                && DbFileNames.parseSecondInt(filename) != 0;
	}

}
