/*
 * Mutable holder of transfer progress: file and byte totals, completed files, retries, percent,
 * speed.
 */
package com.lanvovex.privatebackup.model;

public class TransferStats {
    public boolean started = false;
    public long elapsedMillis;
    public int fileTotal;
    public int fileDone;
    public long bytesTotal;
    public int retryCount;
    public int percent;
    public float speed;
}
