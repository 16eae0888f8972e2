/*
 * Shows the devices that have backups in the cloud, one at a time, and offers to restore the one
 * selected. onResume sets the loading stage and calls loadFileList, which scans the base URI
 * stored under "mobile_filesview". handleResponse sends that device listing to parseDevices and
 * then setStage(STAGE_BACKUP_FINISHED), which sorts the list, selects the current device and scans
 * that device's folder; the reply reaches handleSubDirectory, which records the data types and
 * shows time and size. The side clouds call showNextDevice/showPreviousDevice, which build a fresh
 * page with createDevicePage and swap it into the ViewFlipper. deviceList, selectedIndex,
 * deviceListLoaded and fileListTask are shared by all of these.
 */
package com.lanvovex.privatebackup.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lanvovex.privatebackup.R;
import com.lanvovex.privatebackup.b.DataType;
import com.lanvovex.privatebackup.util.AnimationUtil;
import com.lanvovex.privatebackup.util.AppPreferences;
import com.lanvovex.privatebackup.util.MbrLogger;
import com.lanvovex.privatebackup.util.NetworkUtil;
import com.pelsavio.neutron.NeutronSession;
import com.pelsavio.neutron.response.FileNode;
import com.pelsavio.neutron.response.SearchResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Implements RunningCallback through the onRefresh, onToggle and onDismiss overrides below; the
 * host activity must also implement UiListener (checked in onAttach).
 */
public class CloudRestoreFragment extends Fragment implements RunningCallback {

	/**
	 * Stage codes read only by setStage's switch; any other value hits the default branch and
	 * changes nothing.
	 */
	private static final int STAGE_DEVICENAME_LOADING = 2001;
	private static final int STAGE_NO_BACKUP = 2002;
	private static final int STAGE_DEVICENAME_FINISHED = 2003;
	private static final int STAGE_BACKUP_LOADING = 2004;
	private static final int STAGE_BACKUP_FINISHED = 2005;
	private static final int STAGE_ERROR = 2006;
	private TextView leftDeviceNameTextView, rightDeviceNameTextView,
			deviceNameTextView;
	private TextView timeTextView, storageTextView, cannotConnectDescTextView;
	private FrameLayout cloudRestoreLayout;
	private ImageView leftCloudImageView, rightCloudImageView, phoneImageView,
			pointerImageView, busyProgressImageView, contactImageView,
			textHistoryImageView, callHistoryImageView, photoImageView,
			musicImageView, videoImageView, calendarImageView;
	private LinearLayout leftDeviceLayout, rightDeviceLayout,
			restoreLoadingLayout, restoreFinishedLayout, restoreMainLayout,
			noBackupLayout;
	private Button restoreButton, tryAgainButton;
	private RelativeLayout errorLayout, belowCloudRestoreLayout;
	private ViewFlipper viewFlipper;
	/**
	 * One FileEntry per device folder; after a full listing it is sorted by
	 * FileEntryDateComparator, and RestoreButtonClickListener reads it together with
	 * selectedIndex.
	 */
	ArrayList<FileEntry> deviceList = new ArrayList<FileEntry>();

	private LayoutInflater inflater;
	/**
	 * True once the device list has been received. onResume() refetches the list only while this is
	 * false; onRefresh and onToggle clear it.
	 */
	private boolean deviceListLoaded = false;

	/**
	 * Position in deviceList of the device on screen; the navigation methods change it without a
	 * bounds check, so every deviceList.get(selectedIndex) depends on callers keeping it in range.
	 */
	int selectedIndex;
	/**
	 * The scan whose reply is expected; showNextDevice and showPreviousDevice cancel it before
	 * replacing it, and onDestroy cancels it.
	 */
	ScanAsyncTask fileListTask;

	UiListener uiListener;

	/**
	 * Taken from the spinner of the page most recently built by createDevicePage, so it is
	 * replaced on every rebuild.
	 */
	AnimationDrawable busyAnimation;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Kept for createDevicePage, which inflates new pages later, during navigation and after
		// each listing.
		this.inflater = inflater;
		View v = inflater
				.inflate(R.layout.restore_main, container, false /* attachToRoot */);

		// bindViews also builds and adds the first device page, so the page-level fields are set
		// before onResume calls setStage.
		bindViews(v);

