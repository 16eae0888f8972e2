package com.lanvovex.privatebackup.task;

import java.io.File;
import java.io.FilenameFilter;

/*
 * Selects the older cache files of the same data type.
 */
class CacheFileFilter implements FilenameFilter {

	final BackupTask outer;
	
	final File curFile;

	CacheFileFilter(BackupTask actor, File file) {
		outer = actor;
		curFile = file;
	}

	@Override
	public boolean accept(File dir, String filename) {
		// Substring match on the action type name; only the current cache file is excluded.
		return filename.contains(outer.actionType.name()) && !filename.equals(curFile.getName());
	}

}
