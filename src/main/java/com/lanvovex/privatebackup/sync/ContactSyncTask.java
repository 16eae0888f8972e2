package com.lanvovex.privatebackup.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.util.LongSparseArray;

import com.lanvovex.privatebackup.b.DataType;
import com.lanvovex.privatebackup.database.CacheDatabase;
import com.lanvovex.privatebackup.database.ContactsDatabase;
import com.lanvovex.privatebackup.provider.ContactsHelper;
import com.lanvovex.privatebackup.util.AppPreferences;
import com.lanvovex.privatebackup.util.ContactJsonConverter;
import com.lanvovex.privatebackup.util.CryptoHelper;
import com.lanvovex.privatebackup.util.DbFileNames;
import com.lanvovex.privatebackup.util.MbrLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Process a contact backup or restore action
 */
public class ContactSyncTask extends FileCacheTask {

    /**
     * The contact source
     */
    private ContactsHelper contactSource;
    /**
     * The contact database
     */
    private ContactsDatabase backupDatabase;

    /**
     * A set of single value mime types (like nick, note etc...)
     */
    private final static HashSet singleValueMimeTypes = new HashSet();
    static {
        // Contacts are merged by replacing the existing row of these mimetypes rather than adding
        // a second one (see updateRawContact).
        singleValueMimeTypes.add("nickname");
        singleValueMimeTypes.add("note");
        singleValueMimeTypes.add("organization");
    }

    /**
     * The last raw contact id added
     */
    private int lastRawContactId = 0;

    public ContactSyncTask(Context context, DataType actionType,
                              String sourceName, boolean silent) {
        super(context, actionType, sourceName, silent);
    }

