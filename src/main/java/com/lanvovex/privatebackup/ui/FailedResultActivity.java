/*
 * Lists failed backup or restore tasks recorded in the task database, grouped into one section per
 * error code with one row per failed category. onCreate reads result_type from the intent and
 * returns to the main screen when it is missing. Otherwise it sets the title, loads the results,
 * and builds a SelectItemAdapter section for each error code, titled by getErrorMessage.
 * loadFailedResults opens the database, reads the categories and error codes present, counts tasks
 * for each pair and closes the database at the end. errorCodes and itemCounts are package-visible
 * and filled in step with each other.
 */
package com.lanvovex.privatebackup.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvovex.privatebackup.R;
import com.lanvovex.privatebackup.database.TaskDatabase;
import com.lanvovex.privatebackup.b.DataType;

import java.util.ArrayList;
import java.util.List;

public class FailedResultActivity extends android.support.v7.app.AppCompatActivity {
    /**
     * "backup" selects the backup title, and any other value selects the restore title. Null sends
     * the user back to the main screen.
     */
    String resultType;

    private TextView titleView;
    private ListView listView;
    private Button helpButton;
    private TaskDatabase database;
    private ArrayList categories = new ArrayList();
    ArrayList errorCodes = new ArrayList();
    ArrayList itemCounts = new ArrayList();
    /**
     * Maps each error code that has at least one failed task to its list of category rows. It
     * stays null until loadFailedResults runs.
     */
    private SparseArray resultsByErrorCode;
    private SectionedAdapter sectionAdapter = new FailedResultHeaderAdapter(this);

    /**
     * Every row is built selected and checkable and carries its category as backup info. A
     * category outside the seven listed gets a row with no label or icons set.
     */
    private SelectableItem buildCategoryItem(DataType category) {
        SelectableItem record = null;

        record = new SelectableItem();
        if (category.equals(DataType.contact)) {
            record.setLabel(getString(R.string.itemtitle_contact));
            record.setEnabledIcon(R.drawable.ic_contacts_selected);
            record.setDisabledIcon(R.drawable.ic_contacts_unselected);
        } else if (category.equals(DataType.calendar)) {
            record.setLabel(getString(R.string.itemtitle_calendar));
            record.setEnabledIcon(R.drawable.ic_calendar_selected);
            record.setDisabledIcon(R.drawable.ic_calendar_unselected);
        } else if (category.equals(DataType.call_history)) {
            record.setLabel(getString(R.string.itemtitle_callhis));
            record.setEnabledIcon(R.drawable.ic_callhis_selected);
            record.setDisabledIcon(R.drawable.ic_callhis_unselected);
        } else if (category.equals(DataType.text_history)) {
            record.setLabel(getString(R.string.itemtitle_smshis));
            record.setEnabledIcon(R.drawable.ic_smshis_selected);
            record.setDisabledIcon(R.drawable.ic_smshis_unselected);
        } else if (category.equals(DataType.image)) {
            record.setLabel(getString(R.string.itemtitle_photos));
            record.setEnabledIcon(R.drawable.ic_photo_selected);
            record.setDisabledIcon(R.drawable.ic_photo_unselected);
        } else if (category.equals(DataType.audio)) {
            record.setLabel(getString(R.string.itemtitle_music));
            record.setEnabledIcon(R.drawable.ic_music_selected);
            record.setDisabledIcon(R.drawable.ic_music_unselected);
        } else if (category.equals(DataType.video)) {
            record.setLabel(getString(R.string.itemtitle_videos));
            record.setEnabledIcon(R.drawable.ic_video_selected);
            record.setDisabledIcon(R.drawable.ic_video_unselected);
        }
        record.setSelected(true);
        record.setCheckable(true);
        record.setBackupInfo(category);
        return record;
    }

