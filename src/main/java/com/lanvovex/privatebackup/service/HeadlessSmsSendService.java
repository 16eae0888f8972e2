/*
 * Sends quick-reply text messages for the telephony respond-via-message action. onHandleIntent
 * takes the recipient list from the intent's data URI and the text from EXTRA_TEXT, and
 * sendAndRecord sends one SMS per recipient and stores each one as a sent message through
 * SmsHelper.SENT_SMS_URI.
 */
package com.lanvovex.privatebackup.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony.Sms;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lanvovex.privatebackup.provider.SmsHelper;
import com.lanvovex.privatebackup.util.MbrLogger;

public class HeadlessSmsSendService extends IntentService {

	public HeadlessSmsSendService() {
		super(HeadlessSmsSendService.class.getName());
		// If the process dies before onHandleIntent returns, the intent is delivered again.
		setIntentRedelivery(true);
	}

	/**
	 * For a URI such as smsto:a;b?body=x, the scheme-specific part is "a;b?body=x", and this
	 * method returns "a;b".
	 */
	private String extractAddress(Uri intentData) {
		String address = intentData.getSchemeSpecificPart();

		// Remove everything after the question mark, if present.
		int question = address.indexOf('?');
		return question != -1 ? address.substring(0, question) : address;
	}

	private void sendAndRecord(ContentResolver resolver, String[] addresses, String text) {
		SmsManager sender = SmsManager.getDefault();
		for (String dest : addresses) {
			// Each message goes out before its row is written. A failed insert is only logged and
			// does not stop the later recipients.
			sender.sendTextMessage(dest, null, text, null, null);
			ContentValues values = new ContentValues();
			values.put(Sms.ADDRESS, dest);
			values.put(Sms.BODY, text);
			if (resolver.insert(SmsHelper.SENT_SMS_URI, values) == null) {
				MbrLogger.error("HeadlessSmsSendService", "insert sent sms fail");
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (TelephonyManager.ACTION_RESPOND_VIA_MESSAGE.equals(intent.getAction())) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				String body = extras.getString(Intent.EXTRA_TEXT);
				String address = extractAddress(intent.getData());
				// Nothing is sent when the address or body is empty. Otherwise the address is
				// split on semicolons, so "a;b" gives two recipients.
				if (!TextUtils.isEmpty(address) && !TextUtils.isEmpty(body)) {
					String[] receivers = TextUtils.split(address, ";");
					sendAndRecord(getContentResolver(), receivers, body);
				}
			}
		}
	}

}