    /**
     * Perform the task
     * @return The task result
     */
    @Override
    protected int performTransfer() throws com.pelsavio.neutron.exception.BaseException {

        // The file name carries the database version as its first number. Anything below 1 is
        // rejected with result 41 before any database is opened.
        int backupDbVersion = DbFileNames.parseFirstInt(serverFileName);
        if (backupDbVersion < 1) {
            MbrLogger.error(logTag, "invalid db version " + serverFileName);
            return 41;
        }

        contactSource = new ContactsHelper(context);
        backupDatabase = new ContactsDatabase(context, localCacheDir + "/" +
                serverFileName, backupDbVersion);
        Cursor sourceCursor = null;
        // itemCount starts as the third number of the file name. fileCount is reset because the
        // insert and update paths below count every contact they add or change in it.
        this.itemCount = DbFileNames.parseThirdInt(serverFileName);
        fileCount = 0;

        try {
            sourceCursor = contactSource.queryRawContacts();

            // Silent mode writes device contacts into the cached backup database and uploads it.
            // Otherwise device contacts are compared with the backup, and backup contacts not
            // found on the device are queued.
            if(silent) {
                // Returning here still runs the finally block, so the backup database is closed
                // and the contact source is released.
                if (sourceCursor  == null) { return 0; }

                // insert data to new empty database
                boolean isNewDevice = DbFileNames.parseSecondInt(
                        serverFileName) == 0;

                while (sourceCursor.moveToNext()) {

                    checkCancelled();

                    long rawContactId = sourceCursor.getLong(0);

                    // A second file-name number of 0 is what a freshly created cache carries. That
                    // database is empty, so rows are batch-inserted without looking for
                    // duplicates.
                    if (isNewDevice) {
                        insertSourceRawContact(rawContactId,
                                contactSource.getDisplayName(rawContactId),
                                sourceCursor.getString(1),
                                sourceCursor.getString(2),
                                sourceCursor.getInt(3));
                    } else {
                        mergeRawContact(rawContactId,
                                contactSource.getDisplayName(rawContactId),
                                sourceCursor.getString(1),
                                sourceCursor.getString(2),
                                sourceCursor.getInt(3));
                    }
                }
                // Batched rows have to be written before the raw contacts are counted below.
                backupDatabase.flushAll();

                // Only a cache that gained or changed at least one contact is renamed and queued
                // for upload.
                if (fileCount > 0) {
                    // itemCount becomes the total raw contact count, and fileCount is capped at it;
                    // e.g. 7 changes in a database now holding 5 contacts leave fileCount at 5.
                    itemCount = backupDatabase.countRawContacts();
                    if (fileCount > itemCount) {
                        fileCount = itemCount;
                    }
                    renameAndQueueUpload(backupDbVersion);
                }
            } else {
                // The "Android" folder is matched per raw contact and per data row hash. Other
                // folders are matched by one hash of the whole contact against common ids.
                boolean isAndroid = deviceType.equals("Android");
                hitCache = new CacheDatabase(context, localCacheDir + "/"
                        + DbFileNames.getCacheDbName(actionType), 1);
                // Every backup id starts unhit. Each matching device contact marks its id, and the
                // ids still unhit at the end are queued as inserts.
                hitCache.importIds(isAndroid ? backupDatabase.queryAllRawContactIds():
                        backupDatabase.queryAllCommonIds());
                if (sourceCursor != null) {
                    if(isAndroid) {

                        // test each source contact to database cache
                        boolean sameDevice = sourceName.equals(AppPreferences.getString(context, "device_name"));

                        // Raw contact ids only identify the same contact when the backup came from
                        // this device, so the id lookup is tried only then, and only for named
                        // contacts.
                        while (sourceCursor.moveToNext()) {
                            checkCancelled();
                            long rawContactId = sourceCursor.getLong(0);
                            String displayName = contactSource.getDisplayName(rawContactId);
                            // quick check if same device
                            if (sameDevice && displayName != null) {
                                long backupRawContactId = backupDatabase.findRawContactId(
                                        rawContactId, displayName, sourceCursor.getInt(3));
                                // -1 means no stored contact with this id, name and version, so
                                // the data-row comparison below is used instead.
                                if (backupRawContactId != -1) {
                                    hitCache.markHit(backupRawContactId);
                                    continue;
                                }
                            }

                            ArrayList sourceData = contactSource.getDataRows(rawContactId);
                            // null means the contact has no data rows. An empty list means no
                            // backup contact is fully contained in it.
                            ArrayList ids = findFullMatchIds(sourceData);
                            if(ids != null) {
                                for(long id : (List<Long>)ids) {
                                    hitCache.markHit(id);
                                }
                            }
                        }

                    } else {
                        while (sourceCursor.moveToNext()) {
                            checkCancelled();
                            ArrayList contactData = contactSource.getDataRows(sourceCursor.getLong(0));
                            // A contact without data rows gets no hash, so it never marks a backup
                            // id.
                            if (contactData.size() != 0) {
                                String hash = ContactJsonConverter.buildContactHash(
                                        ContactJsonConverter.contactRowsToJson(contactData));
                                Cursor dupIds = backupDatabase.queryCommonIdsByHash(hash);
                                if(dupIds != null) {
                                    while(dupIds.moveToNext()) {
                                        hitCache.markHit(dupIds.getLong(0));
                                    }
                                    dupIds.close();
                                }
                            }
                        }
                    }

                    hitCache.flushHits();
                    fileCount = queueCursorChanges(
                            hitCache.getUnhitIds());
                } else {
                    // Without a device cursor nothing is marked, so every backup id is queued.
                    fileCount = queueCursorChanges(
                            hitCache.getUnhitIds());
                }
            }
        } finally  {
            if (sourceCursor != null) {
                sourceCursor.close();
            }
            // Runs on every exit, including exceptions, so the database is closed and the source
            // released.
            backupDatabase.close();
            backupDatabase = null;
            contactSource.release();
            contactSource = null;
        }

        return 0;
    }

    /**
     * Returns the backup raw contact ids whose data rows all appear among these rows by hash. For
     * example, a backup contact with 3 data rows is kept when 3 source rows hash-match it, and
     * dropped when it has 4. Returns null only for null or empty input.
     */
    private ArrayList findFullMatchIds(ArrayList rowDatas) {
        if (rowDatas == null || rowDatas.size() == 0) {
            return null;
        }

        LongSparseArray<Integer> dupRawContactIds = new LongSparseArray<Integer>();
        for (ContentValues loop : (List<ContentValues>)rowDatas) {
            // Bare rows are hashed here, the same way stored rows were hashed before "hash" and
            // "raw_contact_id" were added, so equal data gives equal hashes.
            String md5 = CryptoHelper.md5Hex(loop.toString());
            Cursor dupCursor = backupDatabase.queryRawContactIdsByHash(md5);
            if (dupCursor != null) {
                while (dupCursor.moveToNext()) {
                    long rawContactId = dupCursor.getLong(0);
                    Integer existCount = dupRawContactIds.get(rawContactId);
                    dupRawContactIds.put(rawContactId,
                            existCount == null ? 1 : (existCount + 1));
                }
                dupCursor.close();
            }
        }

        ArrayList perfectIds = new ArrayList();

        for (int i = 0; i < dupRawContactIds.size(); i++) {
            long rawContactId = dupRawContactIds.keyAt(i);
            int count = dupRawContactIds.get(rawContactId);
            // The device contact may have extra rows; only the backup contact has to be fully
            // covered.
            if (count == backupDatabase.countDataByRawContactId(rawContactId)) {
                perfectIds.add(rawContactId);
            }
        }

        return perfectIds;
    }

