/*
 * Rebuilds ActionState objects from a Parcel and sizes arrays of them, so Android can unparcel
 * ActionState values.
 */
package com.lanvovex.privatebackup.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable creator of ActionState.
 */
class ActionStateCreator implements Parcelable.Creator<ActionState> {
    @Override
    public ActionState createFromParcel(Parcel p) {
        // The ActionState constructor does all field reading from the parcel.
        return new ActionState(p);
    }

    @Override
    public ActionState[] newArray(int size) {
        return new ActionState[size];
    }
}
