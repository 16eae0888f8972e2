/*
 * Lists the events that move a task through its prepare and run states.
 */
package com.lanvovex.privatebackup.b;

public enum TaskEvent {
    BackupPrepare,
    RestorePrepare,
    PrepareAppend,
    PrepareRemove,
    PrepareRetry,
    PrepareStop,
    BackupRun,
    RestoreRun,
    ScheduleBackup,
    RunStop,
    RunPause,
    RunResume,
    ChangePauseReason,
}
