/*
 * Names the three directions a transfer can take: upload, download or insert.
 */
package com.lanvovex.privatebackup.b;

public enum TransferDirection {
    Upload,
    Download,
    Insert
}
