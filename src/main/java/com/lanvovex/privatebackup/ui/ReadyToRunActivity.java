/*
 * Shows the backup or restore categories that the caller allows and lets the user pick among them
 * while a background service prepares each picked category. The intent extras decide the mode,
 * which categories are listed and which start checked. Taps on the list send PrepareAppend or
 * PrepareRemove requests to BackupRestoreService. Helper objects built with this activity (the
 * prepare receiver, the service connection and the click and dialog listeners) drive the list
 * through updateItemCount, setItemState, toggleItem and showDialogForCode. refreshSelection keeps
 * the start button off until no item is Waiting or Checking and at least one is selected. startRun
 * saves the chosen bits, sends the run action and hands over to RunningActivity.
 */
package com.lanvovex.privatebackup.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvovex.privatebackup.R;
import com.lanvovex.privatebackup.b.CheckStatus;
import com.lanvovex.privatebackup.b.DataType;
import com.lanvovex.privatebackup.b.TaskEvent;
import com.lanvovex.privatebackup.service.BackupRestoreService;
import com.lanvovex.privatebackup.service.BackupServiceApi;
import com.lanvovex.privatebackup.util.AppPreferences;
import com.lanvovex.privatebackup.util.MbrLogger;

import java.util.ArrayList;

public class ReadyToRunActivity extends android.support.v7.app.AppCompatActivity {
	static final String logTag = ReadyToRunActivity.class.getSimpleName();
	/**
	 * Picks the message of dialog 100: 1 gives the no-wifi text, 2 the not-plugged-in text, and
	 * any other value the schedule text.
	 */
	int usageReason;
	private BroadcastReceiver prepareReceiver;
    BackupServiceApi backupBinder;
    /**
     * Created with the activity; initViews binds it and onDestroy unbinds it.
     */
    ServiceConnection serviceConnection = new BackupServiceConnection(this);
    
