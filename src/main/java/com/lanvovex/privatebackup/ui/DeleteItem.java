/*
 * Holds one category queued for deletion, with its size in bytes, a done flag and an error code.
 */
package com.lanvovex.privatebackup.ui;

import com.lanvovex.privatebackup.b.DataType;

class DeleteItem
{
    DeleteItem(DataType category)
    {
        this.category = category;
    }
    public final DataType category;
    public long size;
    public boolean done;
    public int errorCode;
}
