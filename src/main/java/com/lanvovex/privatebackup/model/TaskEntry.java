/*
 * Holds one task row's id, path, size and timing; status starts at -1, attempts at 0.
 */
package com.lanvovex.privatebackup.model;

public class TaskEntry {
    public final long taskId;
    public long elapsedMillis;
    public String path;
    public long size;
    public int status = -1;
    public int attempts = 0;

    public TaskEntry(long id) {
        taskId = id;
    }
}
