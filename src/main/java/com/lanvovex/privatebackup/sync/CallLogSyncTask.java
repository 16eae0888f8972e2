/*
 * Reconciles the device call log with a versioned call-log database file in the local cache,
 * matching entries by a signature over duration, number, type and date. In silent mode, each
 * device entry whose signature is not yet stored is queued for insert with its name and signature.
 * The file is then renamed and queued for upload if anything was added. Otherwise the stored ids
 * go into a hit cache, matched entries are marked, and the ids left unhit go to
 * queueCursorChanges.
 */
package com.lanvovex.privatebackup.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lanvovex.privatebackup.database.CacheDatabase;
import com.lanvovex.privatebackup.database.CallLogDatabase;
import com.lanvovex.privatebackup.b.DataType;
import com.lanvovex.privatebackup.provider.CallLogHelper;
import com.lanvovex.privatebackup.util.DbFileNames;
import com.lanvovex.privatebackup.util.HashUtil;
import com.lanvovex.privatebackup.util.MbrLogger;
import com.pelsavio.neutron.exception.BaseException;

public class CallLogSyncTask extends FileCacheTask {
    /**
     * Both branches sign with this same list. Changing it means no stored signature matches any
     * more.
     */
    private static final String[] CALL_LOG_COLUMNS = {"duration", "number", "type", "date"};
    private CallLogDatabase callLogStore;

    public CallLogSyncTask(Context context, DataType dataType, String sourceName, boolean silent) {
        super(context, dataType, sourceName, silent);
    }

    @Override
    protected int performTransfer() throws BaseException {
        // As in the calendar task, a version below 1 from the file name ends the transfer with 41
        // before the store opens.
        int version = DbFileNames.parseFirstInt(this.serverFileName);
        if (version < 1) {
            MbrLogger.error(this.logTag, "invalid db version " + this.serverFileName);
            return 41;
        }
        this.callLogStore = new CallLogDatabase(this.context, this.localCacheDir + "/" + this.serverFileName, version);
        // The third number in the file name is the stored entry count; the comparison branch uses
        // it as its match limit.
        this.itemCount = DbFileNames.parseThirdInt(this.serverFileName);
        this.fileCount = 0;
        Cursor clCursor = null;
        try {
            clCursor = CallLogHelper.queryCallLog(this.context);
            if (this.silent) {
                if (clCursor == null) {
                    return 0;
                }
                while (clCursor.moveToNext()) {
                    checkCancelled();
                    ContentValues values = CallLogHelper.cursorToCallLogValues(clCursor);
                    String hash = HashUtil.signValues(values, CALL_LOG_COLUMNS);
                    // Only unknown signatures are added. Silent mode never deletes stored entries.
                    if (!this.callLogStore.existsHash(hash)) {
                        // name comes from cursor column 0 and is added after signing, so it is
                        // stored but never part of the signature.
                        values.put("name", clCursor.getString(0));
                        values.put("hash", hash);
                        this.callLogStore.queueInsert(values);
                        this.fileCount++;
                    }
                }
                this.callLogStore.flush();
                // With nothing added, itemCount keeps the value parsed from the file name and no
                // upload is queued.
                if (this.fileCount > 0) {
                    this.itemCount = this.callLogStore.countCommon();
                    renameAndQueueUpload(version);
                }
            } else {
                // The hit cache is only built when comparing, so silent mode never touches it.
                this.hitCache = new CacheDatabase(this.context, this.localCacheDir + "/" + DbFileNames.getCacheDbName(this.actionType), 1);
                this.hitCache.importIds(this.callLogStore.queryIds());
                if (clCursor == null) {
                    this.fileCount = queueCursorChanges(this.hitCache.getUnhitIds());
                } else {
                    // Example: with itemCount 3, the loop ends after the third match, even if more
                    // device entries remain.
                    int hitCount = 0;
                    // The scan stops once itemCount device entries have matched.
                    while (clCursor.moveToNext() && hitCount < this.itemCount) {
                        checkCancelled();
                        ContentValues values2 = CallLogHelper.cursorToCallLogValues(clCursor);
                        long matchId = this.callLogStore.findIdByHash(HashUtil.signValues(values2, CALL_LOG_COLUMNS));
                        if (matchId != -1) {
                            this.hitCache.markHit(matchId);
                            hitCount++;
                        }
                    }
                    // Hits must be flushed before getUnhitIds reads the cache.
                    this.hitCache.flushHits();
                    this.fileCount = queueCursorChanges(this.hitCache.getUnhitIds());
                }
            }
            return 0;
        } finally {
            // The cursor and store are closed on every exit, including the early return.
            if (clCursor != null) {
                clCursor.close();
            }
            this.callLogStore.close();
            this.callLogStore = null;
        }
    }
}
