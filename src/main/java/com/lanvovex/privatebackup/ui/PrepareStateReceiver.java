/*
 * Maps five prepare broadcast actions onto ReadyToRunActivity. A category moves to Checking while
 * it is being prepared, then to Finished with its counts, or to Disabled or None on error. A stop
 * action returns to the backup/restore screen. Completion sets allReady and refreshes the backup
 * button.
 */
package com.lanvovex.privatebackup.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvovex.privatebackup.b.CheckStatus;
import com.lanvovex.privatebackup.b.DataType;
import com.lanvovex.privatebackup.model.ActionState;
import com.lanvovex.privatebackup.util.MbrLogger;

class PrepareStateReceiver extends BroadcastReceiver
{
    PrepareStateReceiver(ReadyToRunActivity activity)
    {
        this.activity = activity;
    }
    final ReadyToRunActivity activity;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        // An intent without an action is ignored.
        if (action != null)
        {
            if (action.equals("com.pelsavio.backuprestore.action.preparing"))
            {
                // The category travels as a serializable DataType extra.
                DataType category = (DataType)intent.getSerializableExtra("com.pelsavio.backuprestore.category");
                MbrLogger.debug(ReadyToRunActivity.logTag, "preparing, category:" + category.toString());
                activity.setItemState(category, CheckStatus.Checking);
            }
            else if (action.equals("com.pelsavio.backuprestore.action.prepared"))
            {
                DataType category = (DataType)intent.getSerializableExtra("com.pelsavio.backuprestore.category");
                activity.setItemState(category, CheckStatus.Finished);
                // The counts come from the ActionState parcel and are keyed by its actionType, not
                // by the category extra.
                ActionState state = (ActionState)intent.getParcelableExtra("com.pelsavio.backuprestore.action_state");
                MbrLogger.debug(ReadyToRunActivity.logTag, "prepared, category:" + state.actionType.name());
                activity.updateItemCount(state.actionType, state.fileCount, state.totalBytes, state.itemCount);
            }
            else if (action.equals("com.pelsavio.backuprestore.action.prepare_error"))
            {
                MbrLogger.debug(ReadyToRunActivity.logTag, "Prepare error.");
                DataType category = (DataType)intent.getSerializableExtra("com.pelsavio.backuprestore.category");
                // A missing error code defaults to -1.
                int errCode = intent.getIntExtra("com.pelsavio.backuprestore.error_code", -1);
                
                // The category is optional here, and showDialogForCode runs with the error code
                // either way.
                if (category != null)
                {
                    // The error code 40 marks the category Disabled; any other code, including the
                    // -1 default, resets it to None.
                    activity.setItemState(category, (errCode == 40)? CheckStatus.Disabled : CheckStatus.None);
                }

                activity.showDialogForCode(errCode);
            }
            else if (action.equals("com.pelsavio.backuprestore.action.prepare_stopped"))
            {
                MbrLogger.debug(ReadyToRunActivity.logTag, "Prepare stopped.");
                activity.goToBackupRestore();
            }
            else if (action.equals("com.pelsavio.backuprestore.action.prepare_complete"))
            {
                // The flag is set before updateBackupButton runs.
                activity.allReady = true;
                activity.updateBackupButton();
                MbrLogger.debug(ReadyToRunActivity.logTag, "Prepare completed");
            }
        }
    }
}