    private void loadFailedResults() {
        database = new TaskDatabase(this);
        database.openDatabase();

        // Category names that are null or do not match a DataType constant are skipped. For
        // unknown names valueOf throws, and the exception is only printed.
        Cursor cursor = database.queryCategories();
        if (cursor != null) {
            String currentCategory;
            while (cursor.moveToNext()) {
                currentCategory = cursor.getString(0);
                if (currentCategory != null) {
                    try {
                        DataType val = DataType.valueOf(currentCategory);
                        categories.add(val);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            cursor.close();
        }

        // Error codes come from the first column of queryErrorCodes. A null cursor leaves the list
        // empty, so no sections are built.
        ArrayList allErrorCodes = new ArrayList();
        cursor = database.queryErrorCodes();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                allErrorCodes.add(cursor.getInt(0));
            }
            cursor.close();
        }

        resultsByErrorCode = new SparseArray();
        ArrayList dataList;
        DataType category;
        int errorCode;
        Cursor tasks;
        SelectableItem item;
        int totalItem;

        // For each code, every known category is queried. A category with N matching tasks becomes
        // one row showing N, and the code's total is the sum. Example: 2 contact tasks and 3 photo
        // tasks under one code give two rows showing 2 and 3, and a total of 5.
        for (Object errCode : allErrorCodes) {
            errorCode = (Integer) errCode;
            dataList = new ArrayList();
            totalItem = 0;

            for (Object cat : categories) {
                category = (DataType) cat;

                tasks = database.queryTasksByCategoryAndErrorCode(
                        category, errorCode);
                if (tasks != null) {
                    if (tasks.getCount() > 0) {
                        item = buildCategoryItem(category);
                        item.setDisplayText(Integer.toString(tasks.getCount()));
                        dataList.add(item);

                        totalItem += tasks.getCount();
                    }
                    // Each per-pair cursor is closed here, whether or not it had rows.
                    tasks.close();
                }
            }

            // Codes with no rows are left out; errorCodes and itemCounts gain an entry only for
            // codes kept in the map, so the help dialog gets them paired.
            if (dataList.size() > 0) {
                resultsByErrorCode.put(errorCode, dataList);
                errorCodes.add(errorCode);
                itemCounts.add(totalItem);
            }
        }

        database.close();
    }

    private void setupViews() {
        titleView = (TextView) findViewById(R.id.result_title_textview);
        listView = (ListView) findViewById(android.R.id.list);
        helpButton = (Button) findViewById(R.id.help_button);
        helpButton.setOnClickListener(new FailedResultHelpClickListener(this));

        if (resultType.equals("backup")) {
            titleView.setText(R.string.result_backup_failed_title);
        } else {
            titleView.setText(R.string.result_restore_failed_title);
        }
    }

    private void goToMain() {
        Intent main = new Intent(FailedResultActivity.this,
                BackupRestoreActivity.class);
        startActivity(main);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back does not simply finish: it opens the main screen and then finishes this one.
        goToMain();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_failed_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent start = getIntent();
        if (start != null) {
            resultType = start.getStringExtra("result_type");
        }

        // With no result type there is nothing to show, so the user goes to the main screen and no
        // list adapter is set.
        if (resultType == null) {
            goToMain();
        } else {
            // setupViews must come first, because it looks up listView, which receives the adapter
            // at the end.
            setupViews();
            loadFailedResults();

            if (resultsByErrorCode != null) {
                int sectionCount = resultsByErrorCode.size();
                int errorCode;
                SelectItemAdapter groupedAdapter;
                String title;
                // SparseArray keeps its keys sorted, so sections appear in ascending error-code
                // order whatever order the query returned.
                for (int i = 0; i < sectionCount; i++) {
                    errorCode = resultsByErrorCode.keyAt(i);
                    groupedAdapter = new SelectItemAdapter(
                            FailedResultActivity.this,
                            (List) resultsByErrorCode.get(errorCode));
                    title = getErrorMessage(errorCode);
                    sectionAdapter.addSection(title, groupedAdapter);
                }
            }

            listView.setAdapter(sectionAdapter);
        }
    }

    /**
     * Maps an error code to a section title. Codes 22 and 52 share the file-not-found text, 53 and
     * 54 share the phone-space text, and any unlisted code gets the unknown-error text.
     */
    public String getErrorMessage(int errorCode) {
        String title;
        switch (errorCode) {
            case 1:
                title = getString(R.string.result_failed_type_internet);
                break;
            case 3:
                title = getString(R.string.result_failed_type_pelsavio_simple_info);
                break;
            case 20:
                title = getString(R.string.result_failed_type_storage);
                break;
            case 21:
                title = getString(R.string.max_client_dialog_title);
                break;
            case 22:
            case 52:
                title = getString(R.string.result_failed_type_file_not_found);
                break;
            case 50:
                title = getString(R.string.result_failed_type_sdcard_no_available);
                break;
            case 53:
            case 54:
                title = getString(R.string.result_failed_type_phone_space);
                break;
            default:
                title = getString(R.string.result_failed_type_unknown_error);
                break;
        }
        return title;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up goes to the parent activity declared for this screen, while back always
                // starts BackupRestoreActivity through goToMain.
                android.support.v4.app.NavUtils.navigateUpFromSameTask(this);
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
}
