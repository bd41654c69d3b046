/*
 * Carries one visit's index, times and loaded flag through a Parcel. The Parcel constructor must
 * read the fields in exactly the order writeToParcel writes them.
 */
package com.tencent.adcore.service;

import android.os.Parcel;
import android.os.Parcelable;

/** Quality of one landing page visit: load time and time spent, in ms. */
public class AdCoreQuality implements Parcelable {
    public int index;
    public long loadTime;
    public long stayTime;
    public boolean loaded;

    public AdCoreQuality() {
    }

    protected AdCoreQuality(Parcel in) {
        index = in.readInt();
        loadTime = in.readLong();
        stayTime = in.readLong();
        // The flag travels as an int, 1 for true and 0 for false.
        loaded = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Changing this order without changing the constructor would shift every later field when
        // read back.
        out.writeInt(index);
        out.writeLong(loadTime);
        out.writeLong(stayTime);
        out.writeInt(loaded ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AdCoreQuality> CREATOR = new Creator<AdCoreQuality>() {
        @Override
        public AdCoreQuality createFromParcel(Parcel in) {
            return new AdCoreQuality(in);
        }

        @Override
        public AdCoreQuality[] newArray(int size) {
            return new AdCoreQuality[size];
        }
    };

    @Override
    public String toString() {
        return "AdCoreQuality[" + index + "," + loadTime + "," + stayTime + "," + loaded + "]";
    }
}
