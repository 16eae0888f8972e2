package com.lanvovex.privatebackup.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lanvovex.privatebackup.R;
import com.lanvovex.privatebackup.b.DataType;
import com.lanvovex.privatebackup.util.AppPreferences;
import com.lanvovex.privatebackup.util.MbrLogger;
import com.lanvovex.privatebackup.util.NetworkUtil;
import com.pelsavio.neutron.response.FileNode;
import com.pelsavio.neutron.response.SearchResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Shows one cloud device and the categories backed up for it. The checked categories are deleted
 * on the server one after another once the user confirms.
 */
public class ReadyToDeleteActivity extends Activity {
    private static final String TAG = ReadyToDeleteActivity.class.getSimpleName();

    /**
     * Rows hold "ItemType" (DataType), "ItemName", "ItemSizeText" and "ItemChecked" (Boolean).
     */
    SimpleAdapter adapter;
    List<HashMap<String, Object>> itemData = new ArrayList<HashMap<String, Object>>();
    /**
     * Categories found in the device folder and not deleted yet.
     */
    Collection<DataType> selectedTypes = new ArrayList<DataType>();
    /**
     * Checked categories still to delete; the head is the one being deleted.
     */
    List<DataType> deleteQueue = new ArrayList<DataType>();
    QueryFolderTask fileListTask;
    SessionTask sessionTask;
    DeleteItemTask deleteTask;
    /**
     * Position in folderTypes of the last category whose size is known; -1 before the first.
     */
    int currentIndex = -1;
    Button deleteButton;
    TextView sizeText;
    String deviceName;
    /**
     * Device folder under profile_filesview, found by DeleteItemTask on the first media delete.
     */
    String pendingPath;
    boolean isCurrentDevice;
    long itemSize;

