// Stand-in for the vendor framework's parcelable exception id that the system and the app exchange:
// an exception id and how often it happened. Two of them are equal when their ids are.
package com.oplus.eap;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class ExceptionIdentification implements Parcelable {
    private final String id;
    private final int count;

    public ExceptionIdentification(String id, int count) {
        this.id = id;
        this.count = count;
    }

    public String getId() {
        return id;
    }

    public int getCount() {
        return count;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ExceptionIdentification && Objects.equals(id, ((ExceptionIdentification) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return "ExceptionIdentification{id=" + id + ", count=" + count + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeInt(count);
    }

    public static final Creator<ExceptionIdentification> CREATOR = new Creator<ExceptionIdentification>() {
        @Override
        public ExceptionIdentification createFromParcel(Parcel in) {
            return new ExceptionIdentification(in.readString(), in.readInt());
        }

        @Override
        public ExceptionIdentification[] newArray(int size) {
            return new ExceptionIdentification[size];
        }
    };
}
