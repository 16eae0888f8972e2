/*
 * Copies contacts out of and into the contacts provider. For reading, an instance opens one cursor
 * over every data row with non-empty data1, sorted by raw contact id. queryRawContacts lists raw
 * contacts in id order, and getDataRows, called for ascending ids, walks the shared cursor forward
 * and turns rows of supported mimetypes into values with a short mimetype key. For writing, the
 * static methods create a raw contact and insert its data rows in batches of 450 operations.
 * release must be called last to close the shared cursor.
 */
package com.lanvovex.privatebackup.provider;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ContactsHelper {

	/**
	 * Shared by all getDataRows calls; its position carries over from one call to the next.
	 */
	private Cursor dataCursor;
	private ContentResolver resolver;
	/**
	 * Value columns in order; a mimetype with count n uses the first n of them.
	 */
	public static final String[] dataColumns = { "data1", "data2", "data3", "data4", "data5", "data6", "data7",
			"data8", "data9", "data10" };
	// number of data columns kept for each supported mimetype
	public static final HashMap<String, Integer> mimetypeDataCounts = new HashMap<String, Integer>();
	static {
		mimetypeDataCounts.put("vnd.android.cursor.item/email_v2", 3);
		mimetypeDataCounts.put("vnd.android.cursor.item/contact_event", 3);
		mimetypeDataCounts.put("vnd.android.cursor.item/im", 6);
		mimetypeDataCounts.put("vnd.android.cursor.item/nickname", 3);
		mimetypeDataCounts.put("vnd.android.cursor.item/note", 1);
		mimetypeDataCounts.put("vnd.android.cursor.item/organization", 10);
		mimetypeDataCounts.put("vnd.android.cursor.item/phone_v2", 3);
		mimetypeDataCounts.put("vnd.android.cursor.item/relation", 3);
		mimetypeDataCounts.put("vnd.android.cursor.item/name", 9);
		mimetypeDataCounts.put("vnd.android.cursor.item/postal-address_v2", 10);
		mimetypeDataCounts.put("vnd.android.cursor.item/website", 3);
	}

	/**
	 * Maps full mimetypes to the short keys that getDataRows writes; insertContactsFromCursor
	 * restores the full form by prefixing vnd.android.cursor.item/.
	 */
	private static final HashMap<String, String> mimetypeKeys = new HashMap<String, String>();
	static {
		mimetypeKeys.put("vnd.android.cursor.item/email_v2", "email_v2");
		mimetypeKeys.put("vnd.android.cursor.item/contact_event", "contact_event");
		mimetypeKeys.put("vnd.android.cursor.item/im", "im");
		mimetypeKeys.put("vnd.android.cursor.item/nickname", "nickname");
		mimetypeKeys.put("vnd.android.cursor.item/note", "note");
		mimetypeKeys.put("vnd.android.cursor.item/organization", "organization");
		mimetypeKeys.put("vnd.android.cursor.item/phone_v2", "phone_v2");
		mimetypeKeys.put("vnd.android.cursor.item/relation", "relation");
		mimetypeKeys.put("vnd.android.cursor.item/name", "name");
		mimetypeKeys.put("vnd.android.cursor.item/postal-address_v2", "postal-address_v2");
		mimetypeKeys.put("vnd.android.cursor.item/website", "website");
		// sip_address is supported only from Gingerbread on, and it is added to both maps so they
		// keep the same set of keys.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			mimetypeDataCounts.put("vnd.android.cursor.item/sip_address", 3);
			mimetypeKeys.put("vnd.android.cursor.item/sip_address", "sip_address");
		}
	}

	private static final String[] nameProjection = { ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME };

	/**
	 * Column 0 is the raw contact id and column 1 the mimetype, so data values start at index 2,
	 * as getDataRows expects.
	 */
	private static String[] rawDataProjection = { ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.Data.MIMETYPE,
			ContactsContract.Data.DATA1, ContactsContract.Data.DATA2, ContactsContract.Data.DATA3,
			ContactsContract.Data.DATA4, ContactsContract.Data.DATA5, ContactsContract.Data.DATA6,
			ContactsContract.Data.DATA7, ContactsContract.Data.DATA8, ContactsContract.Data.DATA9,
			ContactsContract.Data.DATA10 };

	/**
	 * A null account inserts the raw contact with a null account type and name. Returns the id
	 * parsed from the insert URI.
	 */
	private static long insertRawContact(Context context, Account account) {
		ContentValues contentValues = new ContentValues(2);
		if (account == null) {
			contentValues.putNull(ContactsContract.RawContacts.ACCOUNT_TYPE);
			contentValues.putNull(ContactsContract.RawContacts.ACCOUNT_NAME);
		} else {
			contentValues.put(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type);
			contentValues.put(ContactsContract.RawContacts.ACCOUNT_NAME, account.name);
		}
		Uri insertUri = context.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, contentValues);
		return ContentUris.parseId(insertUri);

	}

	/**
	 * Expects each row to hold a short mimetype key in column 0 and data values from column 1 on;
	 * rows with unsupported mimetypes are skipped. Operations are applied every 450 rows and once
	 * more for any remainder: 451 supported rows give a batch of 450 and then a batch of 1. On an
	 * exception -1 is returned, but the raw contact and any batches already applied stay. Once the
	 * loop is entered, the cursor is closed whether it succeeds or fails.
	 */
	public static long insertContactsFromCursor(Context context, Account account, Cursor cursor) {
		if (context == null || cursor == null) {
			return -1;
		}
		long rawContactId = insertRawContact(context, account);
		if (rawContactId == -1) {
			return -1;
		}

		ArrayList<ContentProviderOperation> op = new ArrayList<ContentProviderOperation>();
		int count = 0;
		try {
			while (cursor.moveToNext()) {
				String mimetype = "vnd.android.cursor.item/" + cursor.getString(0);
				if (mimetypeDataCounts.containsKey(mimetype)) {
					ContentProviderOperation.Builder builder = ContentProviderOperation
							.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
							.withValue(ContactsContract.Data.MIMETYPE, mimetype);

					for (int i = 0; i < mimetypeDataCounts.get(mimetype); i++) {
						builder.withValue(dataColumns[i], cursor.getString(i + 1));
					}

					builder.withYieldAllowed(true);
					op.add(builder.build());
					if (++count % 450 == 0) {
						context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, op);
						op = new ArrayList<ContentProviderOperation>();
					}

				}
			}
			if (op.size() > 0) {
				context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, op);
			}

		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		} finally {

			cursor.close();
		}
		return rawContactId;
	}
	
	/**
	 * Each element must be a HashMap whose keys are Data column names. Every entry is copied as-is
	 * onto a new Data row for a raw contact with no account, and no mimetype is added here.
	 * Batching works as in insertContactsFromCursor.
	 */
	public static long insertContactsFromMaps(Context context, ArrayList contactValues) {
		if (context == null || contactValues == null) {
			return -1;
		}
		long rawContactId = insertRawContact(context, null);
		if (rawContactId == -1) {
			return -1;
		}
		int count = 0;
		ArrayList<ContentProviderOperation> op = new ArrayList<ContentProviderOperation>();
		try {
			Iterator iter = contactValues.iterator();
			while (iter.hasNext()) {
				HashMap<String, Object> map = (HashMap<String, Object>) iter.next();
				
				ContentProviderOperation.Builder builder = ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
				for (Map.Entry<String, Object> entry : map.entrySet()) {
					builder.withValue(entry.getKey(), entry.getValue());
				}
				builder.withYieldAllowed(true);
				op.add(builder.build());
				if (++count % 450 == 0) {
					context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, op);
					op = new ArrayList<ContentProviderOperation>();
				}
			}
			if (op.size() > 0) {
				context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, op);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		return rawContactId;
	}

	public ContactsHelper(Context context) {
		resolver = context.getContentResolver();
		try {
			// Reads only data rows with non-empty data1, sorted by raw contact id so that
			// getDataRows can walk them in one pass. On SQLiteException, dataCursor stays null.
			dataCursor = resolver.query(ContactsContract.Data.CONTENT_URI, rawDataProjection,
					"data1 is not null AND data1 !=''", null, ContactsContract.Data.RAW_CONTACT_ID);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}

	}

	public Cursor queryRawContacts() {
		Cursor cursor = null;

		try {
			// Returns non-deleted raw contacts in ascending _id order, the same order as the
			// shared data cursor.
			cursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[] {
					ContactsContract.RawContacts._ID,
					ContactsContract.RawContacts.ACCOUNT_NAME,
					ContactsContract.RawContacts.ACCOUNT_TYPE,
					ContactsContract.RawContacts.VERSION}, "deleted=?", new String[] { "0" },
					ContactsContract.RawContacts._ID);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}

		return cursor;
	}

	/**
	 * Returns the display name of the first structured-name row for the raw contact, or null if
	 * there is none.
	 */
	public String getDisplayName(long rawId) {
		Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI, nameProjection,
				"raw_contact_id=? AND mimetype=?", new String[] { String.valueOf(rawId),
						ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE }, null);
		String name = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				name = cursor.getString(0);
			}
			cursor.close();
		}
		return name;
	}

	/**
	 * Relies on the shared cursor being sorted by raw contact id and on ids being asked for in
	 * ascending order. Matching rows of supported mimetypes become values, and rows with a smaller
	 * id are passed over. At the first row with a larger id the cursor steps back one, so the next
	 * call's moveToNext lands on that row again. Example: rows for ids 3, 3, 5 and a call for 3
	 * return two values and leave the cursor on the second row for 3.
	 */
	public ArrayList getDataRows(long rawContactId) {
		ArrayList datas = new ArrayList();

		while (dataCursor.moveToNext()) {

			if (dataCursor.getLong(0) == rawContactId) {
				String mimetype = dataCursor.getString(1);
				if (mimetypeDataCounts.containsKey(mimetype)) {
					int numValues = mimetypeDataCounts.get(mimetype);
					ContentValues values = new ContentValues(numValues + 1);

					values.put("mimetype", mimetypeKeys.get(mimetype));

					for (int i = 0; i < numValues; i++) {
						values.put(dataColumns[i], dataCursor.getString(i + 2));
					}
					datas.add(values);
				}
			} else if (rawContactId < dataCursor.getLong(0)) {
				dataCursor.moveToPrevious();
				break;
			}
		}

		return datas;
	}

	/**
	 * Closes the shared cursor; the instance cannot read data rows after this.
	 */
	public void release() {
		resolver = null;
		dataCursor.close();
		dataCursor = null;
	}

}