    /**
     * Categories in the order the device folder listed them; sized one after another.
     */
    private final List<DataType> folderTypes = new ArrayList<DataType>();
    private final HashMap<DataType, Long> typeSizes = new HashMap<DataType, Long>();
    private ProgressBar progressBar;
    private View errorLayout;
    private TextView errorText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ready_to_delete);

        Intent intent = getIntent();
        deviceName = intent.getStringExtra("ItemDeviceName");
        itemSize = (Long) intent.getSerializableExtra("ItemSize");
        isCurrentDevice = deviceName.equals(AppPreferences.getString(getApplicationContext(), "device_name"));

        ((TextView) findViewById(R.id.delete_device_name)).setText(deviceName);
        ((TextView) findViewById(R.id.delete_time_stamp)).setText(intent.getStringExtra("ItemTimeStamp"));
        sizeText = (TextView) findViewById(R.id.delete_size);
        sizeText.setText(ScheduleHelper.formatBytes(getApplication(), itemSize));
        progressBar = (ProgressBar) findViewById(R.id.delete_progress);
        errorLayout = findViewById(R.id.delete_error_layout);
        errorText = (TextView) findViewById(R.id.delete_error_text);
        findViewById(R.id.delete_retry).setOnClickListener(new ReadyToDeleteButtonListener(this));

        adapter = new SimpleAdapter(this, itemData, R.layout.ready_to_delete_item,
                new String[] { "ItemName", "ItemSizeText", "ItemChecked" },
                new int[] { R.id.tv_type, R.id.tv_type_size, R.id.cb_type });
        ListView listView = (ListView) findViewById(R.id.delete_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new DeleteItemClickListener(this));

        deleteButton = (Button) findViewById(R.id.btn_delete);
        deleteButton.setOnClickListener(new DeleteClickListener(this));

        loadDevice();
    }

    @Override
    protected void onDestroy() {
        // Each task drops its result once its field is null.
        if (fileListTask != null) {
            fileListTask.cancel(true);
            fileListTask = null;
        }
        if (sessionTask != null) {
            sessionTask.cancel(true);
            sessionTask = null;
        }
        if (deleteTask != null) {
            deleteTask.cancel(true);
            deleteTask = null;
        }
        super.onDestroy();
    }

    /**
     * Lists the device folder; QueryFolderTask hands the reply to loadDeviceFolder.
     */
    void loadDevice() {
        errorLayout.setVisibility(View.GONE);
        showProgress();
        currentIndex = -1;
        fileListTask = new QueryFolderTask(this);
        fileListTask.execute(new String[] { AppPreferences.getString(getApplicationContext(), "mobile_filesview") + Uri.encode(deviceName), "" });
    }

    /**
     * Every subfolder named like a DataType is a backed-up category; other names are skipped.
     */
    void loadDeviceFolder(SearchResponse response) {
        folderTypes.clear();
        typeSizes.clear();
        selectedTypes.clear();
        itemData.clear();
        for (FileNode node : response.nodes) {
            if (node.container) {
                try {
                    DataType type = DataType.valueOf(node.name);
                    folderTypes.add(type);
                    selectedTypes.add(type);
                } catch (IllegalArgumentException e) {
                    MbrLogger.error(TAG, "illegal name: " + node.name);
                }
            }
        }
    }

    /**
     * Lists the category after currentIndex to learn its size. currentIndex is only read here:
     * QueryFolderTask resets it to -1 after this call on the device folder reply.
     */
    void countNextItem() {
        int next = currentIndex + 1;
        if (next < folderTypes.size()) {
            fileListTask = new QueryFolderTask(this);
            fileListTask.execute(new String[] { buildCategoryPath(folderTypes.get(next)), "humyotreesize" });
        }
    }

    /**
     * The reply is for the category after index, the one countNextItem listed. Its size is kept
     * and the next category is listed.
     */
    void loadSubFolder(SearchResponse response, int index) {
        currentIndex = index + 1;
        if (currentIndex < folderTypes.size()) {
            typeSizes.put(folderTypes.get(currentIndex), response.root.humyotreeSize);
        }
        countNextItem();
    }

    /**
     * Rebuilds the rows from selectedTypes in place, since the adapter holds itemData. A row keeps
     * its check; a new row starts checked.
     */
    void buildItemList() {
        HashMap<DataType, Object> checked = new HashMap<DataType, Object>();
        for (HashMap<String, Object> row : itemData) {
            checked.put((DataType) row.get("ItemType"), row.get("ItemChecked"));
        }
        itemData.clear();
        for (DataType type : selectedTypes) {
            HashMap<String, Object> row = new HashMap<String, Object>();
            row.put("ItemType", type);
            row.put("ItemName", getString(type.getTitleResId()));
            Long size = typeSizes.get(type);
            row.put("ItemSizeText", size == null ? "" : ScheduleHelper.formatBytes(getApplication(), size));
            row.put("ItemChecked", checked.containsKey(type) ? checked.get(type) : Boolean.TRUE);
            itemData.add(row);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * The delete button stays off while a listing or a delete runs.
     */
    void showProgress() {
        deleteButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
    }

    void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * The token expired: SessionTask signs in again and then calls retryOperation(tab).
     */
    void refreshSession(int tab) {
        sessionTask = new SessionTask(this, tab);
        sessionTask.execute(new Void[0]);
    }

    /**
     * Tab 0 lists the device again; tab 1 deletes the head of deleteQueue again.
     */
    void retryOperation(int tab) {
        if (tab == 0) {
            loadDevice();
        } else {
            deleteNext();
        }
    }

    /**
     * The stored password was refused. The main screen sees the flag when it resumes and sends the
     * user back to sign in.
     */
    void lockAndFinish() {
        AppPreferences.putBoolean(getApplicationContext(), "should_provide_pwd", true);
        finish();
    }

    /**
     * Tab 0 is a failed listing, tab 1 a failed delete. Try again lists the device afresh.
     */
    void showOperationError(int tab) {
        hideProgress();
        if (!NetworkUtil.isNetworkAvailable(this)) {
            errorText.setText(R.string.network_error_desc);
        } else {
            errorText.setText(tab == 1 ? R.string.delete_backup_error_desc : R.string.pelsavio_not_reponse_error_desc);
        }
        errorLayout.setVisibility(View.VISIBLE);
    }

    void deleteNext() {
        if (deleteQueue.size() == 0) {
            hideProgress();
            return;
        }
        startDelete(deleteQueue.get(0));
    }

    /**
     * The size known for the category is subtracted from the shown total once it is deleted.
     */
    void startDelete(DataType type) {
        DeleteItem item = new DeleteItem(type);
        Long size = typeSizes.get(type);
        item.size = size == null ? 0 : size;
        deleteTask = new DeleteItemTask(this, item);
        deleteTask.execute(new String[] { buildCategoryPath(type) });
    }

    /**
     * The last backup of this phone is no longer complete once one of its categories is gone.
     */
    void onCategoryDeleted(DataType type) {
        MbrLogger.info(TAG, "deleted: " + type.name());
        if (isCurrentDevice) {
            AppPreferences.putBoolean(getApplicationContext(), "last_backup_completed", false);
        }
    }

    /**
     * The category folder under the device folder in mobile_filesview.
     */
    String buildCategoryPath(DataType type) {
        return AppPreferences.getString(getApplicationContext(), "mobile_filesview") + Uri.encode(deviceName) + "/" + type.name();
    }
}
