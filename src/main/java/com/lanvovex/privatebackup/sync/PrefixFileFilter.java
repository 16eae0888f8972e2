/*
 * Accepts file names starting with the given prefix, so findFreeName lists only local files that
 * could clash with a numbered copy.
 */
package com.lanvovex.privatebackup.sync;

import java.io.File;
import java.io.FilenameFilter;

class PrefixFileFilter implements FilenameFilter {

	final MediaSyncTask task;
	final String prefix;
	
	PrefixFileFilter(MediaSyncTask task, String prefix) {
		this.task = task;
		this.prefix = prefix;
	}
	
	@Override
	public boolean accept(File dir, String filename) {
		return filename.startsWith(prefix);
	}

}