    /**
     * Given a contact id and a database cursor, save the contact data rows in
     * a single JSON field in common table for future upload instead of
     * downloading all data from Mobile Central each time
     * @param rawContactId The mobile central contact id
     * @param dataCursor The contact raw data
     */
    private void saveContactData(long rawContactId, Cursor dataCursor) {

        ArrayList dataRows = new ArrayList();

        while (dataCursor.moveToNext()) {
            // Stored mimetypes lack the "vnd.android.cursor.item/" prefix, while
            // mimetypeDataCounts is keyed with it. Rows of mimetypes not listed there are left out
            // of the JSON.
            String prefixedMime = "vnd.android.cursor.item/" + dataCursor.getString(0);

            if(ContactsHelper.mimetypeDataCounts.containsKey(prefixedMime)) {
                int dataColumns = ContactsHelper.mimetypeDataCounts.get(prefixedMime);
                ContentValues row = new ContentValues(dataColumns + 1);
                row.put("mimetype", dataCursor.getString(0));

                // Cursor column 0 holds the mimetype, so data column i is read from cursor column
                // i + 1; e.g. with 3 data columns, cursor columns 1 to 3.
                for (int i = 0; i < dataColumns; ++i) {
                    row.put(ContactsHelper.dataColumns[i],
                            dataCursor.getString(i + 1));
                }
                dataRows.add(row);
            }
        }
        dataCursor.close();

        org.json.JSONObject commonJson = ContactJsonConverter.contactRowsToJson(
                dataRows);
        backupDatabase.updateCommon(rawContactId, ContactJsonConverter.jsonToContactValues(commonJson));
    }

    /**
     * Used only for an empty backup database. Contacts without data rows are skipped and not
     * counted.
     */
    private void insertSourceRawContact(long rawContactId, String displayName
            , String accountName, String accountType, int version) {
        ArrayList rowDatas = contactSource.getDataRows(rawContactId);

        if(rowDatas.size() == 0) {
            return;
        }


        ContentValues rawContactValues = new ContentValues();
        rawContactValues.put("name", displayName);
        // Only named contacts keep source_id and version. Unnamed ones are never checked for being
        // outdated and never looked up by id.
        if(displayName != null) {
            rawContactValues.put("source_id", rawContactId);
            rawContactValues.put("version", version);
        }

        if (accountName != null) {
            rawContactValues.put("account_name", accountName);
            rawContactValues.put("account_type", accountType);
        }

        // Batch 0 takes raw contact rows, batch 1 data rows and batch 2 common metadata.
        backupDatabase.addToBatch(rawContactValues, 0);
        // Batched rows return no id, so data rows reference this counter instead. It must stay in
        // step with the ids the empty database gives raw contacts, starting at 1.
        lastRawContactId++;
        insertContactMetadata(lastRawContactId, displayName, rowDatas);

        for (ContentValues loop : (List<ContentValues>)rowDatas) {
            // The hash is taken before the row gains "hash" and "raw_contact_id", matching the
            // lookups that hash bare device rows.
            loop.put("hash", CryptoHelper.md5Hex(loop.toString()));
            loop.put("raw_contact_id", lastRawContactId);
            backupDatabase.addToBatch(loop, 1);
        }

        ++fileCount;
    }

    private void insertContactMetadata(long rawContactId, String displayName, ArrayList rawContactDatas) {
        org.json.JSONObject commonJson =
                ContactJsonConverter.contactRowsToJson(rawContactDatas);
        ContentValues values = ContactJsonConverter.jsonToContactValues(commonJson);
        values.put("uid", rawContactId);
        values.put("name", displayName);
        backupDatabase.addToBatch(values, 2);
    }