		return v;
	}

	@Override
	public void onRefresh() {
		deviceListLoaded = false;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement UiListener fails here, at attach time, with a clearer
			// message, rather than at the first callback.
			uiListener = (UiListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement UiListener");
		}
	}

	private void loadFileList() {
		// Without an auth token no scan starts; the UI stays in the loading stage that onResume
		// set, and the host is told the service is unavailable.
		if (NeutronSession.getInstance().authToken == null) {
			uiListener.onServiceUnavailable();
			return;
		}

		String uri = AppPreferences.getString(getActivity(),
				"mobile_filesview");
		// If the preference is missing, nothing is started and the loading stage stays on screen.
		if (uri != null) {
			fileListTask = new ScanAsyncTask(this);
			// The second argument lists displayModified and humyotreesize, which match the
			// node.modified and humyotreeSize fields that parseDevices reads; the per-device scans
			// pass an empty string instead.
			fileListTask.execute(uri, "displayModified,humyotreesize");
		}
	}

	/**
	 * Inflates a new restore_item page without attaching it (viewFlipper only supplies its
	 * LayoutParams) and points the page-level fields (cloudRestoreLayout, loading/finished
	 * layouts, icons, busyAnimation) at it, so later setStage and updateBackupIcons calls act on
	 * this page. It also fills the header views bound in bindViews: device name and the neighbour
	 * labels.
	 */
	private View createDevicePage() {
		View v = inflater.inflate(R.layout.restore_item, viewFlipper, false);

		cloudRestoreLayout = (FrameLayout) v
				.findViewById(R.id.cloud_restore_layout);
		busyProgressImageView = (ImageView) v
				.findViewById(R.id.restore_busy_progress_imageview);
		// The animation resource must be set as the background before getBackground can be cast to
		// AnimationDrawable.
		busyProgressImageView.setBackgroundResource(R.anim.restore_busy_anim);
        busyAnimation = (AnimationDrawable) busyProgressImageView.getBackground();

		
		restoreLoadingLayout = (LinearLayout) v
				.findViewById(R.id.restore_loading_layout);
		restoreFinishedLayout = (LinearLayout) v
				.findViewById(R.id.restore_finished_layout);

		calendarImageView = (ImageView) v
				.findViewById(R.id.restore_item_calendar_imageview);
		callHistoryImageView = (ImageView) v
				.findViewById(R.id.restore_item_callhistory_imageview);
		contactImageView = (ImageView) v
				.findViewById(R.id.restore_item_contact_imageview);
		musicImageView = (ImageView) v
				.findViewById(R.id.restore_item_music_imageview);
		photoImageView = (ImageView) v
				.findViewById(R.id.restore_item_photo_imageview);
		textHistoryImageView = (ImageView) v
				.findViewById(R.id.restore_item_texthistory_imageview);
		videoImageView = (ImageView) v
				.findViewById(R.id.restore_item_video_imageview);

		MbrLogger.info(getTag(), "mDeviceNameArray Size: " + deviceList.size());
		MbrLogger.info(getTag(), "Current mSelectedDevice: " + selectedIndex);

		if (deviceList.size() == 0) {
			leftCloudImageView.setVisibility(View.GONE);
			leftDeviceNameTextView.setVisibility(View.GONE);
			rightCloudImageView.setVisibility(View.GONE);
			rightDeviceNameTextView.setVisibility(View.GONE);
		} else {

			// now it try to set up view
			final String currentDeviceName = AppPreferences.getString(getActivity(),
					"device_name");

			// The entry matching the stored device_name gets the "this device" suffix.
			if (currentDeviceName.equals(deviceList.get(selectedIndex).name))
				deviceNameTextView.setText(deviceList.get(selectedIndex).name
						+ " (" + getString(R.string.this_device) + ")");
			else
				deviceNameTextView.setText(deviceList.get(selectedIndex).name);

			// Cleared until showTime and showStorageSize fill them for this device.
			storageTextView.setText("");
			timeTextView.setText("");

			// Neighbour labels show the entries on each side. With three devices: index 1 shows
			// entries 0 and 2; index 0 hides the left side and shows entry 1 on the right; index 2
			// hides the right side and shows entry 1 on the left. With one device, index 0 finds
			// no right neighbour, so both sides are hidden. INVISIBLE keeps their space in the
			// layout.
			if (selectedIndex > 0 && selectedIndex < deviceList.size() - 1) {

				leftCloudImageView.setVisibility(View.VISIBLE);
				rightCloudImageView.setVisibility(View.VISIBLE);

				leftDeviceNameTextView.setVisibility(View.VISIBLE);
				leftDeviceNameTextView.setText(deviceList
						.get(selectedIndex - 1).name);

				rightDeviceNameTextView.setVisibility(View.VISIBLE);
				rightDeviceNameTextView.setText(deviceList
						.get(selectedIndex + 1).name);

			} else if (selectedIndex == 0) {

				leftCloudImageView.setVisibility(View.INVISIBLE);
				leftDeviceNameTextView.setVisibility(View.INVISIBLE);

				if (selectedIndex + 1 <= deviceList.size() - 1) {

					rightCloudImageView.setVisibility(View.VISIBLE);
					rightDeviceNameTextView.setVisibility(View.VISIBLE);
					rightDeviceNameTextView.setText(deviceList
							.get(selectedIndex + 1).name);
				} else {
					rightCloudImageView.setVisibility(View.INVISIBLE);
					rightDeviceNameTextView.setVisibility(View.INVISIBLE);
				}
			} else if (deviceList.size() - 1 == selectedIndex) {

				rightCloudImageView.setVisibility(View.INVISIBLE);
				rightDeviceNameTextView.setVisibility(View.INVISIBLE);

				if (selectedIndex - 1 >= 0) {
					leftCloudImageView.setVisibility(View.VISIBLE);
					leftDeviceNameTextView.setVisibility(View.VISIBLE);
					leftDeviceNameTextView.setText(deviceList
							.get(selectedIndex - 1).name);
				} else {
					leftCloudImageView.setVisibility(View.INVISIBLE);
					leftDeviceNameTextView.setVisibility(View.INVISIBLE);
				}
			}
		}

		return v;
	}

	/**
	 * Moves one device to the right. The right cloud is visible, and so clickable, only when a
	 * next entry exists, which keeps the increment within the list.
	 */
	final void showNextDevice() {

		selectedIndex++;

		View nextView = createDevicePage();
		FileEntry entry = deviceList.get(selectedIndex);

		// No data types cached for this device yet, so its folder is fetched at base URI plus
		// Uri.encode(name); a name of "My Phone" is appended as "My%20Phone". The previous scan is
		// cancelled first, and handleSubDirectory also ignores replies whose root name is not the
		// selected device.
		if (entry.children.size() == 0) {
			setStage(STAGE_DEVICENAME_LOADING);

			String uri = AppPreferences.getString(getActivity(),
					"mobile_filesview");

			if (fileListTask != null) {
				fileListTask.cancel(true);
			}
			fileListTask = new ScanAsyncTask(this);
			fileListTask
					.execute(
							uri
									+ Uri.encode(deviceList
											.get(selectedIndex).name), "");

		} else {
			// Cached entry: time and size are shown at once from the stored values, without a
			// network call.
			showTime(entry.timestamp);

			showStorageSize(entry.size);

			setStage(STAGE_DEVICENAME_FINISHED);
		}

		// The new page is added before showNext so there is a second child to flip to; removing
		// child 0 afterwards leaves the flipper holding only the current page.
		android.view.ViewGroup.LayoutParams p = nextView.getLayoutParams();
		viewFlipper.addView(nextView, p);
		viewFlipper.setInAnimation(AnimationUtil.createSlideInFromRight());
		leftDeviceLayout.startAnimation(AnimationUtil
				.createSlideInFromRight());
		rightDeviceLayout.startAnimation(AnimationUtil
				.createSlideInFromRight());
		viewFlipper.showNext();
		viewFlipper.removeViewAt(0);
	}

	/**
	 * Mirror of showNextDevice that moves one device to the left; the left cloud shows only when
	 * selectedIndex is above 0, and the pages slide in from the left.
	 */
	final void showPreviousDevice() {

		selectedIndex--;

		View nextView = createDevicePage();
		FileEntry entry = deviceList.get(selectedIndex);

		if (entry.children.size() == 0) {
			setStage(STAGE_DEVICENAME_LOADING);
			String uri = AppPreferences.getString(getActivity(),
					"mobile_filesview");
			if (fileListTask != null) {
				fileListTask.cancel(true);
			}
			fileListTask = new ScanAsyncTask(this);
			fileListTask
					.execute(
							uri
									+ Uri.encode(deviceList
											.get(selectedIndex).name), "");

		} else {
			showTime(entry.timestamp);

			showStorageSize(entry.size);
			setStage(STAGE_DEVICENAME_FINISHED);
		}

		android.view.ViewGroup.LayoutParams p = nextView.getLayoutParams();
		viewFlipper.addView(nextView, p);
		viewFlipper.setInAnimation(AnimationUtil.createSlideInFromLeft());
		leftDeviceLayout.startAnimation(AnimationUtil
				.createSlideInFromLeft());
		rightDeviceLayout.startAnimation(AnimationUtil
				.createSlideInFromLeft());
		viewFlipper.showNext();
		viewFlipper.removeViewAt(0);
	}

	/**
	 * Returns the first index whose name exactly matches the stored device_name (case-sensitive,
	 * unlike RestoreButtonClickListener's check), or -1 if none matches; the preference is read
	 * again on each iteration.
	 */
	private int findSelectedDeviceIndex() {
		if (deviceList != null) {
			for (int i = 0; i < deviceList.size(); i++) {
				final String currentDeviceName = AppPreferences.getString(getActivity(),
						"device_name");

				if (deviceList.get(i).name.equals(currentDeviceName)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * children holds the masks of the data types found in the device folder; each icon is switched
	 * between its normal and unselected drawable according to whether its type's mask is present.
	 */
	private void updateBackupIcons() {
		FileEntry entry = deviceList.get(selectedIndex);
		ArrayList<Integer> children = entry.children;
		if (children.contains(DataType.contact.getMask())) {
			contactImageView.setImageResource(R.drawable.icon_backup_contact);
		} else {
			contactImageView
					.setImageResource(R.drawable.icon_backup_contact_unselected);
		}
		if (children.contains(DataType.calendar.getMask())) {
			calendarImageView.setImageResource(R.drawable.icon_backup_calendar);
		} else {
			calendarImageView
					.setImageResource(R.drawable.icon_backup_calendar_unselected);
		}

		if (children.contains(DataType.call_history.getMask())) {
			callHistoryImageView
					.setImageResource(R.drawable.icon_backup_callhistory);
		} else {
			callHistoryImageView
					.setImageResource(R.drawable.icon_backup_callhistory_unselected);
		}
		if (children.contains(DataType.text_history.getMask())) {
			textHistoryImageView
					.setImageResource(R.drawable.icon_backup_texthistory);
		} else {
			textHistoryImageView
					.setImageResource(R.drawable.icon_backup_texthistory_unselected);
		}
		if (children.contains(DataType.image.getMask())) {
			photoImageView.setImageResource(R.drawable.icon_backup_photo);
		} else {
			photoImageView
					.setImageResource(R.drawable.icon_backup_photo_unselected);
		}

		if (children.contains(DataType.audio.getMask())) {
			musicImageView.setImageResource(R.drawable.icon_backup_music);
		} else {
			musicImageView
					.setImageResource(R.drawable.icon_backup_music_unselected);
		}

		if (children.contains(DataType.video.getMask())) {
			videoImageView.setImageResource(R.drawable.icon_backup_video);
		} else {
			videoImageView
					.setImageResource(R.drawable.icon_backup_video_unselected);
		}
	}

	private void showTime(long timestamp) {
		// timestamp is in milliseconds (parseDevices multiplies server seconds by 1000); the
		// no-argument SimpleDateFormat uses the default pattern and locale.
		String timeStr = new SimpleDateFormat().format(timestamp);
		timeTextView.setText(timeStr);
		Animation fadeInAnimation = AnimationUtils.loadAnimation(getActivity(),
				R.anim.fade_in);
		timeTextView.startAnimation(fadeInAnimation);
	}

	/**
	 * Binds the header views from restore_main; the side clouds and labels must be bound before
	 * the closing createDevicePage call, which reads them.
	 */
	private void bindViews(View v) {

		restoreMainLayout = (LinearLayout) v
				.findViewById(R.id.restore_main_layout);
		viewFlipper = (ViewFlipper) v
				.findViewById(R.id.viewflipper_data);
		errorLayout = (RelativeLayout) v
				.findViewById(R.id.error_layout_page);
		cannotConnectDescTextView = (TextView) v
				.findViewById(R.id.cannot_connect_error_desc_textview);
		deviceNameTextView = (TextView) v
				.findViewById(R.id.restore_infomation_device_name_textview);
		storageTextView = (TextView) v
				.findViewById(R.id.restore_infomation_storage_textview);
		timeTextView = (TextView) v
				.findViewById(R.id.restore_infomation_time_textview);
		belowCloudRestoreLayout = (RelativeLayout) v
				.findViewById(R.id.below_cloud_restore_layout);
		pointerImageView = (ImageView) v
				.findViewById(R.id.restore_pointer);
		phoneImageView = (ImageView) v
				.findViewById(R.id.restore_phone);
		rightCloudImageView = (ImageView) v
				.findViewById(R.id.restore_right_cloud);
		leftCloudImageView = (ImageView) v
				.findViewById(R.id.restore_left_cloud);
		rightDeviceNameTextView = (TextView) v
				.findViewById(R.id.right_device_name_textview);
		leftDeviceNameTextView = (TextView) v
				.findViewById(R.id.left_device_name_textview);
		restoreButton = (Button) v
				.findViewById(R.id.btn_restore);
		tryAgainButton = (Button) v
				.findViewById(R.id.btn_try_again);

		noBackupLayout = (LinearLayout) v
				.findViewById(R.id.no_backup);

		leftDeviceLayout = (LinearLayout) v
				.findViewById(R.id.left_device_layout);
		rightDeviceLayout = (LinearLayout) v
				.findViewById(R.id.right_device_layout);

		restoreButton.setOnClickListener(new RestoreButtonClickListener(this));
		tryAgainButton.setOnClickListener(new ScanTryAgainClickListener(this));

		rightCloudImageView.setOnClickListener(new ScanNextDeviceClickListener(this));

		leftCloudImageView.setOnClickListener(new ScanPreviousDeviceClickListener(this));

		View nextView = createDevicePage();
		android.view.ViewGroup.LayoutParams p = nextView.getLayoutParams();

		viewFlipper.addView(nextView, p);
	}

	/**
	 * margin is in dp and applies only in landscape; portrait forces it to 0. At density 2 with
	 * margin 82: the lower block's top margin is (120 − 82) × 2 = 76 px, the pointer's is 164 px
	 * and the phone's is (82 + 44) × 2 = 252 px; in portrait these become 240, 0 and 88 px.
	 */
	private void adjustLayoutMargins(int margin) {

		final Display display = getActivity().getWindowManager()
				.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		float logicalDensity = getResources().getDisplayMetrics().density;

		int screenWidth = metrics.widthPixels;
		int screenHeight = metrics.heightPixels;
		MbrLogger.info(getTag(), "Orientation:" + display.getRotation()
				+ " Screen width:" + screenWidth + " Screen height:"
				+ screenHeight);

		// portrait mode
		if (screenWidth < screenHeight) {
			margin = 0;
		}

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) belowCloudRestoreLayout.getLayoutParams();
		layoutParams.topMargin = (int) ((10 * 12 - margin) * logicalDensity);
		belowCloudRestoreLayout.setLayoutParams(layoutParams);

		layoutParams = (RelativeLayout.LayoutParams) pointerImageView.getLayoutParams();
		layoutParams.topMargin = (int) (margin * logicalDensity);
		pointerImageView.setLayoutParams(layoutParams);

		layoutParams = (RelativeLayout.LayoutParams) phoneImageView.getLayoutParams();
		layoutParams.topMargin = (int) ((margin + 44.0) * logicalDensity);
		phoneImageView.setLayoutParams(layoutParams);

	}

	private void showStorageSize(long size) {
		String sizeStr = ScheduleHelper.formatBytes(getActivity(), size);
		storageTextView.setText(sizeStr);
		Animation fadeInAnimation = AnimationUtils.loadAnimation(getActivity(),
				R.anim.fade_in);
		storageTextView.startAnimation(fadeInAnimation);
	}

	/**
	 * Appends one entry per container node and skips the others; callers clear the list first.
	 * Names are HTML-decoded so they compare equal to the decoded root name in handleSubDirectory.
	 */
	private void parseDevices(SearchResponse res) {
		for (FileNode node : res.nodes) {
			if (node.container) {
				FileEntry entry = new FileEntry();
				entry.name = Html.fromHtml(node.name).toString();
				entry.timestamp = node.modified * 1000L;
				entry.size = node.humyotreeSize;
				deviceList.add(entry);
			}
		}
	}

	/**
	 * Switches the visible layouts for one stage. The page-level views belong to whichever page
	 * createDevicePage built last.
	 */
	private void setStage(int stage) {
		MbrLogger.debug(getTag(), "updating stage:" + stage);
		switch (stage) {
		// One device's details are loading: the spinner runs and restore is disabled. Before
		// Honeycomb, ScanAnimationStarter is posted to the spinner view's queue instead of
		// busyAnimation being started directly.
		case STAGE_DEVICENAME_LOADING:
			errorLayout.setVisibility(View.GONE);
			restoreMainLayout.setVisibility(View.VISIBLE);
			cloudRestoreLayout.setVisibility(View.VISIBLE);
			restoreLoadingLayout.setVisibility(View.VISIBLE);
			restoreFinishedLayout.setVisibility(View.GONE);
			storageTextView.setVisibility(View.INVISIBLE);
			timeTextView.setVisibility(View.INVISIBLE);
			restoreButton.setEnabled(false);
			restoreButton.setTextColor(getResources()
					.getColor(R.color.button_disable_textcolor));
			restoreButton.setVisibility(View.VISIBLE);
			pointerImageView.setVisibility(View.VISIBLE);
			phoneImageView.setVisibility(View.VISIBLE);
			pointerImageView.setImageResource(R.drawable.arrow_down_disable);
			phoneImageView.setEnabled(false);

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				busyProgressImageView.post(new ScanAnimationStarter(this));
			} else {
		        busyAnimation.start();
			}
			break;
		case STAGE_NO_BACKUP:
			// Marking the list loaded lets onResume show this stage again without refetching.
			deviceListLoaded = true;
			busyAnimation.stop();
			restoreMainLayout.setVisibility(View.GONE);
			errorLayout.setVisibility(View.GONE);
			noBackupLayout.setVisibility(View.VISIBLE);
			Animation fadeInAnimation = AnimationUtils.loadAnimation(getActivity(),
					R.anim.fade_in);
			noBackupLayout.startAnimation(fadeInAnimation);

			break;
		case STAGE_DEVICENAME_FINISHED:
			busyAnimation.stop();
			errorLayout.setVisibility(View.GONE);
			noBackupLayout.setVisibility(View.GONE);
			restoreMainLayout.setVisibility(View.VISIBLE);
			cloudRestoreLayout.setVisibility(View.VISIBLE);
			restoreLoadingLayout.setVisibility(View.GONE);
			restoreFinishedLayout.setVisibility(View.VISIBLE);
			storageTextView.setVisibility(View.VISIBLE);
			timeTextView.setVisibility(View.VISIBLE);
			// Restore is enabled only if the selected device has at least one data type that
			// DataType recognised.
			restoreButton.setEnabled(deviceList.get(selectedIndex).children
					.size() > 0);
			restoreButton.setTextColor(getResources()
					.getColor(R.color.textview_text_color));
			restoreButton.setVisibility(View.VISIBLE);
			pointerImageView.setVisibility(View.VISIBLE);
			phoneImageView.setVisibility(View.VISIBLE);
			pointerImageView.setImageResource(R.drawable.arrow_down_enable);
			phoneImageView.setEnabled(true);
			updateBackupIcons();
			break;
		// The device listing itself is in flight, so the device name and restore button are hidden
		// as well.
		case STAGE_BACKUP_LOADING:
			errorLayout.setVisibility(View.GONE);
			noBackupLayout.setVisibility(View.GONE);
			restoreMainLayout.setVisibility(View.VISIBLE);
			cloudRestoreLayout.setVisibility(View.VISIBLE);
			restoreLoadingLayout.setVisibility(View.VISIBLE);
			restoreFinishedLayout.setVisibility(View.GONE);
			deviceNameTextView.setVisibility(View.INVISIBLE);
			storageTextView.setVisibility(View.INVISIBLE);
			timeTextView.setVisibility(View.INVISIBLE);
			restoreButton.setEnabled(false);
			restoreButton.setTextColor(getResources()
					.getColor(R.color.button_disable_textcolor));
			restoreButton.setVisibility(View.INVISIBLE);
			pointerImageView.setVisibility(View.VISIBLE);
			phoneImageView.setVisibility(View.VISIBLE);
			pointerImageView.setImageResource(R.drawable.arrow_down_disable);
			phoneImageView.setEnabled(false);
			busyAnimation.start();
			break;
		case STAGE_BACKUP_FINISHED:
			// The listing has arrived. onResume also reaches this stage when the list is cached,
			// so each resume refetches the selected device's details.
			deviceListLoaded = true;
			MbrLogger.info(getTag(),
					"DeviceNameFinished mDeviceNameArray Size : "
							+ deviceList.size());
			busyAnimation.stop();
			errorLayout.setVisibility(View.GONE);
			noBackupLayout.setVisibility(View.GONE);
			restoreMainLayout.setVisibility(View.VISIBLE);
			cloudRestoreLayout.setVisibility(View.VISIBLE);
			restoreLoadingLayout.setVisibility(View.GONE);
			restoreFinishedLayout.setVisibility(View.VISIBLE);
			deviceNameTextView.setVisibility(View.VISIBLE);
			storageTextView.setVisibility(View.VISIBLE);
			timeTextView.setVisibility(View.VISIBLE);
			restoreButton.setEnabled(false);
			restoreButton.setTextColor(getResources()
					.getColor(R.color.button_disable_textcolor));
			restoreButton.setVisibility(View.VISIBLE);
			pointerImageView.setVisibility(View.VISIBLE);
			phoneImageView.setVisibility(View.VISIBLE);
			pointerImageView.setImageResource(R.drawable.arrow_down_enable);
			phoneImageView.setEnabled(true);
			// Sorting must come before the index lookup, because it changes the positions.
			Collections.sort(deviceList, new FileEntryDateComparator());
			selectedIndex = findSelectedDeviceIndex();
			if (-1 == selectedIndex) {
				// Falls back to the first device when this device has no backup folder.
				selectedIndex = 0;
			}
			// Rebuilding rebinds busyAnimation and the layouts to the new page, so the following
			// start and visibility calls affect the page now shown.
			viewFlipper.removeAllViews();
			View nextView = createDevicePage();
			android.view.ViewGroup.LayoutParams p = nextView.getLayoutParams();
			viewFlipper.addView(nextView, p);
			cloudRestoreLayout.setVisibility(View.VISIBLE);
			restoreLoadingLayout.setVisibility(View.VISIBLE);
			busyAnimation.start();

			restoreFinishedLayout.setVisibility(View.GONE);

			String uri = AppPreferences.getString(getActivity(),
					"mobile_filesview");
			fileListTask = new ScanAsyncTask(this);
			fileListTask.execute(
					uri + Uri.encode(deviceList.get(selectedIndex).name), "");

			break;
		case STAGE_ERROR:
			restoreMainLayout.setVisibility(View.GONE);
			noBackupLayout.setVisibility(View.GONE);
			errorLayout.setVisibility(View.VISIBLE);
			// The message depends on whether any network is available: no network, or the server
			// did not respond.
			if (!NetworkUtil.isNetworkAvailable(getActivity())) {
				cannotConnectDescTextView.setText(R.string.network_error_desc);
			} else {
				cannotConnectDescTextView
						.setText(R.string.pelsavio_not_reponse_error_desc);
			}
			Animation errorFadeInAnimation = AnimationUtils.loadAnimation(getActivity(),
					R.anim.fade_in);
			errorLayout.startAnimation(errorFadeInAnimation);
			break;
		default:
			break;
		}
	}

	/**
	 * Applies a device-folder reply only if the selection is in range and the decoded root name
	 * equals the selected device's name; replies for a device the user has moved away from are
	 * dropped.
	 */
	private void handleSubDirectory(SearchResponse res) {
		if(selectedIndex>= 0 && selectedIndex < deviceList.size() ){
		FileEntry entry = deviceList.get(selectedIndex);
		String deviceName = entry.name;
		String parentDir = Html.fromHtml(res.root.name)
				.toString();

		if (parentDir.equals(deviceName)) {
			// children is rebuilt from subfolders named after DataType constants; with subfolders
			// "contact", "image" and "notes", only the contact and image masks are added, and any
			// name valueOf rejects is logged and skipped.
			entry.children.clear();
			for (FileNode node : res.nodes) {
				if (node.container) {
					try {
						DataType type = DataType.valueOf(node.name);
						entry.children.add(type.getMask());
					} catch (Exception e) {
						MbrLogger.error(getTag(), "illegal name: " + node.name);
					}
				}
			}

			final String currentDeviceName = AppPreferences.getString(getActivity(),
					"device_name");
			// For this device, the locally stored last_backup_time is shown, unless it is 0 or -1,
			// in which case the server's timestamp is used.
			if (currentDeviceName.equals(deviceList.get(selectedIndex).name)) {
				long lastBackupTime = AppPreferences.getLong(getActivity(),
						"last_backup_time");
				showTime((0 == lastBackupTime || -1 == lastBackupTime) ? entry.timestamp
						: lastBackupTime);
			} else {
				showTime(entry.timestamp);
			}

			showStorageSize(deviceList.get(selectedIndex).size);

			setStage(STAGE_DEVICENAME_FINISHED);
		}}
	}

	/**
	 * Return code 0 is a success; a root URI equal (ignoring case) to the base preference marks
	 * the device listing, and any other root is taken as one device's folder. Codes 20008 and
	 * 20023 go to UiListener callbacks, and every other code shows the error page.
	 */
	public void handleResponse(SearchResponse res) {
		switch (res.returnCode) {
		case 0:
			String uri = AppPreferences.getString(getActivity(),
					"mobile_filesview");
			// list all the devices
			if (res.root.uri.equalsIgnoreCase(uri)) {
				MbrLogger.debug(getTag(), "HandleDevice: " + res.root.name);
				deviceList.clear();
				parseDevices(res);
				if (deviceList.size() == 0)
					setStage(STAGE_NO_BACKUP);
				else {
					setStage(STAGE_BACKUP_FINISHED);
				}
			} else { // handle the response for setting the detail information
						// of each device
				MbrLogger.debug(getTag(), "HandleSubDirectory: " + res.root.name);
				handleSubDirectory(res);
			}
			break;
		case 20008:
			uiListener.onAccountError();
			break;
		case 20023:
			uiListener.onServiceUnavailable();
			break;
		default:
			setStage(STAGE_ERROR);
		}
	}

	/**
	 * Clears the flag and calls onResume directly, so the device list is fetched again.
	 */
	@Override
	public void onToggle(boolean isOpen) {
		deviceListLoaded = false;
		onResume();
	}

	@Override
	public void onDismiss() {
		setStage(STAGE_ERROR);
	}

	/**
	 * Each of the three orientation values triggers the same call; adjustLayoutMargins measures
	 * the display itself rather than reading newConfig.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
				|| newConfig.orientation == Configuration.ORIENTATION_UNDEFINED
				|| newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
			adjustLayoutMargins(82);

		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Margins are recomputed on every resume because the orientation may have changed while
		// the fragment was paused.
		adjustLayoutMargins(82);
		errorLayout.clearAnimation();


		// Fetches the device list until one has been received; afterwards the cached list is shown
		// again.
		if (!deviceListLoaded) {
			setStage(STAGE_BACKUP_LOADING);
			loadFileList();
		} else {
			if (deviceList.size() == 0) {
				setStage(STAGE_NO_BACKUP);
			} else {
				setStage(STAGE_BACKUP_FINISHED);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		errorLayout.clearAnimation();
	}

	@Override
	public void onDestroy() {
		// Cancelling the scan before views are torn down keeps a late reply from reaching the
		// removed views.
		if (fileListTask != null) {
			fileListTask.cancel(true);
			fileListTask = null;
		}
		// After this point the view fields refer to emptied or recycled views, so nothing may call
		// setStage or createDevicePage.
		viewFlipper.removeAllViews();
		busyAnimation = null;
		
		restoreFinishedLayout.removeAllViews();
		belowCloudRestoreLayout.removeAllViews();
		rightDeviceLayout.removeAllViews();
		leftDeviceLayout.removeAllViews();
		cloudRestoreLayout.removeAllViews();
		
		noBackupLayout.removeAllViews();
		ScheduleHelper.recycleView(rightCloudImageView);
		ScheduleHelper.recycleView(phoneImageView);
		ScheduleHelper.recycleView(leftCloudImageView);
		
		ScheduleHelper.recycleView(contactImageView);
		ScheduleHelper.recycleView(callHistoryImageView);
		ScheduleHelper.recycleView(videoImageView);
		ScheduleHelper.recycleView(textHistoryImageView);
		ScheduleHelper.recycleView(calendarImageView);
		ScheduleHelper.recycleView(photoImageView);
		ScheduleHelper.recycleView(musicImageView);
		ScheduleHelper.recycleView(pointerImageView);
		super.onDestroy();
	}

}
