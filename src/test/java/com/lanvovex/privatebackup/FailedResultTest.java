/*
 * Checks the failed-results screen and its Help dialog by writing failed tasks directly into
 * TaskDatabase instead of running a backup. failRow queues and flushes one Upload task, reads its
 * id back as the largest id in task, then marks it failed with result 0 and the given error code.
 * open starts FailedResultActivity for backup results, and help taps Help and turns each dialog
 * row into code:count by mapping the two known type titles back to 20 and 52. The rows are sorted
 * before comparing, so the dialog's own order does not matter.
 */
package com.lanvovex.privatebackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import com.lanvovex.privatebackup.b.DataType;
import com.lanvovex.privatebackup.database.TaskDatabase;
import com.lanvovex.privatebackup.ui.BackupRestoreActivity;
import com.lanvovex.privatebackup.ui.FailedResultActivity;
import com.lanvovex.privatebackup.ui.ResultHelpDialogFragment;
import com.lanvovex.privatebackup.ui.ResultHelpItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FailedResultTest {
  @Rule public AppRule app = new AppRule();

  @Test
  public void detailsListFailuresUnderTheirCodesAndHelpCountsEachCode() {
    BackupRestoreActivity main = app.signIn("My Phone");
    // As a backup run records them: queued by the prepare, then marked failed by RunAction.
    fail(main, DataType.image, 20);
    // image and contact share code 20 and audio has 52, which gives 20:2 and 52:1.
    fail(main, DataType.audio, 52);
    fail(main, DataType.contact, 20);
    FailedResultActivity details = open(main);
    String screen = app.host.screen();
    assertTrue(screen, screen.contains(details.getString(R.string.result_failed_type_storage)));
    assertTrue(screen, screen.contains(details.getString(R.string.result_failed_type_file_not_found)));

    assertEquals("[20:2, 52:1]", help(details));
  }

  @Test
  public void aCodeLeftOnlyByAnUnknownCategoryDoesNotShiftTheHelpCounts() {
    BackupRestoreActivity main = app.signIn("My Phone");
    // Code 1 under a category that is not a DataType must not produce a row; if it did, its title
    // would stay unmapped and break the expected string.
    failRow(main, "old_category", 1);
    fail(main, DataType.image, 20);
    fail(main, DataType.image, 20);
    fail(main, DataType.video, 52);
    assertEquals("[20:2, 52:1]", help(open(main)));
  }

  private FailedResultActivity open(BackupRestoreActivity main) {
    main.startActivity(new Intent(main, FailedResultActivity.class).putExtra("result_type", "backup"));
    return app.host.waitFor(FailedResultActivity.class, 5000);
  }

  /** Taps Help and reads the dialog's rows as code-title:count. */
  @SuppressWarnings("unchecked")
  private String help(FailedResultActivity details) {
    details.findViewById(R.id.help_button).performClick();
    // One step lets the dialog fragment commit, so that the lookup by the "help" tag finds it.
    app.host.step();
    ResultHelpDialogFragment dialog =
        (ResultHelpDialogFragment) details.getSupportFragmentManager().findFragmentByTag("help");
    ListView list = dialog.getDialog().findViewById(R.id.error_list);
    List<String> rows = new ArrayList<>();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      android.view.View row = list.getAdapter().getView(i, null, list);
      String type = ((android.widget.TextView) row.findViewById(R.id.txt_type)).getText().toString();
      // Titles other than the two known ones are kept as written, so an unexpected row shows up in
      // the compared string.
      String code = type.equals(details.getString(R.string.result_failed_type_storage)) ? "20"
          : type.equals(details.getString(R.string.result_failed_type_file_not_found)) ? "52" : type;
      rows.add(code + ":" + ((android.widget.TextView) row.findViewById(R.id.txt_count)).getText());
    }
    java.util.Collections.sort(rows);
    return rows.toString();
  }

  private void fail(BackupRestoreActivity main, DataType type, int code) {
    failRow(main, type.name(), code);
  }

  private void failRow(BackupRestoreActivity main, String category, int code) {
    TaskDatabase db = new TaskDatabase(main);
    db.openDatabase();
    ContentValues row = new ContentValues();
    row.put("category", category);
    row.put("operation", "Upload");
    // nanoTime gives each task a distinct local_file_id.
    row.put("local_file_id", "/sdcard/file" + System.nanoTime());
    row.put("size", 10);
    db.queueInsert(row);
    // Writes the queued insert at once; otherwise the MAX(id) query below would not see it.
    db.flushIfPending();
    long id;
    // Each call inserts exactly one row before this read, so the largest id is that row.
    try (Cursor c = db.getReadableDatabase().rawQuery("SELECT MAX(id) FROM task", null)) {
      c.moveToFirst();
      id = c.getLong(0);
    }
    ContentValues result = new ContentValues();
    // result 0 together with an error code is how a failed task is recorded.
    result.put("result", 0);
    result.put("error_code", code);
    db.updateTask(id, result);
    db.close();
  }
}
