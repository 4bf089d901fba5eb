/*
 * Describes a named scenario with an id and a planning switch, parcelable for passing between
 * Android components. Names are held with spaces and sent with underscores: setName turns
 * underscores into spaces and toMap reverses this.
 */
package com.sollevia.chacondio.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

public class Scenario implements Parcelable {
    private String mName;
    private int mId;
    private boolean mPlanningEnabled;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        // For example "Wake_up" is stored as "Wake up".
        mName = name.replace('_', ' ');
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public boolean isPlanningEnabled() {
        return mPlanningEnabled;
    }

    public void setPlanningEnabled(boolean planningEnabled) {
        mPlanningEnabled = planningEnabled;
    }

    public void toMap(Map<String,Object> map) {
        map.put("sid", mId);
        // The planning flag is sent as the string "1" or "0", and the id under the key "sid".
        map.put("en", mPlanningEnabled ? "1" : "0");
        map.put("name", mName.replace(' ', '_')); // we'll send underscores instead of spaces.
    }

    @Override
    public String toString() {
        return mName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match the Parcel constructor, which reads id, flag byte, then name.
        dest.writeInt(mId); // id first
        dest.writeByte((byte)(mPlanningEnabled ? 1 : 0));
        dest.writeString(mName);
    }

    public Scenario() {
    }

    Scenario(Parcel in) {
        mId = in.readInt();
        mPlanningEnabled = in.readByte() != 0;
        mName = in.readString();
    }

    public static final Parcelable.Creator<Scenario> CREATOR = new Parcelable.Creator<Scenario>() {
        public Scenario createFromParcel(Parcel source) {
            return new Scenario(source);
        }

        public Scenario[] newArray(int size) {
            return new Scenario[size];
        }
    };
}
