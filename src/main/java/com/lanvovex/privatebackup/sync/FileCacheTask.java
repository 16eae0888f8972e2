package com.lanvovex.privatebackup.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lanvovex.privatebackup.b.DataType;
import com.lanvovex.privatebackup.b.TransferDirection;
import com.lanvovex.privatebackup.model.PrepareAction;
import com.lanvovex.privatebackup.util.AppPreferences;
import com.lanvovex.privatebackup.util.DbFileNames;
import com.lanvovex.privatebackup.util.MbrLogger;

import java.io.File;
import java.io.IOException;

/**
 * Abstract action that uses remote db file as local file cache
 */
public abstract class FileCacheTask extends PrepareAction {

    /**
     * Instantiate a new file cache task
     * @param context The app context
     * @param actionType The data type for the task
     * @param sourceName The source name
     * @param silent If true, the task will be silent
     */
    public FileCacheTask(Context context, DataType actionType,
                         String sourceName, boolean silent) {
        super(context, actionType, sourceName, silent);
    }

    @Override
    protected String getBasePath() {
        // The source name is URI-encoded so characters such as "/" or spaces stay inside one path
        // segment.
        return AppPreferences.getString(context,
                "mobile_filesview") + Uri.encode(sourceName);
    }

    /**
     * Check if server cache exists and reusable (size is valid). Otherwise
     * the cache file will be deleted or downloaded from server
     * @return True if the cache must be downloaded from the server, false otherwise
     */
    @Override
    protected boolean shouldUseServerCache() {

        // With no server file, old local caches of this data type are removed. A new name is built
        // with version 1 and second and third numbers 0, which ContactSyncTask reads as an
        // empty database.
        if (this.serverFileId == null) {
            File localPath = new File(localCacheDir);
            // delete local temp file for same actionType
            File[] cacheFiles = localPath.listFiles(
                    new CacheFileFilter(this));
            for(File cacheFile: cacheFiles) {
                cacheFile.delete();
            }
            // create new cache
            serverFileName =
                    DbFileNames.buildDbFileName(actionType, 1, 0, 0);
            MbrLogger.debug(logTag, "create local cache " + serverFileName);
        } else {
            File localFile = new File(localCacheDir + "/" +
                    serverFileName);
            // Only an exact size match counts as reusable. Any difference means the cache is
            // downloaded again.
            long sizeDiff = localFile.length() - serverFileSize;
            if(sizeDiff != 0) {
                MbrLogger.debug(logTag, "download cache " + this.serverFileName);
                return true;
            } else {
                if (silent) {
                    try {
                        // Only silent tasks copy the reused file. A failed copy is printed and the
                        // cache is still reused.
                        copyFileToCache(localFile);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return false;
    }

    /**
     * Queues all items in a database cursor to the transfer queue
     * @param dataCursor The data cursor
     * @return The data cursor count
     */
    protected int queueCursorChanges(Cursor dataCursor) {

        // Column 0 of each row becomes the data_id of one Insert task. The cursor is closed here,
        // and a null cursor yields 0.
        int count = 0;

        if (dataCursor != null) {
            while (dataCursor.moveToNext()) {
                ContentValues newTask = new ContentValues();
                newTask.put("category", actionType.name());
                newTask.put("operation",
                        TransferDirection.Insert.name());
                newTask.put("data_id", dataCursor.getLong(0));
                dbHelper.queueInsert(newTask);
                count++;
            }
            dataCursor.close();
        }
        return count;
    }

    /**
     * Renames the local cache file with the given database version and an
     * increased revision, then queues an upload for it
     * @param dbVersion The database version
     */
    protected void renameAndQueueUpload(int dbVersion) {
        File currentFile = new File(localCacheDir + "/" + serverFileName);
        // The size is read before renaming, from the file under its current name.
        totalBytes = currentFile.length();
        // The second file-name number goes up by one and the third becomes itemCount; e.g. a second
        // number of 4 becomes 5.
        serverFileName = DbFileNames.buildDbFileName(actionType, dbVersion,
                DbFileNames.parseSecondInt(serverFileName) + 1, itemCount);
        File renamedFile = new File(localCacheDir + "/" + serverFileName);
        if (currentFile.renameTo(renamedFile)) {
            ContentValues newTask = new ContentValues();
            newTask.put("category", actionType.name());
            newTask.put("operation",
                    TransferDirection.Upload.name());
            newTask.put("local_file_id",
                    renamedFile.getAbsolutePath());
            newTask.put("server_file_id", "/" + serverFileName);
            newTask.put("size", totalBytes);
            dbHelper.queueInsert(newTask);
        } else {
            MbrLogger.error(logTag, "insertTask: " + actionType +
                    " rename fail");
        }
    }
}
