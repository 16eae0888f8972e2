/*
 * Parcelable snapshot of one data type's backup or restore progress: flags, counters, byte totals
 * and speed, changed directly through public fields. writeToParcel and the Parcel constructor must
 * stay in step, writing and reading the same fields in the same order. lastEntrySize and fileName
 * are not in that sequence, so a copy rebuilt from a Parcel holds their defaults.
 */
package com.lanvovex.privatebackup.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanvovex.privatebackup.b.DataType;

public class ActionState implements Parcelable {
    public boolean running;
    public boolean completed;
    public boolean cancelled;

    public float speed;
    public int fileCount;
    public int itemCount;
    public long totalBytes;
    public int successCount;
    public int failureCount;
    public long bytesRemaining;
    public long lastEntrySize;
    public String fileName;
    public final DataType actionType;

    /**
     * Android's Parcelable contract looks up this static field by name to rebuild instances from a
     * Parcel.
     */
    public static final Creator CREATOR = new ActionStateCreator();

    public ActionState(DataType type) {
        this.actionType = type;
    }

    ActionState(Parcel p) {
        // actionType goes first as a Serializable, and each boolean travels as one byte where any
        // nonzero value means true.
        this.actionType = (DataType) p.readSerializable();
        this.running = p.readByte() != 0;
        this.completed = p.readByte() != 0;
        this.cancelled = p.readByte() != 0;
        this.fileCount = p.readInt();
        this.itemCount = p.readInt();
        this.totalBytes = p.readLong();
        this.successCount = p.readInt();
        this.failureCount = p.readInt();
        this.bytesRemaining = p.readLong();
        this.speed = p.readFloat();
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        p.writeSerializable(actionType);
        p.writeByte((byte) (this.running ? 1 : 0));
        p.writeByte((byte) (this.completed ? 1 : 0));
        p.writeByte((byte) (this.cancelled ? 1 : 0));
        p.writeInt(fileCount);
        p.writeInt(itemCount);
        p.writeLong(totalBytes);
        p.writeInt(successCount);
        p.writeInt(failureCount);
        p.writeLong(bytesRemaining);
        p.writeFloat(speed);
    }
}
