/*
 * Reports a task's offset, total file size and progress value.
 */
package com.pelsavio.neutron.callback;

public interface ProgressListener {
    public void onProgress(int taskId, long offset, long fileSize, int progress);
}
