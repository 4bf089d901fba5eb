/*
 * Model of one hub room with an id, a name and a display order. RoomsParser fills it through the
 * setters, and Room objects sort by order through compareTo. They can also pass through a Parcel,
 * where writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.sollevia.chacondio.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A room of the hub. Rooms sort by their display order.
 */
public class Room implements Parcelable, Comparable<Room> {
    private int mId;
    private String mName;
    private int mOrder;

    public Room() {
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    /**
     * A null name throws a NullPointerException here, and "Living_room" is stored as "Living
     * room".
     */
    public void setName(String name) {
        // The hub sends underscores in place of spaces.
        mName = name.replace('_', ' ');
    }

    public int getOrder() {
        return mOrder;
    }

    public void setOrder(int order) {
        mOrder = order;
    }

    @Override
    public int compareTo(Room another) {
        // Explicit comparisons avoid the int overflow that subtracting two far-apart orders could
        // give: order 3 against 5 gives -1, and 5 against 5 gives 0.
        return mOrder < another.mOrder ? -1 : (mOrder == another.mOrder ? 0 : 1);
    }

    @Override
    public String toString() {
        // Null when setName was never called.
        return mName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Read back in this same order by the Parcel constructor.
        dest.writeInt(mId);
        dest.writeString(mName);
        dest.writeInt(mOrder);
    }

    /**
     * Package-private, reached through CREATOR. A null name written by writeString comes back as
     * null.
     */
    Room(Parcel in) {
        mId = in.readInt();
        mName = in.readString();
        mOrder = in.readInt();
    }

    public static final Parcelable.Creator<Room> CREATOR = new Parcelable.Creator<Room>() {
        public Room createFromParcel(Parcel source) {
            return new Room(source);
        }

        public Room[] newArray(int size) {
            return new Room[size];
        }
    };
}
