package com.lanvovex.privatebackup.sync;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Filter class for filenames with data type in them
 */
class CacheFileFilter implements FilenameFilter {

    /**
     * The prepare action task
     */
    final FileCacheTask task;

    /**
     * Instantiate a new cache file filter from a prepare task
     * @param task The prepare task
     */
    CacheFileFilter(FileCacheTask task) {
        this.task = task;
    }

    /**
     * Returns true if a file should be accepted
     * @param file The directory of the file
     * @param s The file name
     * @return True if should be accepted, false otherwise
     */
    @Override
    public boolean accept(File file, String s) {
        // Any file whose name contains the data type's enum name anywhere is accepted, and is
        // therefore deleted by shouldUseServerCache.
        return s.contains(task.actionType.name());
    }
}