    /**
     * The raw contact is inserted at once, not batched, because its id is needed for the data
     * rows. On -1 nothing else is written and the contact is not counted.
     */
    private void insertNewRawContact(String displayName, String accountName,
                                     String accountType, long sourceId, int updatedVersion, ArrayList newRawContactData) {
        ContentValues rawContactValues = new ContentValues();
        rawContactValues.put("name", displayName);
        if(displayName != null) {
            rawContactValues.put("source_id", sourceId);
            rawContactValues.put("version", updatedVersion);
        }

        if (accountName != null) {
            rawContactValues.put("account_name", accountName);
            rawContactValues.put("account_type", accountType);
        }


        long rawContactId = backupDatabase.insertRawContact(rawContactValues);

        if (rawContactId != -1) {
            insertContactMetadata(rawContactId, displayName, newRawContactData);
            //  create data in batch mode
            for (ContentValues loop : (List<ContentValues>)newRawContactData) {
                loop.put("hash", CryptoHelper.md5Hex(loop.toString()));
                loop.put("raw_contact_id", rawContactId);
                backupDatabase.addToBatch(loop, 1);
            }
            ++fileCount;
        }

    }

    /**
     * Adds a device contact to a non-empty backup, merging it into a matching backup contact when
     * one is found.
     */
    private void mergeRawContact(
            long sourceId, String displayName, String accountName
            ,String accountType, int updatedVersion) {

        // Named contacts whose stored version is not older are skipped. Unnamed ones are always
        // compared by data.
        if (displayName != null) {
            if (!backupDatabase.isRawContactOutdated(sourceId, displayName, updatedVersion)) {
                // the version is newer or equal to cloud
                return;
            }
        }

        ArrayList sourceRawContactDatas = contactSource.getDataRows(sourceId);
        if (sourceRawContactDatas.size() == 0) { return; }

        // all pending data must be flushed before execute query!
        backupDatabase.flushIfPending(1);

        // ignore contact datas that already in database (perfect match)
        LongSparseArray<Integer> dupRawContactIds = new LongSparseArray<Integer>();
        for (ContentValues loop : (List<ContentValues>)sourceRawContactDatas) {
            String md5 = CryptoHelper.md5Hex(loop.toString());
            Cursor dupCursor = backupDatabase.queryRawContactIdsByHash(md5);
            if (dupCursor != null) {
                while (dupCursor.moveToNext()) {
                    long rawContactId = dupCursor.getLong(0);
                    Integer existCount = dupRawContactIds.get(rawContactId);
                    dupRawContactIds.put(rawContactId,
                            existCount == null ? 1 : (existCount + 1));
                }
                dupCursor.close();
            }
        }

        // A backup contact that already holds every device row by hash means there is nothing new
        // to add; e.g. 4 device rows all found in one backup contact end the merge of this
        // contact.
        for (int i = 0; i < dupRawContactIds.size(); i++) {
            int count = dupRawContactIds.valueAt(i);
            if (count == sourceRawContactDatas.size()) {
                return;
            }
        }

        // step1: find candidates raw contact id
        long perfectMatchId = findMatchingRawContact(
                sourceId, sourceRawContactDatas, displayName == null?
                        null: backupDatabase.findRawContactIds(displayName, accountName, accountType));

        // step2: if no match found, insert directly
        if(perfectMatchId == 0) {
            insertNewRawContact(displayName, accountName, accountType, sourceId,
                    updatedVersion, sourceRawContactDatas);
        } else {
            MbrLogger.info(logTag, "merge " + (displayName == null? "" : displayName) + " with raw_contact " + perfectMatchId);
            // The version is raised only when the matched backup contact came from this same
            // source id and stored an older version.
            Cursor metaCursor = backupDatabase.queryRawContactSourceAndVersion(perfectMatchId);
            if (metaCursor != null) {
                if (metaCursor.moveToFirst() && !metaCursor.isNull(0) && metaCursor.getLong(0) == sourceId) {
                    if (!metaCursor.isNull(1) && metaCursor.getInt(1) < updatedVersion) {
                        backupDatabase.updateRawContactVersion(perfectMatchId, sourceId, updatedVersion);
                    }
                }
                metaCursor.close();
            }
        }
    }

