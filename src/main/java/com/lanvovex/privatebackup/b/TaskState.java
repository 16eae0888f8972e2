/*
 * Lists the states of a task across its prepare and run stages, with predicates that group them. A
 * state counts as stopped only when neither isPreparing nor isRunning holds.
 */
package com.lanvovex.privatebackup.b;

public enum TaskState {
    idle,
    preparing,
    prepare_stopping,
    prepare_stopped,
    prepare_complete,
    prepare_error_pausing,
    prepare_error_paused,
    prepare_retrying,

    running,
    run_complete,
    run_hot_pausing,
    run_hot_paused,
    run_error_pausing,
    run_error_paused,
    run_stopping,
    run_stopped,
    run_retrying;

    public boolean isStopped() {
        // So idle, the complete states, the stopped states and the settled error-paused states all
        // count as stopped, while run_hot_paused still counts as running.
        return !(isPreparing() || isRunning());
    }

    public boolean isPreparing() {
        switch (this) {
            case preparing:
            case prepare_error_pausing:
            case prepare_retrying:
            case prepare_stopping:
                return true;
            default:
                return false;
        }
    }

    public boolean isRunning() {
        switch (this) {
            case running:
            case run_hot_pausing:
            case run_hot_paused:
            case run_error_pausing:
            case run_stopping:
            case run_retrying:
                return true;
            default:
                return false;
        }
    }

    /**
     * Matches both the pausing and the paused form of prepare errors and of run errors.
     */
    public boolean isErrorPaused() {
        switch (this) {
            case prepare_error_pausing:
            case prepare_error_paused:
            case run_error_pausing:
            case run_error_paused:
                return true;
            default:
                return false;
        }
    }

    public boolean isPrePhase(){
        // Unlike isPreparing, this includes idle, prepare_complete and prepare_error_paused, and
        // it leaves out prepare_stopping and prepare_stopped.
        switch(this){
            case preparing:
            case prepare_error_pausing:
            case prepare_error_paused:
            case prepare_retrying:
            case prepare_complete:
            case idle:
                    return true;
            default:
                return false;
        }
    }


}
