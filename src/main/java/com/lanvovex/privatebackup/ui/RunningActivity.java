/*
 * Shows the live progress of a backup or restore run that BackupRestoreService performs, and ends
 * with a result dialog. onCreate sends the user away unless a run is in its Run phase (or was
 * triggered by a schedule). Otherwise it builds the views, registers a local broadcast receiver
 * for running and preparing status actions, and binds to the service. The receiver, the service
 * connection and the dialog listeners are separate classes built with this activity, so they can
 * reach its package-private methods and fields. Those methods share the row list, the
 * totalCount/progress counters, currentType and currentDialog. buildItemList must create the
 * adapter before updateItem, initProgress or onActionsFinished touch the rows.
 */
package com.lanvovex.privatebackup.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvovex.privatebackup.R;
import com.lanvovex.privatebackup.b.DataType;
import com.lanvovex.privatebackup.b.ErrorCodes;
import com.lanvovex.privatebackup.b.Phase;
import com.lanvovex.privatebackup.b.TaskEvent;
import com.lanvovex.privatebackup.b.TaskState;
import com.lanvovex.privatebackup.b.TriggerType;
import com.lanvovex.privatebackup.model.ActionState;
import com.lanvovex.privatebackup.model.TransferStats;
import com.lanvovex.privatebackup.service.BackupRestoreService;
import com.lanvovex.privatebackup.service.BackupServiceApi;
import com.lanvovex.privatebackup.util.AppPreferences;
import com.lanvovex.privatebackup.util.MbrLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class RunningActivity extends android.support.v7.app.AppCompatActivity {
    /**
     * Log tag; package-private so the helper classes built with this activity can log under the
     * same tag.
     */
    static final String                         TAG                     = RunningActivity.class.getSimpleName();
    private TextView                            titleView;
    private ProgressBar                         progressBar;
    private TextView                            progressText;
    private TextView                            errorView;
    private TextView                            hintView;
    Button                                      cancelButton;
    private ListView                            itemList;
    private BackupProgressAdapter               adapter;
    /**
     * One row per category taking part in the run; buildItemList rebuilds it and the adapter shows
     * it.
     */
    ArrayList<RunInfo>                          items                   = new ArrayList<RunInfo>();
    /**
     * Sum of fileCount over all states, computed in initProgress; it is the denominator of the
     * progress percentage.
     */
    private int                                 totalCount;
    /**
     * Items handled so far: successes plus failures in initProgress, or fileDone from the latest
     * TransferStats in updateProgress.
     */
    long                                        progress;
    /**
     * Keeps onActionsFinished from showing the partial-result dialog 202 a second time; cleared
     * when the finish path takes the non-partial branch.
     */
    boolean                                     partialDialogShown      = false;
    private RunningActionReceiver               statusReceiver;
    /**
     * The dialog most recently built by onCreateDialog; showDialogIfIdle checks it so a second
     * error dialog is not stacked over a visible one.
     */
    Dialog                                      currentDialog;
    /**
     * Category whose row updateItem changes. initProgress loads it from the service, and
     * updateItem takes it from the ActionState it receives.
     */
    private DataType                            currentType;
    /**
     * Handle to the running service. applyViewState, initProgress and dialog 200 dereference it,
     * so it must be set before they run; onDestroy unbinds only when it is non-null.
     */
    BackupServiceApi                            backupService;
    long                                        currentItemSize;
    long                                        startTime;
    /**
     * True for backup and false for restore; decided once in onCreate and used to pick every
     * title, hint and button text.
     */
    boolean                                     isBackup;
    
    /**
     * Built eagerly so that bindService in onCreate and unbindService in onDestroy use the same
     * connection object.
     */
    ServiceConnection                           serviceConnection       = new RunningServiceConnection(RunningActivity.this);
    
    /**
     * Maps the service's task state to a screen state. Any task state not listed, including
     * unknown ones, falls back to Prepreing, which shows the preparing title. Stopping and
     * error-pausing still display as Running.
     */
    private RunningState toViewState(TaskState taskState) {
        RunningState viewState = RunningState.Prepreing;
        switch (taskState) {
            case prepare_retrying:
                viewState = RunningState.Prepare_Retrying;
                break;
            case run_retrying:
                viewState = RunningState.Run_Network_Retrying;
                break;
            case preparing:
                viewState = RunningState.Prepreing;
                break;
            case prepare_complete:
                viewState = RunningState.Running;
                break;
            case running:
            case run_stopping:
            case run_error_pausing:
                viewState = RunningState.Running;
                break;
            case run_error_paused:
                viewState = RunningState.Run_Cold_Paused;
                break;
            default:
                break;
        }
        
        return viewState;
    }
    
    /**
     * Updates the remaining-time text and the progress bar. The time estimate is only recomputed
     * when stats is non-null; a null call just redraws the bar from the current progress and
     * totalCount.
     */
    void updateProgress(TransferStats stats) {
        if (stats != null) {
            progress = stats.fileDone;
            StringBuilder remain_time = null;
            int total_time = 0;
            if (stats.bytesTotal > 0)
                total_time = (int) Math.ceil(stats.bytesTotal / ((stats.speed > 0 ? stats.speed : 100) * 1.5 * 60));
            if (stats.retryCount > 0)
                total_time = total_time + stats.retryCount / 12;
            // The text never shows zero time; an estimate below one minute, or no byte total,
            // still reads as 1 minute.
            if(total_time == 0) total_time = 1;
            // 102 minutes splits into hours = 1 and minutes = 42, shown as "1 hour 42 minutes"
            // outside Hebrew locales.
            int hours = total_time / 60;
            int minutes = total_time % 60;
            // Both "iw" and "he" are checked because older Java Locale objects report Hebrew as
            // "iw".
            final String language = Locale.getDefault().getLanguage();
            
            if (hours > 0) {
                 if (language.equals("iw") || language.equals("he")){
                     // Hebrew always uses the plural unit
                     remain_time = new StringBuilder().append(hours).append(" ").append(getString(R.string.hours));
                 }else
                     remain_time = new StringBuilder().append(hours).append(" ").append( hours > 1 ? getString(R.string.hours) : getString(R.string.hour));
            }
            if (minutes > 0) {
                // With no hour part, the minutes start the string; otherwise they are appended
                // after the hours with a space.
                if (remain_time == null) {
                    if (language.equals("iw") || language.equals("he")){
                        remain_time = new StringBuilder().append(minutes).append(" ").append(getString(R.string.minutes));
                    }else
                        remain_time = new StringBuilder().append(minutes).append(" ").append(minutes > 1 ? getString(R.string.minutes) : getString(R.string.minute));
                } else {
                    if (language.equals("iw") || language.equals("he")){
                        remain_time.append(" ").append(minutes).append(" ").append(getString(R.string.minutes));
                    }else
                        remain_time.append(" ").append(minutes).append(" ").append(minutes > 1 ? getString(R.string.minutes) : getString(R.string.minute));
                }
            }
            // remain_time stays null only when both hours and minutes are zero. That cannot happen
            // here, because total_time is at least 1.
            progressText.setText(String.format(getString(R.string.remain_time), remain_time));
        }
        // Float division gives the whole percentage, truncated by the cast: 30 of 120 items sets
        // the bar to 25.
        int percent = (int) ((float) progress / totalCount * 100);
        progressBar.setProgress(percent);
        MbrLogger.info(TAG, progress + " / " + totalCount);
    }
    
    /**
     * Sets the title and which of progressText and errorView is visible for the given screen
     * state. Only the cold-pause state also fills errorView, with a message looked up from the
     * service's current status code.
     */
    void applyViewState(RunningState viewState) {
        if(viewState == RunningState.Run_Network_Retrying || viewState == RunningState.Prepare_Retrying) {
            titleView.setText(this.isBackup ? R.string.backup_pause : R.string.restore_pause);
            progressText.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
        } else if(viewState == RunningState.Run_Cold_Paused) {
            titleView.setText(this.isBackup ? R.string.backup_pause : R.string.restore_pause);
            progressText.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
            int error = backupService.getStatus();
            String errormessage = ErrorCodes.errorMessage(this, error);
            errorView.setText(errormessage);
        } else if(viewState == RunningState.Running) {
            titleView.setText(this.isBackup ? R.string.backing_up : R.string.restoring);
            progressText.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
        } else if(viewState == RunningState.Prepreing) {
            titleView.setText(R.string.preparing);
            progressText.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
        }
    }
    
    /**
     * Refreshes the row for currentType after an action starts or ends. When state is null, the
     * previous currentType is kept and the row counts as having no failures. The icon is the
     * selected variant while success is true or nothing has failed. success also marks the row
     * running rather than done, and any retry flag is cleared.
     */
    void updateItem(boolean success, ActionState state) {
        boolean nofailure = true;
        if (state != null) {
            currentType = state.actionType;
            nofailure = state.failureCount <= 0 ? true : false;
        }
        RunInfo item = null;
        // Searches linearly for the first row with the current category. If no row matches, such
        // as a category skipped by buildItemList, nothing changes.
        for (RunInfo _item : items)
            if (_item.getCategory().equals(currentType)) {
                item = _item;
                break;
            }
        if (item != null) {
            if (currentType.equals(DataType.contact)) {
                item.setIcon(success || nofailure ? R.drawable.ic_contacts_selected
                        : R.drawable.ic_contacts_unselected);
            } else if (currentType.equals(DataType.calendar)) {
                item.setIcon(success || nofailure ? R.drawable.ic_calendar_selected
                        : R.drawable.ic_calendar_unselected);
            } else if (currentType.equals(DataType.text_history)) {
                item.setIcon(success || nofailure ? R.drawable.ic_smshis_selected
                        : R.drawable.ic_smshis_unselected);
            } else if (currentType.equals(DataType.call_history)) {
                item.setIcon(success || nofailure ? R.drawable.ic_callhis_selected
                        : R.drawable.ic_callhis_unselected);
            } else if (currentType.equals(DataType.image)) {
                item.setIcon(success || nofailure ? R.drawable.ic_photo_selected
                        : R.drawable.ic_photo_unselected);
            } else if (currentType.equals(DataType.audio)) {
                item.setIcon(success || nofailure ? R.drawable.ic_music_selected
                        : R.drawable.ic_music_unselected);
            } else if (currentType.equals(DataType.video)) {
                item.setIcon(success || nofailure ? R.drawable.ic_video_selected
                        : R.drawable.ic_video_unselected);
            }
            if(state != null) {
                item.setSuccessCount(state.successCount);
                item.setTotalCount(state.fileCount);
            }
            item.setDone(!success);
            item.setRunning(success);
            item.setSucceeded(nofailure);
            item.setRetrying(false);
            adapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Rebuilds counters and rows from the service's current state, for example when the screen
     * attaches to a run already in progress. During the prepare phase it only sets the title.
     * Otherwise, with non-null states, it copies each state onto its matching row. It also marks
     * the row of the service's current category as retrying when the task state is run_retrying.
     */
    void initProgress(ActionState[] states) {
        TaskState taskState = backupService.getRunState();
        MbrLogger.info(TAG, "intial progress: " + taskState.toString());
        // Counters are reset first because the loop below adds to them; calling this twice would
        // otherwise double-count.
        totalCount = 0;
        progress = 0;
        if(BackupRestoreService.getPhase() == Phase.Prepare || taskState == TaskState.preparing) {
            titleView.setText(R.string.preparing);
        }   else {
            titleView.setText(this.isBackup ? R.string.backing_up : R.string.restoring);
            if (states != null) {
                applyViewState(toViewState(taskState));
                currentType = backupService.getCategory(); 
                for (ActionState state : states) {
                    for (RunInfo item : items) {
                        if (item.getCategory() == state.actionType) {
                            item.setDone(state.cancelled);
                            item.setSucceeded(state.failureCount == 0 ? true : false);
                            item.setTotalCount(state.fileCount);
                            item.setSuccessCount(state.successCount);
                            boolean bIsRetry = (taskState == TaskState.run_retrying && currentType == item.getCategory()) ? true
                                    : false;
                            item.setRetrying(bIsRetry);
                            
                            MbrLogger.info(TAG, "initial: " + state.actionType.name());
                            break;
                        }
                    }
                    // Only the current category gets the full updateItem treatment, with success =
                    // true, so its row shows as running.
                    if (state.actionType == currentType) {
                        currentItemSize = state.successCount;
                        updateItem(true, state);
                    }
                    // With states of (10 files, 4 ok, 1 failed) and (20 files, 5 ok, 0 failed),
                    // totalCount becomes 30 and progress 10.
                    totalCount += state.fileCount;
                    progress += state.successCount;
                    progress += state.failureCount;
                }
                // The item total written here stays visible because updateProgress(null) changes
                // only the bar, not this text.
                String progressInit = String.format("%d %s", totalCount, getString(R.string.items));
                progressText.setText(progressInit);
                updateProgress(null);
                adapter.notifyDataSetChanged();
                int error = backupService.getStatus();
                // A non-zero status left by the service is handled at once, so a screen opened
                // during an error still shows the matching dialog.
                if(error != 0) handleError(error);
            }
        }
        
    }
    
    /**
     * Turns a service status code into a dialog id for showDialogIfIdle, or, for code 10, a resume
     * through ScheduleHelper. Codes not listed are only logged.
     */
    void handleError(int error) {
        MbrLogger.error(TAG, "handing error:" + error);
        switch(error) {
            case 1:
                showDialogIfIdle(103);
                break;
            case 3:
                showDialogIfIdle(102);
                break;
            case 12:
                showDialogIfIdle(108);
                break;
            case 10:
                ScheduleHelper.resumeBackup(getApplicationContext());
                break;
            case 20:
                showDialogIfIdle(206);
                break;
            case 53:
                showDialogIfIdle(105);
                break;
            case 54:
                showDialogIfIdle(106);
                break;
        }
    }
    
    /**
     * Switches the screen to its finished look and chooses the closing dialog; states must be
     * non-null. If any action failed and dialog 202 has not been shown, the partial dialog wins.
     * Otherwise a successful first on-demand backup gets dialog 201 and other successes get 200. A
     * failure with no counted item failures asks the service to stop.
     */
    void onActionsFinished(boolean success, ActionState[] states) {
        titleView.setText(isBackup ? R.string.finish_backup : R.string.finish_restore);
        progressBar.setVisibility(View.INVISIBLE);
        progressText.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        int nFailCount = 0;
        for(ActionState state : states) {
            nFailCount += state.failureCount;
            
            if (state.actionType == currentType) {
                // Passing false marks the current row as done and not running, and its icon
                // reflects that state's failure count.
                RunningActivity.this.updateItem(false, state);
            }
        }
        if (nFailCount > 0 && !partialDialogShown) {
            showDialog(202);
        } else {
            partialDialogShown = false;
            if (success) {
                if (AppPreferences.isFirstBackup(this)
                        && BackupRestoreService.getRunType() == TriggerType.OnDemand) {
                    showDialog(201);
                } else {
                    showDialog(200);
                }
            } else {
                sendRunStopCommand();
            }
        }
    }
    
    /**
     * Creates one row per state that is running and has at least one file; other states get no
     * row, so later updates for them find nothing. A cancelled state counts as done, and as
     * succeeded only when it has no failures. Every other row starts not done and not succeeded,
     * so it shows the unselected icon.
     */
    void buildItemList(ActionState[] items) {
        this.items.clear();
        for (ActionState state : items) {
            if (!state.running || state.fileCount == 0) continue;
            RunInfo item = new RunInfo();
            if (state.cancelled) {
                item.setDone(true);
                item.setSucceeded(state.failureCount <= 0);
            } else {
                item.setDone(false);
                item.setSucceeded(false);
            }
            item.setRetrying(false);
            item.setRunning(false);
            item.setCategory(state.actionType);
            // A category not listed in this switch still gets a row, but with no name or icon set.
            switch (state.actionType) {
                case contact:
                    item.setName(getString(R.string.itemtitle_contact));
                    item.setIcon(item.isSucceeded() ? R.drawable.ic_contacts_selected : R.drawable.ic_contacts_unselected);
                    break;
                case calendar:
                    item.setName(getString(R.string.itemtitle_calendar));
                    item.setIcon(item.isSucceeded() ? R.drawable.ic_calendar_selected : R.drawable.ic_calendar_unselected);
                    break;
                case call_history:
                    item.setName(getString(R.string.itemtitle_callhis));
                    item.setIcon(item.isSucceeded() ? R.drawable.ic_callhis_selected : R.drawable.ic_callhis_unselected);
                    break;
                case text_history:
                    item.setName(getString(R.string.itemtitle_smshis));
                    item.setIcon(item.isSucceeded() ? R.drawable.ic_smshis_selected : R.drawable.ic_smshis_unselected);
                    break;
                case image:
                    item.setName(getString(R.string.itemtitle_photos));
                    item.setIcon(item.isSucceeded() ? R.drawable.ic_photo_selected : R.drawable.ic_photo_unselected);
                    break;
                case audio:
                    item.setName(getString(R.string.itemtitle_music));
                    item.setIcon(item.isSucceeded() ? R.drawable.ic_music_selected : R.drawable.ic_music_unselected);
                    break;
                case video:
                    item.setName(getString(R.string.itemtitle_videos));
                    item.setIcon(item.isSucceeded() ? R.drawable.ic_video_selected : R.drawable.ic_video_unselected);
                    break;
            }
            this.items.add(item);
        }
        // A new adapter is created on each rebuild; the second argument is 1 for restore and 0 for
        // backup.
        adapter = new BackupProgressAdapter(this, !isBackup ? 1 : 0, this.items);
        itemList.setAdapter(adapter);
    }
    
    /**
     * In Activity's managed-dialog scheme, onCreateDialog runs only the first time each id is
     * shown. So currentDialog holds the dialog most recently created, not necessarily the one on
     * screen.
     */
    private void showDialogIfIdle(int id) {
        if(currentDialog == null || !currentDialog.isShowing()) {
            showDialog(id);
        }
    }
    
    /**
     * Must run after setContentView, because findViewById returns views of the inflated layout.
     * isBackup must already be set, since the hint and cancel texts depend on it.
     */
    private void bindViews() {
        titleView = (TextView) findViewById(R.id.title_tview);
        titleView.setText(R.string.preparing);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.VISIBLE);
        progressText = (TextView) findViewById(R.id.progress_tview);
        
        errorView = (TextView) findViewById(R.id.err_view);
        
        hintView = (TextView) findViewById(R.id.hint);
        hintView.setText(isBackup?R.string.backuping_hint : R.string.restoring_hint);
        
        cancelButton = (Button) findViewById(R.id.cancel_btn);
        itemList = (ListView) findViewById(R.id.item_list);
        
        cancelButton.setText(isBackup ? R.string.cancel_backup : R.string.cancel_restore);
    }
    
    private void setListeners() {
        // The stop listener receives this activity, so it can open the confirm dialog or send the
        // stop command.
        cancelButton.setOnClickListener(new RunningStopButtonListener(RunningActivity.this));
    }
    
    /**
     * Asks BackupRestoreService to stop the run by delivering an intent whose action_type extra
     * carries TaskEvent.RunStop. startService is used so the intent reaches the service as a start
     * command rather than through the binding.
     */
    final void sendRunStopCommand() {
        Intent intent = new Intent(this, BackupRestoreService.class);
        intent.putExtra("action_type", TaskEvent.RunStop);
        startService(intent);
    }
    
    /**
     * Listens for status actions from both the prepare and run phases through
     * LocalBroadcastManager, so only broadcasts sent inside this app's process arrive. Each action
     * must be added here for the receiver to see it.
     */
    private void registerStatusReceiver() {
        this.statusReceiver = new RunningActionReceiver(this);
        
        IntentFilter mIntentFilter = new IntentFilter();
        
        // from running
        mIntentFilter.addAction("com.pelsavio.backuprestore.action.running");
        mIntentFilter.addAction("com.pelsavio.backuprestore.action.run_error");
        mIntentFilter.addAction("com.pelsavio.backuprestore.action.run_hot_paused");
        mIntentFilter.addAction("com.pelsavio.backuprestore.action.run_stopped");
        mIntentFilter.addAction("com.pelsavio.backuprestore.action.runned");
        mIntentFilter.addAction("com.pelsavio.backuprestore.action.running_progress_update");
        mIntentFilter.addAction("com.pelsavio.backuprestore.action.run_complete");
        mIntentFilter.addAction("com.pelsavio.backuprestore.action.run_cold_paused");
        mIntentFilter.addAction("com.pelsavio.backuprestore.action.run_cold_resumed");
        mIntentFilter.addAction("com.pelsavio.backuprestore.run_network_retry");
        mIntentFilter.addAction("com.pelsavio.backuprestore.run_network_retry_successfully");
        
        // from prepare
        mIntentFilter.addAction("com.pelsavio.backuprestore.action.preparing");
        mIntentFilter.addAction("com.pelsavio.backuprestore.action.prepare_error");
        mIntentFilter.addAction("com.pelsavio.backuprestore.action.prepare_stopped");
        mIntentFilter.addAction("com.pelsavio.backuprestore.action.prepared");
        mIntentFilter.addAction("com.pelsavio.backuprestore.action.prepare_complete");
        mIntentFilter.addAction("com.pelsavio.backuprestore.prepare_network_retry");
        mIntentFilter.addAction("com.pelsavio.backuprestore.prepare_network_retry_successfully");
        
        // The application context is used to get the manager instance; unregisterStatusReceiver
        // uses the same one.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(statusReceiver, mIntentFilter);
    }
    
    /**
     * Safe to call more than once: the receiver is nulled after unregistering, and a second call
     * does nothing.
     */
    final void unregisterStatusReceiver() {
        if (statusReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(statusReceiver);
            statusReceiver = null;
        }
    }
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen stays open only if the service is running, and an on-demand run must already
        // be in its Run phase; scheduled runs pass in any phase. Otherwise the launcher opens, but
        // only when ScheduleHelper reports the app alone on top, and this activity finishes.
        if (!BackupRestoreService.isRunning()
                || (BackupRestoreService.getRunType() == TriggerType.OnDemand && BackupRestoreService.getPhase() != Phase.Run)) {
            if(ScheduleHelper.isAppTopAlone(getApplicationContext())) {
                Intent launcherIntent = new Intent(this, LauncherActivity.class);
                startActivity(launcherIntent);
            }
            finish();
            return;
        }
        // Scheduled runs are always treated as backups. On-demand runs read the stored run_type
        // preference, and any value other than "backup" means restore.
        isBackup = BackupRestoreService.getRunType() == TriggerType.Schedule ? true
                : AppPreferences.getString(getApplicationContext(), "run_type").equals(
                        "backup");
        // Layout first, then views, listeners and receiver, so that broadcasts arriving after
        // registration find bound views.
        setContentView(R.layout.backing_up);
        bindViews();
        setListeners();
        registerStatusReceiver();
        
        Intent intent = new Intent(RunningActivity.this, BackupRestoreService.class);
        // If binding fails, the screen hands off to BackupRestoreActivity and finishes.
        if (!bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            MbrLogger.error(TAG, "bind service fail");
            Intent backupRestoreIntent = new Intent(this, BackupRestoreActivity.class);
            startActivity(backupRestoreIntent);
            finish();
        }
        
        // Records the time the screen opened; it is set even on the bind-failure path above.
        startTime = System.currentTimeMillis();
    }
    
    @Override
    public Dialog onCreateDialog(int id) {
        switch (id) {
            case 102: {
                // Retry and cancel each go through their own listener class, built with this
                // activity so they can reach its state.
                currentDialog = new AlertDialog.Builder(this).setTitle(R.string.can_not_server_desc).setMessage(
                        R.string.unable_contact_server_dialog_desc).setCancelable(false).setPositiveButton(R.string.try_again,
                                new RunningErrorStateListener(RunningActivity.this)).setNegativeButton(
                                        R.string.cancel, new RunningPrepareErrorDialogListener(RunningActivity.this)).create();
                return currentDialog;
            }
            case 103:
                currentDialog = new AlertDialog.Builder(this).setTitle(R.string.can_not_server_desc).setMessage(
                        R.string.internet_error_dialog_desc).setCancelable(false).setPositiveButton(R.string.try_again,
                                new RunningErrorStateRetryListener(RunningActivity.this)).setNegativeButton(
                                        R.string.cancel, new RunningPrepareErrorCancelListener(RunningActivity.this)).create();
                return currentDialog;
            case 106:
                // The cancel listener is attached even though setCancelable(false) blocks the back
                // button; the buttons are the normal exit.
                currentDialog = new AlertDialog.Builder(this).setOnCancelListener(
                        new RunningCancelAbortListener(RunningActivity.this)).setMessage(R.string.not_enough_space_dialog_desc).setTitle(
                                R.string.result_failed_type_sdcard_space).setCancelable(false).setPositiveButton(R.string.try_again,
                                        new RunningPositiveActionListener(RunningActivity.this)).setNegativeButton(
                                                isBackup ? R.string.cancel_backup : R.string.cancel_restore,
                                                new RunningNegativeActionListener(RunningActivity.this)).create();
                return currentDialog;
            case 105:
                currentDialog = new AlertDialog.Builder(this).setOnCancelListener(
                        new RunningCancelReturnListener(RunningActivity.this)).setMessage(R.string.not_enough_space_dialog_desc).setTitle(
                                R.string.not_enough_space_dialog_title).setCancelable(false).setPositiveButton(R.string.try_again,
                                        new RunningRetryActionListener(RunningActivity.this)).setNegativeButton(
                                                isBackup ? R.string.cancel_backup : R.string.cancel_restore,
                                                new RunningDismissActionListener(RunningActivity.this)).create();
                return currentDialog;
            case 205: {
                currentDialog = new AlertDialog.Builder(RunningActivity.this).setCancelable(false).setMessage(
                        isBackup ? R.string.verify_stop_backup_dialog_desc : R.string.verify_stop_restore_dialog_desc).setTitle(
                                isBackup ? R.string.verify_stop_backup_dialog_title
                                        : R.string.verify_stop_restore_dialog_title).setPositiveButton(R.string.dialog_stop,
                                                new RunningStopConfirmListener(RunningActivity.this)).setNegativeButton(
                                                        R.string.dialog_resume, new RunningDialogNoOpListener(RunningActivity.this)).create();
                return currentDialog;
            }
            case 200: {
                // The service's elapsed milliseconds are formatted with SimpleDateFormat's default
                // locale pattern and inserted into the completion text through String.format.
                SimpleDateFormat df = new SimpleDateFormat();
                String t = df.format(backupService.getProgress().elapsedMillis);
                String s = isBackup ? getString(R.string.backup_completed_content)
                        : getString(R.string.restore_completed_content);
                final String msg = String.format(s, t);
                currentDialog = new AlertDialog.Builder(RunningActivity.this).setTitle(
                        isBackup ? R.string.backup_completed_title : R.string.restore_completed_title).setMessage(msg).setCancelable(
                                false).setPositiveButton(R.string.ok, new RunningCompletedDialogListener(RunningActivity.this)).create();
                return currentDialog;
            }
            case 201:
                currentDialog = new AlertDialog.Builder(RunningActivity.this).setMessage(
                        isBackup ? R.string.schedul_bakcup_dialog_desc : R.string.restore_complete_dialog_desc).setTitle(
                                isBackup ? R.string.backup_completed_title : R.string.restore_complete_dialog_title).setCancelable(
                                        false).setPositiveButton(R.string.ok,
                                                new RunningDismissWithResetListener(RunningActivity.this)).setNegativeButton(
                                                        R.string.dialog_settings, new RunningOpenSettingsListener(RunningActivity.this)).create();
                return currentDialog;
            case 206:
                currentDialog = new AlertDialog.Builder(this).setOnCancelListener(
                        new RunningCancelDismissListener(RunningActivity.this)).setMessage(R.string.full_storage_dialog_desc).setTitle(
                                R.string.online_storage_full_dialog_title).setCancelable(false).setPositiveButton(R.string.try_again,
                                        new RunningConfirmActionListener(RunningActivity.this)).setNegativeButton(
                                                R.string.cancel_backup, new RunningCancelActionListener(RunningActivity.this)).create();
                return currentDialog;
            case 109:
                // Html.fromHtml lets the generic error text carry markup from the string resource.
                currentDialog = new AlertDialog.Builder(this).setMessage(
                        Html.fromHtml(getString(R.string.generic_error_dialog_desc))).setTitle(
                                R.string.generic_error_dialog_title).setCancelable(false).setNeutralButton(R.string.ok,
                                        new RunningDismissDialogListener(RunningActivity.this)).create();
                return currentDialog;
            case 202:
                // Shown when any action reported failures; the details button opens the
                // failed-result listener instead of leaving.
                currentDialog = new AlertDialog.Builder(RunningActivity.this).setMessage(
                        isBackup ? R.string.partial_backup_complete_dialog_desc : R.string.partial_restore_complete_dialog_desc).setTitle(
                                isBackup ? R.string.partial_backup_complete_dialog_title : R.string.partial_restore_complete_dialog_title).setCancelable(
                                        false).setPositiveButton(R.string.ok,
                                                new RunningLeaveDialogListener(RunningActivity.this)).setNegativeButton(R.string.dialog_details,
                                                        new RunningFailedResultListener(RunningActivity.this)).create();
                return currentDialog;
            case 108:
                currentDialog = new AlertDialog.Builder(RunningActivity.this).setMessage(R.string.max_client_dialog_desc).setTitle(
                        R.string.max_client_dialog_title).setCancelable(false).setNeutralButton(R.string.ok,
                                new RunningCloseDialogListener(RunningActivity.this)).create();
                return currentDialog;
            default:
                break;
        }
        return null;
    }
    
    @Override
    public void onDestroy() {
        // The receiver is removed first, so no status broadcast reaches views that are being
        // destroyed.
        unregisterStatusReceiver();
        // Unbinds only when backupService is set; otherwise the connection reference is just
        // dropped.
        if(backupService != null)
            unbindService(serviceConnection);
        else 
            serviceConnection = null;
        super.onDestroy();
    }
}