    /**
     * Update a raw contact prevent duplicate data
     * @param sourceId The source id
     * @param backupId The backup id
     * @param newRawContactData The new raw contact data rows
     * @return The backup id if any data was changed, 0 otherwise
     */
    private long updateRawContact(long sourceId, long backupId, ArrayList newRawContactData) {

        // updateStates values: 0 is a new row, 1 is already stored with the same hash, and 2
        // replaces a stored row with the same mimetype and data1 but a different hash.
        int[] updateStates = new int[newRawContactData.size()];
        long[] dataIds = new long[newRawContactData.size()];
        String[] hashes = new String[newRawContactData.size()];

        for(int i = 0; i < newRawContactData.size(); i++) {
            hashes[i] = CryptoHelper.md5Hex(newRawContactData.get(i).toString());
            dataIds[i] = backupDatabase.findDataIdByHash(backupId, hashes[i]);
            if(dataIds[i] != -1) {
                // data is already in database
                updateStates[i] = 1;
            }
        }

        Cursor metaCursor = backupDatabase.queryRawContactSourceAndVersion(backupId);
        if (metaCursor != null) {
            // Rows are only replaced in place when the backup contact came from this same source
            // id.
            if (metaCursor.moveToFirst() && !metaCursor.isNull(0) && metaCursor.getLong(0) == sourceId) {
                MbrLogger.info(logTag, "update the same pserson's data");
                for (int i = 0; i < newRawContactData.size(); i++) {
                    if (updateStates[i] != 1) {
                        // confirm is really doesn't have the same data
                        ContentValues values = (ContentValues) newRawContactData.get(i);
                        String mime = values.getAsString("mimetype");
                        String data = values.getAsString("data1");
                        long dataId = backupDatabase.findDataIdByMimeAndValue(backupId, mime, data);
                        if (dataId != -1) {
                            // data in database have same mime and value, but hash is not same,
                            // if this data is not already paired with other data, we do update
                            boolean existDupData = false;
                            // A stored row already claimed by a hash match must not be overwritten
                            // by a second row.
                            for (int j = 0; j < dataIds.length; j++) {
                                if (dataIds[j] == dataId) {
                                    existDupData = true;
                                    break;
                                }
                            }
                            if (!existDupData) {
                                // not in found list, check for those new added to database (maybe the source has dup data
                                for (int j = 0; j < i; j++) {
                                    if (data.equals(((ContentValues) newRawContactData.get(j)).getAsString("data1")) &&
                                            mime.equals(((ContentValues) newRawContactData.get(j)).getAsString("mimetype"))) {
                                        existDupData = true;
                                        break;
                                    }
                                }
                                if (!existDupData) {
                                    updateStates[i] = 2;
                                    dataIds[i] = dataId;
                                }
                            }
                        }
                    }
                }
            }
            metaCursor.close();
        }

        int updateCount = 0;
        for(int i = 0; i < updateStates.length; i++) {
            if (updateStates[i] == 1) {
                continue;
            } else if (updateStates[i] == 0) {
                updateCount++;
                // insert as new data
                ContentValues values = (ContentValues)newRawContactData.get(i);
                values.put("hash", hashes[i]);
                String mimetype = values.getAsString("mimetype");
                // check if single value mime types
                if (singleValueMimeTypes.contains(mimetype)) {
                    // Single-value mimetypes overwrite the existing row. That update is written at
                    // once, not batched.
                    long dataId = backupDatabase.findDataIdByMimetype(backupId, mimetype);
                    if (dataId != -1) {
                        // update existing data
                        backupDatabase.updateData(dataId, values);
                        continue;
                    }
                }
                values.put("raw_contact_id", backupId);
                backupDatabase.addToBatch(values, 1);
            } else if (updateStates[i] == 2) {
                updateCount++;
                // update the existing data item
                ContentValues values = (ContentValues)newRawContactData.get(i);
                values.put("hash", hashes[i]);
                backupDatabase.updateData(dataIds[i], values);
            }
        }

        if (updateCount > 0) {
            // the backupId has been updated, counting it in fileCount !!
            ++fileCount;
            // Queued rows have to reach the database before the data rows are re-read and the
            // common JSON is rebuilt from them.
            backupDatabase.flushIfPending(1);
            backupDatabase.flushIfPending(2);
            saveContactData(backupId, backupDatabase.queryDataByRawContactId(backupId));
            return backupId;
        }
        return 0;
    }

