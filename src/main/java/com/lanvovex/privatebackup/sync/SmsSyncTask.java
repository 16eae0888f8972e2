/*
 * Syncs text messages against a cached SMS database named by serverFileName, whose first and third
 * numbers give the schema version and the cached message count. In silent mode it hashes each
 * device message over body, type, date and address. Messages with an unseen hash are added with a
 * contact name, and the database is renamed and queued for upload when any were added. Otherwise
 * every cached id is loaded into a hit cache, ids whose hash matches a device message are marked,
 * and the unmatched ids are queued as changes.
 */
package com.lanvovex.privatebackup.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lanvovex.privatebackup.b.DataType;
import com.lanvovex.privatebackup.database.CacheDatabase;
import com.lanvovex.privatebackup.database.SmsDatabase;
import com.lanvovex.privatebackup.provider.SmsHelper;
import com.lanvovex.privatebackup.util.DbFileNames;
import com.lanvovex.privatebackup.util.HashUtil;
import com.lanvovex.privatebackup.util.MbrLogger;
import com.pelsavio.neutron.exception.BaseException;

import java.util.HashMap;

public class SmsSyncTask extends FileCacheTask {
	
	private SmsDatabase cacheDb;
	/**
	 * Maps an address to its looked-up contact name, so repeated addresses skip the lookup once a
	 * name is found.
	 */
	private HashMap nameCache = new HashMap();

	/**
	 * Fields hashed to identify a message; two messages equal in all four fields get the same
	 * hash.
	 */
	private static final String[] columns = {
        "body", "type", "date", "address"
    };

	public SmsSyncTask(Context context, DataType actionType, String sourceName, boolean silent) {
		super(context, actionType, sourceName, silent);
	}

	@Override
	protected int performTransfer() throws BaseException {
		int version = DbFileNames.parseFirstInt(this.serverFileName);
		if (version < 1) {
			MbrLogger.error(logTag, "invalid db version " + this.serverFileName);
			return 41;
		}
		cacheDb = new SmsDatabase(context, localCacheDir + "/" + this.serverFileName, version);
		this.itemCount = DbFileNames.parseThirdInt(this.serverFileName);
		this.fileCount = 0;

		Cursor cursor = null;
		try {
			cursor = SmsHelper.querySms(context);
			
			if (this.silent) { /* list data */
				if (cursor == null) {
					return 0;
				}
				while (cursor.moveToNext()) {
					checkCancelled();
					ContentValues values = SmsHelper.cursorToValues(cursor);
					String hash = HashUtil.signValues(values, columns);
					// A hash already in the cache means the message was backed up before and is
					// not added again.
					if (!cacheDb.existsByHash(hash)) {
						String address = cursor.getString(0);
						String name = (String) nameCache.get(address);
						if (name == null) {
							name = SmsHelper.lookupContactName(context, address);
							nameCache.put(address, name);
						}
						values.put("name", name);
						values.put("hash", hash);
						cacheDb.queueInsert(values);
						this.fileCount++;
					}
				}
				cacheDb.flushIfPending();
				if (this.fileCount > 0) {
					// itemCount becomes the total message count in the cache, not just the new ones.
					this.itemCount = cacheDb.countMessages();
					renameAndQueueUpload(version);
				}
				return 0;
			}
			hitCache = new CacheDatabase(context, localCacheDir + "/" + DbFileNames.getCacheDbName(actionType), 1);
			// Every cached id starts unhit, and ids never matched below are the ones queued.
			hitCache.importIds(cacheDb.queryAllIds());
			
			if (cursor == null) {
				// With no device messages nothing can match, so every cached id is queued.
				this.fileCount = queueCursorChanges(this.hitCache.getUnhitIds());
				return 0;
			}
			int hits = 0;
			// itemCount is the cached count from the name, so scanning stops once every cached message
			// has matched.
			while (cursor.moveToNext() && hits < this.itemCount) {
				checkCancelled();
				ContentValues values = SmsHelper.cursorToValues(cursor);
				String hash = HashUtil.signValues(values, columns);
				long hitId = cacheDb.findIdByHash(hash);
				if (hitId != -1) {
					this.hitCache.markHit(hitId);
					hits++;
				}
			}
			// Hits are written before the unhit ids are read, so matched messages are left out.
			this.hitCache.flushHits();
			this.fileCount = queueCursorChanges(this.hitCache.getUnhitIds());
			return 0;
			
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			cacheDb.close();
			cacheDb = null;
		}
	}
	
}
