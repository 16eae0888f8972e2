/*
 * View states of the running screen, switched by the service broadcasts.
 */
package com.lanvovex.privatebackup.ui;

public enum RunningState {
    Initial,
    Prepreing,
    Prepare_Retrying,
    Running,
    Run_Network_Retrying,
    Run_Cold_Paused,
    Complete
}