    /***
     * match two raw contacts
     * @param sourceRawContactDatas The source contact data rows
     * @param backupIds A precalculated set of backup ids to match against
     * @return The backup raw contact id to merge, or 0 if not found
     */
    private long findMatchingRawContact(long sourceId, ArrayList sourceRawContactDatas, ArrayList backupIds) {

        // Scores backup contacts against the device rows. Same-name contacts start at 1, and each
        // phone, email or other data1 match adds 1. Returns 0 when nothing matches, or when
        // updateRawContact changed nothing.
        long mergeToId = 0;

        // a map of backup raw contact id and match count
        LongSparseArray matchCounters = new LongSparseArray();

        // the backup ids are null when the source contact has no display name
        boolean hasBackupIds = backupIds != null;
        if (hasBackupIds) {
            for (Long id : (ArrayList<Long>)backupIds) {
                matchCounters.put(id, 1);
            }
        }

        // step1: using phone/email to find candidates
        boolean candidatesExist = false;
        for (ContentValues loop : (List<ContentValues>)sourceRawContactDatas) {
            String mimetype = loop.getAsString("mimetype");
            if (mimetype.equals("phone_v2") || mimetype.equals("email_v2")) {
                Cursor dupCursor = backupDatabase.queryRawContactIdsByMimeAndValue(mimetype, loop.getAsString("data1"));
                if (dupCursor != null) {
                    while (dupCursor.moveToNext()) {
                        long rawContactId = dupCursor.getLong(0);
                        Integer existCount = (Integer)matchCounters.get(rawContactId);
                        if (existCount != null) {
                            matchCounters.put(rawContactId, existCount + 1);
                            candidatesExist = true;
                        } else if (!hasBackupIds) {
                            // Without a name, phone and email hits create the candidates.
                            matchCounters.put(rawContactId, 1);
                            candidatesExist = true;
                        }
                    }
                    dupCursor.close();
                }
            }
        }

        if (hasBackupIds) {
            //  If phone/email candidates exist, drop the entries that
            //  only matched by name
            if (candidatesExist) {
                for (int i = 0; i < matchCounters.size(); i++) {
                    if ((Integer) matchCounters.valueAt(i) == 1) {
                        // removeAt shifts the next entry into index i, so i is stepped back to
                        // check that entry.
                        matchCounters.removeAt(i);
                        i--;
                    }
                }
            }
        } else if (candidatesExist) {
            //  only count further matches of the phone/email candidates
            hasBackupIds = true;
        }

        //  step2: find appropriate match
        if (candidatesExist && matchCounters.size() == 1) {
            // the only one found is match
            mergeToId = updateRawContact(sourceId, matchCounters.keyAt(0), sourceRawContactDatas);
        } else {

            for (int i = 0; i < sourceRawContactDatas.size(); i++) {
                ContentValues loop = (ContentValues)sourceRawContactDatas.get(i);
                String mimetype = loop.getAsString("mimetype");
                // ignore already processed phone and email, and the name
                if (mimetype.equals("phone_v2") || mimetype.equals("email_v2")
                || mimetype.equals("name")) {
                    continue;
                }
                Cursor dupCursor = backupDatabase.queryRawContactIdsByMimeAndValue(mimetype, loop.getAsString("data1"));
                if (dupCursor != null) {
                    while (dupCursor.moveToNext()) {
                        long rawContactId = dupCursor.getLong(0);
                        Integer existCount = (Integer)matchCounters.get(rawContactId);
                        if (existCount != null) {
                            matchCounters.put(rawContactId, existCount + 1);
                        } else if (!hasBackupIds) {
                            matchCounters.put(rawContactId, 1);
                        }
                    }
                    dupCursor.close();
                }
            }

            // find the raw contact that has mostly matched count (more than half of the source size, or backup size)
            int maxMatchCount = 0;
            // Strictly greater keeps the first of several equally scored contacts.
            for (int i = 0; i < matchCounters.size(); i++) {
                long rawContactId = matchCounters.keyAt(i);
                int count = (Integer)matchCounters.get(rawContactId);
                if (count > maxMatchCount) {
                    maxMatchCount = count;
                    mergeToId = rawContactId;
                }
            }

            // A match needs more than half of the device rows or more than half of the backup
            // contact's rows; e.g. 3 matches against 6 device rows and 8 backup rows is rejected,
            // while 4 is accepted.
            if (maxMatchCount <= 0 || (maxMatchCount <= (sourceRawContactDatas.size() / 2)
                    && maxMatchCount <= (backupDatabase.countDataByRawContactId(mergeToId) / 2))) {
                mergeToId = 0;
            } else {
                // a good enough match found
                mergeToId = updateRawContact(sourceId, mergeToId, sourceRawContactDatas);
            }
        }

        return mergeToId;
    }
}
