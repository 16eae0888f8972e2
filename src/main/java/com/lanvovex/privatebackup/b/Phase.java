/*
 * Sorts task events into the prepare phase, the run phase, or None for everything else.
 */
package com.lanvovex.privatebackup.b;

public enum Phase {
    Prepare,
    Run,
    None;

    public static Phase phaseOf(TaskEvent event) {
        switch (event) {
            case BackupPrepare:
            case RestorePrepare:
            case PrepareAppend:
            case PrepareRemove:
            case PrepareRetry:
            case ScheduleBackup:
                return Prepare;
            case BackupRun:
            case RestoreRun:
            case RunResume:
                return Run;
            case RunPause:
            case RunStop:
            case ChangePauseReason:
            // Events not named above, such as PrepareStop, fall through to here and also give
            // None.
            default:
                return None;
        }
    }

}
