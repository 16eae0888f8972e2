/*
 * Keeps the user on a screen whose button is for switching the default SMS app back to the package
 * saved under "default_sms_app". It closes itself before KitKat, when no package is saved, or
 * while a restore is running. On each resume, once the current default matches the saved package,
 * it clears the saved value, cancels the SMS notification and finishes. Back is swallowed.
 */
package com.lanvovex.privatebackup.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.TextUtils;
import android.widget.Button;

import com.lanvovex.privatebackup.R;
import com.lanvovex.privatebackup.receiver.SMSReceiver;
import com.lanvovex.privatebackup.service.BackupRestoreService;
import com.lanvovex.privatebackup.util.AppPreferences;
import com.lanvovex.privatebackup.util.MbrLogger;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class RevertToPreDefSMSActivity extends Activity {
	private static final String logTag = RevertToPreDefSMSActivity.class.getSimpleName();
	
	private Button nextButton = null;

	@Override
	public void onBackPressed() {		
		//Stay here!
		//Can't return to previous page, make sure use change back default SMS app.
		MbrLogger.info(logTag, "SetAsDefSMSActivity onBackPressed()");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// finish() does not end onCreate, so the layout and the button listener are still set up
		// after each early finish.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{	
			if(AppPreferences.getString(this, "default_sms_app") == null)
			{
				MbrLogger.info(logTag, "DefaultSMSApp is null, finish().");
				finish();
			}
		}
		else
		{
			finish();
		}
		
		if(BackupRestoreService.isRunning() && "restore".equals(AppPreferences.getString(this.getApplicationContext(), "run_type")))
		{
			MbrLogger.info(logTag, "Restoring..., finish().");
			finish();
		}
		
		setContentView(R.layout.revert_pre_default_sms_app);

		{
			nextButton = (Button) findViewById(R.id.next_btn);
			nextButton.setOnClickListener(new ChangeDefaultSmsClickListener(this));// 監聽事件

		}
	}
	@Override
	public void onResume()
	{
		super.onResume();
		MbrLogger.info(logTag, "SetAsDefSMSActivity Resume()");

		// Matching means the switch back is done, so the saved package is cleared and this screen
		// closes.
		if(TextUtils.equals(Telephony.Sms.getDefaultSmsPackage(this), AppPreferences.getString(this, "default_sms_app")))
		{
			AppPreferences.putString(this, "default_sms_app", null);
			SMSReceiver.cancelNotification(RevertToPreDefSMSActivity.this);
			finish();
		}
	}
}
