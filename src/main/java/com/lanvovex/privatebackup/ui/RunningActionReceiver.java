/*
 * Broadcast receiver that turns backup or restore service broadcasts into updates of the running
 * screen it holds. Each intent action picks one branch: retry and pause actions change the view
 * state, item actions refresh rows and the progress counters, and stop actions go back to the main
 * screen. It shares state with the activity by writing its currentItemSize and progress fields
 * directly and reading its backupService. Branches read ActionState, category and error extras
 * under fixed keys, so the sender must attach the ones each action needs.
 */
package com.lanvovex.privatebackup.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvovex.privatebackup.b.ContinueAction;
import com.lanvovex.privatebackup.b.DataType;
import com.lanvovex.privatebackup.model.ActionState;
import com.lanvovex.privatebackup.util.MbrLogger;

class RunningActionReceiver extends BroadcastReceiver {
    final RunningActivity activity;

    RunningActionReceiver(RunningActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The equals calls below are made on this value, so an intent with no action would throw
        // NullPointerException.
        String action = intent.getAction();
        if (action.equals("com.pelsavio.backuprestore.run_network_retry")) {
            activity.applyViewState(RunningState.Run_Network_Retrying);
        } else if (action.equals("com.pelsavio.backuprestore.run_network_retry_successfully")) {
            activity.applyViewState(RunningState.Running);
        } else if (action.equals("com.pelsavio.backuprestore.action.running")) {
            ActionState state = (ActionState) intent.getParcelableExtra("com.pelsavio.backuprestore.action_state");
            // Refreshes the row without touching progress or currentItemSize, unlike the
            // progress-update branch.
            activity.updateItem(true, state);
        } else if (action.equals("com.pelsavio.backuprestore.action.run_complete")) {
            // Check duration
            MbrLogger.info(RunningActivity.TAG, "BACKUP TOOK :" + (System.currentTimeMillis() - activity.startTime) / 1000.0 + " Secs");
            // The division by 1000.0 above logs fractional seconds, e.g. 12500 ms gives 12.5; the
            // array carries the final state of every action.
            ActionState[] states = (ActionState[]) intent.getParcelableArrayExtra("com.pelsavio.backuprestore.all_action_state");
            activity.onActionsFinished(true, states);
        } else if (action.equals("com.pelsavio.backuprestore.action.running_progress_update")) {
            // Any progress update returns the view to Running, which also clears a retry state
            // shown before it.
            activity.applyViewState(RunningState.Running);
            ActionState currentActionState = (ActionState) intent.getParcelableExtra("com.pelsavio.backuprestore.action_state");
            MbrLogger.info(RunningActivity.TAG, "RUNNING_PROGRESS_UPDATE " + currentActionState);
            // Items processed so far in the running item, e.g. 3 successes and 1 failure give 4;
            // the runned branch later swaps this for the item's itemCount.
            activity.currentItemSize = currentActionState.successCount + currentActionState.failureCount;
            // Progress comes from the service here, and backupService is used without the null
            // check that prepare_complete makes.
            activity.updateProgress(activity.backupService.getProgress());
            activity.updateItem(true, currentActionState);
        } else if (action.equals("com.pelsavio.backuprestore.action.runned")) {
            ActionState state = (ActionState) intent.getParcelableExtra("com.pelsavio.backuprestore.action_state");
            activity.updateItem(false, state);
            // When an item finishes, progress drops by currentItemSize and gains itemCount
            // instead. For example, progress 10, currentItemSize 4 and itemCount 1 give 7. When
            // the two are equal the net change is zero, so nothing is done.
            if (activity.currentItemSize != state.itemCount) {
                activity.progress -= activity.currentItemSize;
                activity.progress += state.itemCount;
            }
            // Reset so the next item's updates start counting from zero.
            activity.currentItemSize = 0;
        } else if (action.equals("com.pelsavio.backuprestore.action.run_error")) {
            DataType category = (DataType) intent.getSerializableExtra("com.pelsavio.backuprestore.category");
            // The error code defaults to -1 when the extra is missing.
            int errorCode = intent.getIntExtra("com.pelsavio.backuprestore.error_code", -1);
            ContinueAction errorSeverity = (ContinueAction) intent.getSerializableExtra("com.pelsavio.backuprestore.error_severity");
            // category.name() throws NullPointerException if the category extra is missing.
            MbrLogger.error(RunningActivity.TAG, "Run error, category:" + category.name() + ", error code:" + errorCode);
            // A Continue severity only refreshes the row with a null state; any other severity
            // pauses the view and passes the code to handleError.
            if (errorSeverity == ContinueAction.Continue) {
                activity.updateItem(false, null);
            } else {
                activity.applyViewState(RunningState.Run_Cold_Paused);
                activity.handleError(errorCode);
            }
        } else if (action.equals("com.pelsavio.backuprestore.action.run_stopped") && !activity.isFinishing()) {
            MbrLogger.info(RunningActivity.TAG, "Run stopped.");
            // The tab extra is added only for restore, so a backup run opens the main screen on
            // its default tab.
            Intent intent2 = new Intent(activity, BackupRestoreActivity.class);
            if (!activity.isBackup) {
                // Restore
                intent2.putExtra("tab", 1);
            }
            activity.startActivity(intent2);
            // Finishing after the start leaves the main screen in place of this one.
            activity.finish();
        } else if (action.equals("com.pelsavio.backuprestore.action.run_cold_paused")) {
            MbrLogger.info(RunningActivity.TAG, "Run cold paused.");
            activity.applyViewState(RunningState.Run_Cold_Paused);
        }else if (action.equals("com.pelsavio.backuprestore.action.run_cold_resumed")) {
            DataType category = (DataType) intent.getSerializableExtra("com.pelsavio.backuprestore.category");
            MbrLogger.info(RunningActivity.TAG, "Run cold resumed. category:" + category.name());
            // A dialog still on screen is closed before the view returns to Running; the isShowing
            // check skips one already gone.
            if (activity.currentDialog != null && activity.currentDialog.isShowing()) {
                activity.currentDialog.dismiss();
            }
            activity.applyViewState(RunningState.Running);
        } else if (action.equals("com.pelsavio.backuprestore.action.prepare_error")) {
            int errorCode = intent.getIntExtra("com.pelsavio.backuprestore.error_code", -1);
            MbrLogger.error(RunningActivity.TAG, "prepare error, error code:" + errorCode);
            // Unlike a stopping run error, a prepare error changes no view state here and leaves
            // it all to handleError.
            activity.handleError(errorCode);
        } else if (action.equals("com.pelsavio.backuprestore.prepare_network_retry")) {
            activity.applyViewState(RunningState.Prepare_Retrying);
        } else if (action.equals("com.pelsavio.backuprestore.action.preparing") || action.equals("com.pelsavio.backuprestore.prepare_network_retry_successfully")) {
            if (activity.currentDialog != null && activity.currentDialog.isShowing()) {
                activity.currentDialog.dismiss();
            }
            // Both the preparing action and a successful prepare retry put the view back in the
            // preparing state.
            activity.applyViewState(RunningState.Prepreing);
        } else if (action.equals("com.pelsavio.backuprestore.action.prepare_stopped") && !activity.isFinishing()) {
            // A run's end sends prepare_stopped and run_stopped: only the first opens the main screen.
            Intent intent2 = new Intent(activity, BackupRestoreActivity.class);
            if (!activity.isBackup) {
                // Restore
                intent2.putExtra("tab", 1);
            }
            activity.startActivity(intent2);
            activity.finish();
        } else if (action.equals("com.pelsavio.backuprestore.action.prepare_complete")) {
            // With no service reference nothing is built, and progress and rows stay as they were.
            if (activity.backupService != null) {
                ActionState[] actions = activity.backupService.getActionStates();
                // initProgress and buildItemList both get the same array of action states from the
                // service.
                activity.initProgress(actions);
                activity.buildItemList(actions);
            }
        }
    }
}
