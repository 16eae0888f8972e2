/*
 * Chooses which cache files deleteTempFiles removes: a name matches when it is in the given list
 * or contains "journal".
 */
package com.lanvovex.privatebackup.service;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

class CleanupFilter implements FilenameFilter {
    final BackupManager owner;
    final ArrayList names;

    CleanupFilter(BackupManager backupManager, ArrayList names) {
        this.owner = backupManager;
        this.names = names;
    }

    @Override
    public boolean accept(File dir, String name) {
        if (this.names.contains(name)) {
            return true;
        }

        return name.contains("journal");
    }
}
