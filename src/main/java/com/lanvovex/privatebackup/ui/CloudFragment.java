/*
 * Shows the cloud storage page: remaining space, a stacked cloud graphic whose bands grow with
 * each device's share of the quota, and a device list whose first row is the PC. onResume() either
 * redraws cached data or starts a chain: StorageInfoTask fetches quota and usage, then calls
 * loadFiles(), and its DeviceListTask hands the node list to showDevices(). showState() switches
 * the page among loading, display and error layouts, and both tasks report service or account
 * problems to the host activity through uiListener. deviceItems is the same list object
 * DeviceListAdapter renders, and storageQuota and storageUsed must be set before showDevices()
 * builds the cloud from them.
 */
package com.lanvovex.privatebackup.ui;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ClipDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvovex.privatebackup.R;
import com.lanvovex.privatebackup.util.AnimationUtil;
import com.lanvovex.privatebackup.util.AppPreferences;
import com.lanvovex.privatebackup.util.MbrLogger;
import com.lanvovex.privatebackup.util.NetworkUtil;
import com.pelsavio.neutron.NeutronSession;
import com.pelsavio.neutron.response.FileNode;
import com.pelsavio.neutron.response.SearchResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class CloudFragment extends Fragment implements RunningCallback {
    private Button browseButton = null;
    private Button tryAgainButton = null;
    private RelativeLayout mainLayout = null;

    FrameLayout cloudLayout;
    private ListView listView;
    /**
     * Each entry is a HashMap from createDeviceItem. After showDevices() runs, index 0 is always
     * the PC row, and this same list object is handed to DeviceListAdapter.
     */
    private ArrayList deviceItems = new ArrayList();
    private DeviceListAdapter deviceAdapter = null;
    /**
     * CloudLayer entries in deviceItems order, rebuilt by computeLayerLevels(). An item whose
     * level computation throws gets no entry.
     */
    private List cloudLayers = new ArrayList();

    /**
     * Both animations are rebuilt in each buildCloudView(). Each one's listener starts the other
     * when it ends, so the cloud bobs without stopping.
     */
    TranslateAnimation slideUpAnimation;
    TranslateAnimation slideDownAnimation;
    private ImageView loadingImage;
    private AnimationDrawable loadingAnimation;
    private RelativeLayout errorLayout;
    private TextView storageText;
    private FriendlyScrollView scrollView;
    private TextView havenotText;
    private TextView errorText;

    /**
     * True once data has been displayed, so onResume() redraws instead of fetching. onRefresh()
     * and onToggle() set it back to false.
     */
    private boolean loaded = false;

    UiListener uiListener;

    /**
     * Ten layer images used in turn through i % 10, so the eleventh device gets the first image
     * again.
     */
    private static final int[] cloudDrawables = new int[]{
            R.drawable.clip_cloud01,
            R.drawable.clip_cloud02,
            R.drawable.clip_cloud03,
            R.drawable.clip_cloud04,
            R.drawable.clip_cloud05,
            R.drawable.clip_cloud06,
            R.drawable.clip_cloud07,
            R.drawable.clip_cloud08,
            R.drawable.clip_cloud09,
            R.drawable.clip_cloud10
    };

    /**
     * Turns each device's size into a ClipDrawable level, where 10000 is the full width, then
     * makes the levels cumulative from an offset of 400. Layer i therefore covers its own share
     * plus every earlier layer's. Returns the last layer's level, which buildCloudView() ignores.
     */
    private int computeLayerLevels() {
        cloudLayers.clear();
        int layersize = 0;

        // Load the cloud layers (with levels as the given size)
        for (int i = 0; i < deviceItems.size(); ++i) {
            CloudLayer cl = new CloudLayer();
            HashMap hm = (HashMap) deviceItems.get(i);
            Long tmpSize = (Long) hm.get("ItemSize");
            int drawableIndex = i % cloudDrawables.length;
            try {
                // A null ItemSize throws here on unboxing and is caught below, so that device gets
                // no layer. Example: 250 MB of a 1000 MB quota gives 0.25 * 10000 = 2500.
                int tmpLevel = (int) ((float) tmpSize / storageQuota * 10000);

                // Tiny devices are raised to a visible 200 and counted in layersize, so the scale
                // factor below reserves room for them.
                if (tmpLevel < 200) {
                    layersize++;
                    tmpLevel = 200;
                }
                ClipDrawable drawable = createClipLayer(cloudDrawables[drawableIndex], tmpLevel);
                cl.level = drawable.getLevel();
                cl.drawable = drawable;
                cloudLayers.add(cl);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Prepare cloud layers to make sequential in prev order
        int prevlevel = 400;

        for (Iterator it = cloudLayers.iterator(); it.hasNext(); ) {
            CloudLayer cl = (CloudLayer) it.next();
            int tmpLevel = cl.drawable.getLevel();
            if (tmpLevel > 200) {
                // Only layers above the 200 floor shrink, by (10000 - 600 - 200 * layersize) /
                // 10000. Example: quota 1000 with sizes 500 and 10 gives 5000 and a floored 200,
                // with layersize 1. The factor 0.92 turns 5000 into 4600, so the cumulative levels
                // become 400 + 4600 = 5000 and then 5000 + 200 = 5200.
                tmpLevel = (int) (tmpLevel * ((float) (10000.0 - 1.5 * 400 - layersize * 200) / 10000.0f));
            }

            prevlevel += tmpLevel;

            // Set the higher level for the layer
            cl.drawable.setLevel(prevlevel);
            cl.level = prevlevel;
        }

        // A cumulative total past 9600 scales every layer by 9600 / total and keeps their order.
        // Example: a total of 12000 gives a rate of 0.8, so a layer at 6000 becomes 4800 and the
        // last layer lands at 9600.
        if (prevlevel > 9600) {
            MbrLogger.warn(getTag(), "May enter here Due to exceed space quota!");
            float rate = (float)9600 / (float)prevlevel;

            for (Iterator it = cloudLayers.iterator(); it.hasNext(); ) {
                CloudLayer cl = (CloudLayer) it.next();
                // After the loop, prevlevel holds the last layer's scaled level, which is the
                // value returned.
                prevlevel = (int)(cl.level * rate);

                cl.drawable.setLevel(prevlevel);
                cl.level = prevlevel;
            }
        }

        return prevlevel;
    }

    /**
     * Rebuilds the cloud inside cloudLayout as bottom image, then the layers, then the shine. A
     * FrameLayout draws later children over earlier ones, so the shine ends up on top.
     */
    private void buildCloudView() {
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        ScheduleHelper.recycleView(cloudLayout);
        // Must run before the loop below, which reads cloudLayers.
        computeLayerLevels();

        // Add bottom of the cloud
        ImageView iv = new ImageView(getActivity());
        iv.setBackgroundResource(R.drawable.cloud_bot);
        cloudLayout.addView(iv, lp);

        // Add cloud layers to the view
        for (int i = cloudLayers.size() - 1; i >= 0; --i) {
            iv = new ImageView(getActivity());
            iv.setBackgroundDrawable(((CloudLayer) cloudLayers.get(i)).drawable);
            cloudLayout.addView(iv, lp);
        }

        // Add top of the cloud
        iv = new ImageView(getActivity());
        iv.setBackgroundResource(R.drawable.cloud_shine_top);
        cloudLayout.addView(iv, lp);

        // Moves the cloud down by 2% of the parent's height over one second. Its SlideUpListener
        // starts slideUpAnimation when it ends.
        slideDownAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.02f);

        slideDownAnimation.setDuration(1000);
        slideDownAnimation.setAnimationListener(new SlideUpListener(this));

        // Moves the cloud from 2% down back to its start. Its SlideDownListener restarts
        // slideDownAnimation, which closes the loop.
        slideUpAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.02f, Animation.RELATIVE_TO_PARENT, 0.0f);

        slideUpAnimation.setDuration(1000);
        slideUpAnimation.setAnimationListener(new SlideDownListener(this));

    }

    /**
     * Without authToken the activity is told the service is unavailable. Without a stored
     * session_url no request starts and the page stays in the loading state.
     */
    private void loadSession() {
        final String authToken = NeutronSession.getInstance().authToken;

        if (authToken == null) {
            uiListener.onServiceUnavailable();
        } else {
            final String sessionUrl = AppPreferences.getString(getActivity(), "session_url");
            if (sessionUrl != null) {
                // The field is set before execute() so StorageInfoTask.onPostExecute finds it
                // non-null. onDestroy() nulls it so a late result is dropped.
                storageTask = new StorageInfoTask(this);
                storageTask.execute(sessionUrl);
            }
        }
    }

    StorageInfoTask storageTask;
    /**
     * Bytes from the last successful StorageInfoTask. computeLayerLevels() divides by
     * storageQuota, and showDevices() splits storageUsed among the rows.
     */
    long storageQuota;
    long storageUsed;

    DeviceListTask filesTask;

    /**
     * Called from StorageInfoTask only after quota and usage are stored, so showDevices() has
     * them. Requests the displayModified and humyotreesize fields, ordered by fileModified with
     * the newest first, from the mobile_filesview URL.
     */
    final void loadFiles() {
        final String url = AppPreferences.getString(getActivity(), "mobile_filesview");
        final String body = "displayModified,humyotreesize&orderBy=fileModified&orderDirection=Desc";

        filesTask = new DeviceListTask(this);
        filesTask.execute(url, body);
    }

    /**
     * deviceItems is empty only after onDestroy() or the loading state cleared it; showDevices
     * always adds the PC entry. Remaining space is clamped at 0 when use exceeds the quota.
     */
    private void updateStorageText() {
        String leftstoragestr;
        if (deviceItems.size() == 0) {
            leftstoragestr = String.format(getString(R.string.cloud_left_full_storage_desc),
                    ScheduleHelper.formatBytes(getActivity(), storageQuota));
        } else {
            // Example: a 10 GB quota with 12 GB used gives -2 GB, which is shown as 0.
            long leftstorage = storageQuota - storageUsed;
            if (leftstorage < 0) leftstorage = 0;
            leftstoragestr = String.format(getString(R.string.cloud_left_storage_desc),
                    ScheduleHelper.formatBytes(getActivity(), leftstorage),
                    ScheduleHelper.formatBytes(getActivity(), storageQuota));
        }
        storageText.setText(leftstoragestr);
    }

    private void resizeListHeight() {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        float density = dm.density;

        // Set the cloud list to a fixed height in dp
        ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();

        int[] location = new int[2];
        listView.getLocationOnScreen(location);
        // A height of 226 dp in pixels. Example: a density of 2.0 gives 452 px.
        layoutParams.height = (int) (density * 226.0f);
        listView.setLayoutParams(layoutParams);
    }

    /**
     * Level 0 hides the image and 10000 shows all of it. In between, the image is cut from the
     * right, so level 5000 shows its left half.
     */
    private ClipDrawable createClipLayer(int resId, int level) {
        ClipDrawable cd = new ClipDrawable(
                getResources().getDrawable(resId), Gravity.LEFT,
                ClipDrawable.HORIZONTAL);
        cd.setLevel(level);
        return cd;
    }

    /**
     * DeviceListAdapter, DeviceClickListener and computeLayerLevels() read these keys. The size is
     * boxed to a Long, which those readers cast it back to.
     */
    private HashMap createDeviceItem(String deviceName, long size, String format,
                                     long modified) {
        HashMap item = new HashMap();
        item.put("ItemDeviceName", deviceName);
        item.put("ItemSize", size);
        item.put("ItemTimeStamp", format);
        item.put("ItemTimeModified", modified);

        return item;
    }

    private void bindViews(final View view) {
        cloudLayout = (FrameLayout) view.findViewById(R.id.cloud_layout);
        listView = (ListView) view.findViewById(R.id.cloud_list);
        // Created only once over the fragment's own deviceItems, so a recreated view reuses the
        // same adapter and data.
        if (deviceAdapter == null) {
            deviceAdapter = new DeviceListAdapter(getActivity(), deviceItems);
        }

        scrollView = (FriendlyScrollView) view.findViewById(R.id.cloud_tab_scrollView);
        storageText = (TextView) view.findViewById(R.id.leave_storage_textview);
        havenotText = (TextView) view.findViewById(R.id.havenot_backup_desc_textview);
        mainLayout = (RelativeLayout) view.findViewById(R.id.cloud_tab_main_layout);
        errorLayout = (RelativeLayout) view.findViewById(R.id.error_layout_page);
        errorText = (TextView) view.findViewById(R.id.cannot_connect_error_desc_textview);
    }

    /**
     * Rebuilds deviceItems from the server listing and then switches to the display state. Row 0
     * is the PC, followed by one row per container node with a non-negative tree size.
     */
    void showDevices(SearchResponse result) {
        deviceItems.clear();     // Prepare the device items for the PC and the devices

        deviceItems.add(createDeviceItem(getString(R.string.PC), storageUsed, null, 0));

        // With no nodes, the PC row keeps the full storageUsed.
        if (0 != result.nodes.size()) {
            SimpleDateFormat sdfTimeStamp = new SimpleDateFormat();

            long devicesSize = 0;

            for (FileNode node : result.nodes) {
                long tempSize = 0;

                // Any other node is skipped: it is neither listed nor counted in devicesSize.
                if (node.container == true && 0 <= node.humyotreeSize) {
                    // Html.fromHtml decodes entities in the server's name, so it can match the
                    // plain device_name preference.
                    String deviceName = Html.fromHtml(node.name).toString();
                    long tmpLastBackupTime = 0;
                    if (deviceName.equals(AppPreferences.getString(getActivity(), "device_name"))) {
                        // Show the backup date for last backup device (current device as well)
                        tmpLastBackupTime = AppPreferences.getLong(getActivity(), "last_backup_time");
                        // A stored time of 0 or -1 falls back to the server time. node.modified is
                        // in seconds, hence the * 1000 for the milliseconds SimpleDateFormat
                        // expects.
                        if (0 == tmpLastBackupTime || -1 == tmpLastBackupTime) {
                            tmpLastBackupTime = node.modified * 1000L;
                        }
                    } else {
                        // Show the modified time from server (latest modified time for other devices)
                        tmpLastBackupTime = node.modified * 1000L;
                    }
                    tempSize = node.humyotreeSize;
                    devicesSize += tempSize;
                    deviceItems.add(createDeviceItem(deviceName, tempSize,
                            sdfTimeStamp.format(tmpLastBackupTime), tmpLastBackupTime));
                }
            }

            // The PC item gets the usage not taken by the listed devices
            long tmpRemainSize = storageUsed - devicesSize;
            // Example: 5 GB used with devices of 3 GB and 1 GB leaves 1 GB on the PC row.
            HashMap tmphashmap = (HashMap) deviceItems.get(0);
            tmphashmap.put("ItemSize", tmpRemainSize);

            listView.setEnabled(true);
        }

        showState(BackupFragment.UI_STATE_DISPLAY);
    }

    /**
     * Switches the cloud page between its loading (2004), loaded (2005) and error (2006) states.
     */
    void showState(int state) {
        switch (state) {
            case BackupFragment.UI_STATE_DISPLAY:
                // Marks the data as current so the next onResume() redraws without reloading.
                loaded = true;

                // Stops the frame animation started by the loading state.
                AnimationUtil.stopFrameAnimation(loadingAnimation);
                errorLayout.setVisibility(View.GONE);
                mainLayout.setVisibility(View.VISIBLE);

                buildCloudView();
                // Starts the endless bob set up in buildCloudView().
                cloudLayout.startAnimation(slideDownAnimation);

                // An empty list shows the no-backup text and hides the list and the browse button.
                // The break skips the adapter and height setup.
                if (deviceItems.size() == 0) {
                    havenotText.setVisibility(View.VISIBLE);
                    updateStorageText();
                    browseButton.setVisibility(View.GONE);
                    listView.setVisibility(View.GONE);
                    break;
                }

                havenotText.setVisibility(View.GONE);
                browseButton.setVisibility(View.VISIBLE);
                listView.setVisibility(View.VISIBLE);

                updateStorageText();
                // Setting the adapter again makes the list redraw from deviceItems, which
                // showDevices() changed without notifying it.
                listView.setAdapter(deviceAdapter);
                resizeListHeight();
                listView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(
                        getActivity(), R.anim.layout_top_to_bottom_slide));
                break;
            case BackupFragment.UI_STATE_LOADING:
                browseButton.setVisibility(View.GONE);
                mainLayout.setVisibility(View.VISIBLE);
                storageText.setText("");
                listView.setVisibility(View.GONE);
                errorLayout.setVisibility(View.GONE);
                havenotText.setVisibility(View.GONE);

                // Clearing the shared list and notifying the adapter keeps old rows from showing
                // while loading.
                deviceItems.clear();
                deviceAdapter.notifyDataSetChanged();

                // Replaces the cloud layers with the loading layout; buildCloudView() puts layers
                // back in the display state.
                cloudLayout.removeAllViews();
                View loadingLayout = getActivity().getLayoutInflater().inflate(
                        R.layout.loading_device_info_layout, null);

                cloudLayout.addView(loadingLayout);
                loadingImage =
                        (ImageView) loadingLayout.findViewById(R.id.loading_imageview);
                // Kept in a field so the display and error states can stop this animation.
                loadingAnimation = (AnimationDrawable) loadingImage.getBackground();
                AnimationUtil.startFrameAnimation(loadingAnimation);
                break;
            case BackupFragment.UI_STATE_ERRORPAGE:
                AnimationUtil.stopFrameAnimation(loadingAnimation);
                mainLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);

                // Uses the network error text when there is no connection, and the no-response
                // text otherwise.
                if (!NetworkUtil.isNetworkAvailable(getActivity())) {
                    errorText.setText(R.string.network_error_desc);
                } else {
                    errorText.setText(R.string.pelsavio_not_reponse_error_desc);
                }

                Animation cannotConnAnim = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.fade_in);
                errorLayout.startAnimation(cannotConnAnim);
                break;
            default:
                break;
        }

        // Every state change scrolls the page back to the top.
        scrollView.smoothScrollTo(0, 0);
    }

    private void bindListeners(View view) {

        listView.setOnItemClickListener(new DeviceClickListener(this));

        browseButton = (Button) view.findViewById(R.id.browse_btn);
        browseButton.setOnClickListener(new BrowseClickListener(this));

        tryAgainButton = (Button) view.findViewById(R.id.btn_try_again);
        tryAgainButton.setOnClickListener(new TryAgainClickListener(this));
    }

    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup vg, Bundle bundle) {
        View v = inf.inflate(R.layout.cloud_main2, vg, false);
        bindViews(v);
        // Runs after bindViews() because it uses listView.
        bindListeners(v);
        return v;
    }

    @Override
    public void onRefresh() {
        // Forces the next onResume() to fetch again instead of redrawing cached data.
        loaded = false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            uiListener = (UiListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement UiListener");
        }
    }

    @Override
    public void onToggle(boolean checked) {
        // Reload the cloud page
        loaded = false;
        // Calls onResume() directly so, with loaded now false, the reload starts at once.
        onResume();
    }

    @Override
    public void onDismiss() {
        showState(BackupFragment.UI_STATE_ERRORPAGE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clears any fade-in left on the error layout by an earlier error state.
        errorLayout.clearAnimation();
        if (!loaded) {
            // loadSession only starts an AsyncTask. Its result is posted to the main thread after
            // onResume() returns, so the loading state shown next cannot overwrite it.
            loadSession();
            showState(BackupFragment.UI_STATE_LOADING);
        } else {
            listView.setEnabled(true);
            showState(BackupFragment.UI_STATE_DISPLAY);
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling and nulling each task field makes its onPostExecute, if it still runs, return
        // without touching the destroyed views.
        if (storageTask != null) {
            storageTask.cancel(true);
            storageTask = null;
        }

        if (filesTask != null) {
            filesTask.cancel(true);
            filesTask = null;
        }

        ScheduleHelper.recycleView(cloudLayout);

        cloudLayers.clear();
        deviceItems.clear();

        if (scrollView != null) {
            scrollView.removeAllViews();
        }

        super.onDestroy();
    }

}