  //view items
    private Button backupButton;
    private TextView titleView;
    private TextView tipView;
    private ListView listView;
    private boolean backupMode;
    SelectItemsAdapter adapter;
    /**
     * One SelectableItem per listed category, in the order DataType.typesFor returns them; it is a
     * raw list, so every read casts.
     */
    ArrayList itemList;
    /**
     * Integer masks of the items that are selected and not errored, rebuilt from scratch by each
     * refreshSelection.
     */
    private ArrayList selectedItems;
    /**
     * True only once no item is Waiting or Checking; set by updateReadyState.
     */
    boolean allReady = false; 
    /**
     * Sum of the selected masks, written by saveSelectedBits and then read by sendAction and
     * startRun.
     */
    private int categoryBits;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ready_to_backup);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();
        // The "mode" extra must be present, since equals is called on it; any value other than
        // "backup" puts the screen in restore mode.
        backupMode = intent.getStringExtra("mode").equals("backup");
        // initViews has to run first because it creates itemList, selectedItems and the views that
        // setupItems and setListeners use.
        initViews();
        // A missing extra defaults to 0.
        setupItems(intent.getIntExtra("eligable_items", 0), intent.getIntExtra("select_items", 0));
        setListeners();
	}
    
    // after UI initialized; setup items based on selected categories
	private void setupItems(int categories, int selectedCategories) {
		SelectableItem item;
		boolean checked;
		// checked is true when type.matches reports the type as part of the preselected bits.
		for(DataType type : DataType.typesFor(categories)) {
			item = new SelectableItem();
			checked = type.matches(selectedCategories);
			switch(type) {
			case contact:
				item.setErrored(false);
				item.setLabel(getString(R.string.itemtitle_contact));
				item.setEnabledIcon(R.drawable.ic_contacts_selected);
				item.setDisabledIcon(R.drawable.ic_contacts_unselected);
				break;
			case calendar:
				item.setErrored(false);
				item.setLabel(getString(R.string.itemtitle_calendar));
				item.setEnabledIcon(R.drawable.ic_calendar_selected);
				item.setDisabledIcon(R.drawable.ic_calendar_unselected);
				break;
			case call_history:
				item.setErrored(false);
				item.setLabel(getString(R.string.itemtitle_callhis));
				item.setEnabledIcon(R.drawable.ic_callhis_selected);
				item.setDisabledIcon(R.drawable.ic_callhis_unselected);
				break;
			case text_history:
				item.setErrored(false);
				item.setLabel(getString(R.string.itemtitle_smshis));
				item.setEnabledIcon(R.drawable.ic_smshis_selected);
				item.setDisabledIcon(R.drawable.ic_smshis_unselected);
				
				break;
			case image:
				item.setErrored(false);
				item.setLabel(getString(R.string.itemtitle_photos));
				item.setEnabledIcon(R.drawable.ic_photo_selected);
				item.setDisabledIcon(R.drawable.ic_photo_unselected);
				break;
			case audio:
				item.setErrored(false);
				item.setLabel(getString(R.string.itemtitle_music));
				item.setEnabledIcon(R.drawable.ic_music_selected);
				item.setDisabledIcon(R.drawable.ic_music_unselected);
				break;
			case video:
				item.setErrored(false);
				item.setLabel(getString(R.string.itemtitle_videos));
				item.setEnabledIcon(R.drawable.ic_video_selected);
				item.setDisabledIcon(R.drawable.ic_video_unselected);
				break;
			}
			item.setCheckable(true); // allow the checkbox to display
			
			// Counts stay at zero until updateItemCount reports real numbers.
			item.setCount(0);
			item.setTotalItems(0);
			item.setBackupInfo(type);

			// An errored item starts unselected and Disabled. Otherwise a checked item starts
			// Waiting, which keeps allReady false until its preparation reports back, and an
			// unchecked one starts None.
			if(item.hasError()) {
				MbrLogger.info(logTag, item.getLabel() + "Set as Disable");
				item.setSelected(false);
				item.setStatus(CheckStatus.Disabled);
			} else {
				item.setSelected(checked);
				item.setStatus(checked ? CheckStatus.Waiting 
						: CheckStatus.None);
			}
			itemList.add(item);
		}
		// The adapter is built only after the list is filled, and refreshSelection then sets the
		// first button state, which stays disabled while any item is Waiting.
		adapter = new SelectItemsAdapter(this, itemList);
		listView.setAdapter(adapter);

		refreshSelection();
	}

    private void sendAction(TaskEvent event) {
		// categoryBits must already hold the current selection; startRun calls saveSelectedBits
		// just before this.
		Intent intent = new Intent(this, BackupRestoreService.class);
		intent.putExtra("action_type", event);
		intent.putExtra("category_bits", categoryBits);
		intent.putExtra("device_name", AppPreferences.getString(this, "device_name"));
		startService(intent);
	}
    
   // add a category
	private void prepareCategory(DataType type) {
		// Asks the service to add this one category to the preparation.
		Intent intent = new Intent(this, BackupRestoreService.class);
		intent.putExtra("action_type", TaskEvent.PrepareAppend);
		intent.putExtra("category", type);
		startService(intent);
	}
	
	// update UI based on items 
	final void updateItemCount(DataType type, int count, long fileSize, int totalItems) {
		// Updates only the first item of the given type. If no item has that type, the list is
		// still redrawn and the selection recomputed.
		SelectableItem backupInfo;
		for(int i = 0, n = itemList.size(); i < n; i++) {
			backupInfo = (SelectableItem) itemList.get(i);
			if(!backupInfo.getBackupInfo().equals(type))
				continue;
			
			backupInfo.setCount(count);
			backupInfo.setTotalItems(totalItems);
			// Only media types pass their file size, so other types never show a size in
			// parentheses.
			backupInfo.setDisplayText(describeItem(type, count, type.isMedia() 
					? fileSize : 0, totalItems));
			// count is reduced to a 0/1 flag: for example, 7 new items give 1, so the item becomes
			// selected and checkable, while 0 new items leave it unselected and uncheckable.
			count = count > 0 ? 1 : 0;
			if (backupInfo.hasError()){
				backupInfo.setSelected(false);
			}else{
				backupInfo.setSelected(count > 0);
			}
			backupInfo.setCheckable(count > 0);
			break;
		}
		
		// Redraws and recomputes the selection even when the loop found nothing.
		adapter.notifyDataSetChanged();
		refreshSelection();
	}
	
	void setItemState(DataType type, CheckStatus state) {
		SelectableItem backupInfo;
		for(int i = 0, n = itemList.size(); i < n; i++) {
			backupInfo = (SelectableItem) itemList.get(i);
			// The scan stops at the first errored item in list order, so types placed after it are
			// not updated.
			if(backupInfo.hasError())
				break;
			if(backupInfo.getBackupInfo() != type) 
				continue;
			
			backupInfo.setStatus(state);
			// A Disabled item can no longer be checked and shows the restore "nothing found" text.
			// Readiness is not recomputed here; only the list is redrawn.
			if(state == CheckStatus.Disabled) {
				backupInfo.setCheckable(false);
				backupInfo.setDisplayText(getString(R.string.restore_item_nothing_found));
			}
			break;
		}
		
		adapter.notifyDataSetChanged();
	}
	
	synchronized void toggleItem(SelectableItem item) {
		// The selection flips first, and each branch below reads the new value together with the
		// current status. For example, tapping an unselected item in state None selects it, sends
		// PrepareAppend and moves it to Waiting.
		item.setSelected(!item.isSelected());
		// switch according to state
		if(item.getStatus() == CheckStatus.None) {
			// nothing is executed, so request preparation
			if (item.isSelected()){
				prepareCategory(item.getBackupInfo());
				item.setStatus(CheckStatus.Waiting);
			}
		} else if (item.getStatus() == CheckStatus.Waiting) {
			// second click, so cancel its pending preparation
			if(item.isSelected()) {
				// Waiting and reselected: the append request is sent again and the status stays
				// Waiting.
				prepareCategory(item.getBackupInfo());
			} else {
				removeCategory(item.getBackupInfo());
				item.setStatus(CheckStatus.None);
			}
		} else if (item.getStatus() == CheckStatus.Checking) {
			// preparation is in progress, so cancel its preparation
			if(!item.isSelected()) {
				// While Checking, only deselecting has an effect; reselecting sends nothing.
				removeCategory(item.getBackupInfo());
				item.setStatus(CheckStatus.None);
			}
		} else if (item.getStatus() == CheckStatus.Disabled) {
			// can't select disabled items
			item.setSelected(false);
		} else if(item.getStatus() == CheckStatus.Finished) {
			// preparation is completed, so can lazy toggle only
			if(item.isSelected()) {
				// Finished items only add or remove the category again, and their status stays
				// Finished.
				prepareCategory(item.getBackupInfo());
			} else {
				removeCategory(item.getBackupInfo());
			}
		}
	}
	
	private String describeItem(DataType type, int count, long fileSize,
			int total) {
		// In backup mode with new items, backup_item_desc is filled with "count insert", an
		// optional size and "total total". For example, count 3, size 0 and total 10 give an empty
		// size part.
		String desc = "";
		if(backupMode) {
			if(count > 0) {
				String strNewItem = count + " " + getString(R.string.insert);
				String strTotal = total + " " + getString(R.string.total);
				String tempsize = fileSize > 0 ? ("(" + ScheduleHelper
						.formatBytes(this.getApplication(), fileSize) + ")") : "";
				desc = String.format(
						getString(R.string.backup_item_desc),
						strNewItem, tempsize, 
						strTotal);
			} else {
				// In backup mode with no new items, the text shows the total already backed up, or
				// the "nothing found" text when the total is 0 as well.
				desc = total > 0 ? total + " " + getString(R.string.already_backed_up)
					: getString(R.string.backup_item_nothing_found);
			}
		} else {
			String strNewItem = "", strTotal = "";
			// In restore mode, count picks the text: 0 gives the "nothing found" text, 1 the
			// singular label and any larger count the plural label.
			if(count == 0) {
				strTotal = getString(R.string.restore_item_nothing_found);
			} else if(count == 1) {
				strNewItem = (count + " " + getString(R.string.different_item));
			} else {
				strNewItem = (count + " " + getString(R.string.different_items));
			}
			String tempsize = fileSize > 0 ? ("(" + ScheduleHelper
					.formatBytes(this.getApplication(), fileSize) + ")") : "";
			// Only a nonzero count is formatted through restore_item_desc; for 0 the "nothing
			// found" text from above is kept.
			if(count != 0) {
				strTotal = String.format(
						getString(R.string.restore_item_desc),
						strNewItem, tempsize);
			}
			desc = strTotal;
		}
		
		return desc;
	}
	
	// shows the dialog that matches a prepare error code
	void showDialogForCode(int resultCode) {
		// Each handled code opens a fixed dialog id built in onCreateDialog. Code 10 retries at
		// once with no dialog, and codes not listed are ignored.
		switch(resultCode) {
		case 1:
			showDialog(103);
			break;
		case 3:
			showDialog(102);
			break;
		case 10:
			// immediate retry
			ScheduleHelper.sendServiceAction(this, TaskEvent.PrepareRetry);
			break;
		case 12:
			showDialog(108);
			break;
		case 53:
			showDialog(105);
			break;
		case 54:
			showDialog(106);
			break;
		}
	}

	private void removeCategory(DataType type) {
		// Asks the service to drop this category from the preparation.
		Intent intent = new Intent(this, BackupRestoreService.class);
		intent.putExtra("action_type", TaskEvent.PrepareRemove);
		intent.putExtra("category", type);
		startService(intent);
	}

	final void stopPreparing() {
		// Only asks the service to stop; this activity does not finish here.
		Intent intent = new Intent(this, BackupRestoreService.class);
		intent.putExtra("action_type", TaskEvent.PrepareStop);
		startService(intent);
	}
    /******************************************************************************************************
     * To deal with the UI thread start
     ******************************************************************************************************/
	private void initViews() {
		// The receiver is registered here and unregistered in onDestroy.
		registerPrepareReceiver();
		
		listView = (ListView)findViewById(android.R.id.list);
		titleView = (TextView)findViewById(R.id.tv_title);
		tipView = (TextView) findViewById(R.id.tv_tip);
		backupButton = (Button)findViewById(R.id.btn_backup);
		// The button stays off until updateBackupButton sees allReady and at least one selection.
		backupButton.setEnabled(false);
		/* update tittle message according to UI start */
		if(!backupMode) {
			titleView.setText(R.string.ready_to_restore);
			tipView.setText(R.string.restore_searching);
			backupButton.setText(R.string.start_restore);
		}
		/* update tittle message according to UI end */
		selectedItems = new ArrayList();
		// Both lists must exist before setupItems and refreshSelection run.
		itemList = new ArrayList();
		allReady = false;

		Intent service = new Intent(this, BackupRestoreService.class);
		// If binding fails, the activity leaves for BackupRestoreActivity, but onCreate still goes
		// on to setupItems and setListeners.
		if(!bindService(service, serviceConnection, Context.BIND_AUTO_CREATE)) {
			MbrLogger.error(logTag, "bind service fail");
			goToBackupRestore();
		}		
	}
	
	private void updateReadyState() {
		SelectableItem backupInfo;
		// The first Waiting or Checking item makes the screen not ready and ends the scan. Every
		// other status counts as ready, and an empty list counts as ready.
		for(int i = 0, n = itemList.size(); i < n; i++) {
			backupInfo = (SelectableItem) itemList.get(i);
			MbrLogger.info(logTag, backupInfo.getBackupInfo().name() + " "
					+ backupInfo.getStatus());
			if(backupInfo.getStatus() == CheckStatus.Checking 
					|| backupInfo.getStatus() == CheckStatus.Waiting) {
				allReady = false;
				return;
			}
		}
		
		allReady = true;
	}

	final synchronized void refreshSelection() {
		// Errored and unselected items are skipped, and each remaining item adds its type mask.
		selectedItems.clear();
		SelectableItem backupInfo;

		for(int i = 0, n = itemList.size(); i < n; i++) {
			backupInfo = (SelectableItem) itemList.get(i);
			if(backupInfo.hasError()){
				continue;
			}
			if(!backupInfo.isSelected()) {
				continue;
			}

			selectedItems.add(backupInfo.getBackupInfo().getMask());

		}
		// Readiness must be updated before the button, because updateBackupButton reads both
		// allReady and selectedItems.
		updateReadyState();
		updateBackupButton();
	}

	private void saveSelectedBits() {
		// The masks are added together: masks 1 and 4 give 5. The result is stored under a key
		// that depends on the mode.
		categoryBits = 0;
		for(Object bits : selectedItems) {
			categoryBits += ((Integer)bits).intValue();
		} 
		String key = backupMode ? "backup_items"
				: "restore_items";
		AppPreferences.putInt(this, key, categoryBits);
	}
	
	final void updateBackupButton() {
		// Requires both that every preparation has settled and that at least one item is selected.
		boolean enabled = allReady && selectedItems.size() > 0;
		backupButton.setEnabled(enabled);
		ScheduleHelper.updateButtonColor(this, backupButton, enabled);
	}
	
	@SuppressLint("NewApi")
	final void startRun() {

		// Default App
		if (!backupMode && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)) {
			boolean restoreSMS = false;

			for ( SelectableItem item : (ArrayList<SelectableItem>) itemList) {
				if (item.isSelected()
						&& item.getBackupInfo() == DataType.text_history) {

					restoreSMS = true;
					break;
				}
			}
			Context context = getApplication();
			final String myPackageName = context.getPackageName();
			if (restoreSMS
					&& !myPackageName.equals(
							Telephony.Sms.getDefaultSmsPackage(context))) {
				Intent i = new Intent();
				i.setClass(this, SetAsDefSMSActivity.class);
				startActivityForResult(i, 1001);
				return;
			}
		}

		// The bits must be saved first because sendAction and the RunningActivity intent read
		// categoryBits.
		saveSelectedBits();		
		sendAction(backupMode ? TaskEvent.BackupRun : TaskEvent.RestoreRun);
		Intent intent = new Intent();
		intent.setClass(this.getApplicationContext(),
				RunningActivity.class);
		intent.putExtra("category_bits", categoryBits);
		startActivity(intent);
		// Finishing removes this screen, so going back from the running screen does not return
		// here.
		finish();
	}

	/************ prepare broadcast receiver start ************************/
	private void registerPrepareReceiver() {
		// Listens for five prepare actions through LocalBroadcastManager on the application
		// context, the same instance used to unregister.
		prepareReceiver = new PrepareStateReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.pelsavio.backuprestore.action.preparing");
		filter.addAction("com.pelsavio.backuprestore.action.prepare_error");
		filter.addAction("com.pelsavio.backuprestore.action.prepare_stopped");
		filter.addAction("com.pelsavio.backuprestore.action.prepared");
		filter.addAction("com.pelsavio.backuprestore.action.prepare_complete");
		LocalBroadcastManager.getInstance(this.getApplicationContext()).registerReceiver(prepareReceiver, filter);
	}
	
	private void unregisterPrepareReceiver() {
		// The null check and the reset make a second unregister call do nothing.
		if(prepareReceiver != null) {
			LocalBroadcastManager.getInstance(this.getApplicationContext()).unregisterReceiver(prepareReceiver);
			prepareReceiver = null;
		}
	}

	/************ prepare broadcast receiver end ************************/
	private void setListeners() {
		listView.setOnItemClickListener(new ItemClickListener(this));
		backupButton.setOnClickListener(new BackupStartListener(this));
	}
	/******************************************************************************************************
     * To deal with the UI thread end
     ******************************************************************************************************/
	
	/******************************************************************************************************
     * transition to other UI interface start
     ******************************************************************************************************/
	final void goToBackupRestore() {
		// Restore mode asks BackupRestoreActivity to open tab 1; backup mode passes no tab.
		Intent intent = new Intent(this, BackupRestoreActivity.class);
		if(!backupMode) {
			intent.putExtra("tab", 1);
		}
		
		startActivity(intent);
		finish();
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	protected void onActivityResult(int requestCode,
			int resultCode, Intent data) {
		// Any other result, including a cancel, leaves this screen as it is.
		if (requestCode == 1001 && (resultCode == RESULT_OK)) {
			{// check again
				// This only logs the current default package; startRun checks it again and reopens
				// the prompt if it is still not this app.
				Context context = getApplicationContext();
				MbrLogger.info(
						logTag,
						"Default SMS app:"
								+ Telephony.Sms
										.getDefaultSmsPackage(context));
			}

			startRun();
		}
	}
	/******************************************************************************************************
     * transition to other UI interface end
     ******************************************************************************************************/

	/******************************************************************************************************
     * 提示框相关的处理 start
     ******************************************************************************************************/
	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds the dialogs requested by id through showDialog. An id not handled here returns
		// null. Every dialog is non-cancelable, so the user must press a button.
		AlertDialog dialog = null;
		switch(id) {
		case 101:
			dialog = new AlertDialog.Builder(this)
				.setMessage(R.string.sdcard_unavailable_dialog_backup_desc)
				.setTitle(R.string.sdcard_unavailable_dialog_title)
				.setCancelable(false)
				.setPositiveButton(R.string.dialog_continue, 
						new ResumeListener(this))
				.setNegativeButton(R.string.cancel, new DismissListener(this))
				.create();
			break;
		case 100:
			dialog = new AlertDialog.Builder(this)
				// wifi
				.setMessage(usageReason == 1 ? R.string.usage_no_wifi_dialog_desc : 
						// charger
						(usageReason == 2 ? R.string.usage_not_plugin_dialog_desc : 
							// schedule
							R.string.usage_notification_dialog_desc)
						)
				.setTitle(R.string.usage_notification_dialog_title)
				.setCancelable(false)
				.setPositiveButton(R.string.dialog_continue,
						new StorageCheckListener(this))
				.setNegativeButton(R.string.cancel, new ReturnListener(this))
				.create();
			break;
		case 103:
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.can_not_server_desc)
				.setMessage(R.string.internet_error_dialog_desc)
				.setCancelable(false)
				.setPositiveButton(R.string.try_again, 
						new RetryPrepareListener(this))
				.setNegativeButton(R.string.cancel, 
						new StopPrepareListener(this))
				.create();	
			break;
		case 102:
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.can_not_server_desc)
				.setMessage(R.string.unable_contact_server_dialog_desc)
				.setCancelable(false)
				.setPositiveButton(R.string.try_again, 
						new RetryPrepareDialogListener(this))
				.setNegativeButton(R.string.cancel, 
						new StopPrepareDialogListener(this))
				.create();	
			break;
		case 105:
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.not_enough_space_dialog_title)
				.setMessage(R.string.not_enough_space_dialog_desc)
				.setCancelable(false)
				.setPositiveButton(R.string.try_again, 
						new RetryPrepareConfirmListener(this))
				.setNegativeButton(R.string.cancel, 
						new StopPrepareConfirmListener(this))
				.create();	
			break;
		case 106:
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.result_failed_type_sdcard_space)
				.setMessage(R.string.not_enough_space_dialog_desc)
				.setCancelable(false)
				.setPositiveButton(R.string.try_again, 
						new RetryPrepareAckListener(this))
				.setNegativeButton(R.string.cancel, 
						new StopPrepareAckListener(this))
				.create();	
			break;
		case 108:
			dialog = new AlertDialog.Builder(this)
				.setMessage(R.string.max_client_dialog_desc)
				.setTitle(R.string.max_client_dialog_title)
				.setCancelable(false)
				.setNeutralButton(R.string.ok, new CloseListener(this))
				.create();
			break;
		case 109:
			dialog = new AlertDialog.Builder(this)
				.setMessage(Html.fromHtml(getString(R.string.generic_error_dialog_desc)))
				.setTitle(R.string.generic_error_dialog_title)
				.setCancelable(false)
				.setNeutralButton(R.string.ok, new FinishListener(this))
				.create();
			break;
		default:
		}
		
		return dialog;
	}
	
	/******************************************************************************************************
     * 提示框相关的处理 end
     ******************************************************************************************************/
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (serviceConnection != null) {
			// Releases the binding made in initViews.
			unbindService(serviceConnection);
		} else {
			serviceConnection = null;
		}
		unregisterPrepareReceiver();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch(keyCode) {
		// Back only sends PrepareStop; super is not called and handled stays false.
		case KeyEvent.KEYCODE_BACK:
			stopPreparing();
			break;
		default: handled = super.onKeyDown(keyCode, event);
		}
		
		return handled;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch(item.getItemId()) {
		case android.R.id.home:
			// Up sends PrepareStop and reports the event as handled; the activity is not finished
			// here.
			stopPreparing();
			handled = true;
			break;
		default: handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
}
