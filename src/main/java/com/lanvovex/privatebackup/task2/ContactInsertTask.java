/*
 * Restores contacts from a backup database into the device contacts provider. processFiles reads
 * each unfinished Insert task for this action type. For Android backups it finds the device
 * account that matches the backed-up raw contact's account type and name, then inserts that raw
 * contact's data rows under it. For other device types it converts the stored JSON into row maps
 * and inserts those. Each task is reported as succeeded when the insert returns a raw contact id
 * other than -1.
 */
package com.lanvovex.privatebackup.task2;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.database.Cursor;

import com.lanvovex.privatebackup.database.ContactsDatabase;
import com.lanvovex.privatebackup.model.RunAction;
import com.lanvovex.privatebackup.provider.ContactsHelper;
import com.lanvovex.privatebackup.b.DataType;
import com.lanvovex.privatebackup.b.TransferDirection;
import com.lanvovex.privatebackup.util.ContactJsonConverter;
import com.lanvovex.privatebackup.util.DbFileNames;
import com.lanvovex.privatebackup.util.MbrLogger;
import com.pelsavio.neutron.NeutronBinder;

public class ContactInsertTask extends RunAction {
    private ContactsDatabase contactStore;
    private final boolean isAndroid;

    public ContactInsertTask(Context context, String deviceType, DataType dataType,
            String source, NeutronBinder conn) {
        super(context, deviceType, dataType, source, conn);
        // This is an exact, case-sensitive match. Any other device type is restored from stored
        // JSON.
        this.isAndroid = this.deviceType.equals("Android");
    }

    @Override
    protected int onStart() {
        return 0;
    }

    @Override
    protected void onCancel() {
    }

    @Override
    protected void onPause() {
    }

    @Override
    protected int processFiles() {
        Cursor cursor = null;
        try {
            cursor = this.dbHelper.queryUnfinishedTasksByCategory(this.actionType);
            // The backup database is opened from localDir and title like the other restore tasks,
            // and is closed in finally so it is released even when a row throws.
            this.contactStore = new ContactsDatabase(this.context,
                    this.localDir + "/" + this.title, DbFileNames.parseFirstInt(this.title));
            // Fetched once before the loop and reused to look up accounts for every Android
            // contact.
            AccountManager am = AccountManager.get(this.context);
            while (!this.cancelled && cursor.moveToNext()) {
                long rawContactId = -1;
                long taskId = cursor.getLong(cursor.getColumnIndex("id"));
                if (TransferDirection.valueOf(cursor.getString(cursor
                        .getColumnIndex("operation"))) != TransferDirection.Insert) {
                    // A non-Insert task is only logged. No result is reported for it, so
                    // rawContactId keeps its -1 unused.
                    MbrLogger.error(this.logTag, "unsupport operation for task " + cursor.getInt(0));
                } else {
                    long dataId = cursor.getLong(cursor.getColumnIndex("data_id"));
                    if (this.isAndroid) {
                        // Find the device account matching the backed-up account type and name
                        Account account = null;
                        Cursor rc = this.contactStore.queryRawContactAccount(dataId);
                        if (rc != null) {
                            // Column 0 holds the account name and column 1 the account type; with
                            // no type the account stays null, and the contact is inserted without
                            // a device account.
                            if (rc.moveToFirst() && !rc.isNull(1)) {
                                Account[] accounts = am.getAccountsByType(rc.getString(1));
                                if (accounts != null) {
                                    for (Account item : accounts) {
                                        // The first device account of that type with the exact
                                        // same name is used; with no match the account stays null,
                                        // just as when the type is missing.
                                        if (item.name.equals(rc.getString(0))) {
                                            account = item;
                                            break;
                                        }
                                    }
                                }
                            }
                            rc.close();
                        }
                        // The data rows are read by the same dataId used for the account lookup,
                        // so account and fields come from the same backed-up raw contact.
                        rawContactId = ContactsHelper.insertContactsFromCursor(this.context,
                                account,
                                this.contactStore.queryDataByRawContactId(dataId));
                    } else {
                        rawContactId = ContactsHelper.insertContactsFromMaps(this.context,
                                ContactJsonConverter.jsonToContactRows(this.contactStore
                                        .readRawDataJson(dataId)));
                    }
                    // Success is reported as 1 and failure as 0. Unlike the other restore tasks,
                    // 60 is passed as the third argument in both cases.
                    handleResult(taskId, rawContactId != -1 ? 1 : 0, 60);
                }
            }
        } finally {
            if (this.contactStore != null) {
                this.contactStore.close();
                this.contactStore = null;
            }
            cursor.close();
        }
        return 0;
    }

    @Override
    protected int finishRun() {
        return 0;
    }
}
