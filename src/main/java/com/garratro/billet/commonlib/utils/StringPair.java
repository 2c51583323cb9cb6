/*
 * Holds two nullable strings that can travel through a Parcel. writeToParcel writes first and then
 * second, and the Parcel constructor reads them back in that same order, which CREATOR relies on
 * to rebuild the pair.
 */
package com.garratro.billet.commonlib.utils;

import android.os.Parcel;
import android.os.Parcelable;

public class StringPair implements Parcelable {
    public final String first;
    public final String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public static StringPair of(String a, String b) {
        return new StringPair(a, b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof StringPair)) return false;
        StringPair p = (StringPair) obj;
        // A null field equals only another null, so two pairs of nulls compare equal.
        return (this.first == null ? p.first == null : this.first.equals(p.first))
                && (this.second == null ? p.second == null : this.second.equals(p.second));
    }

    @Override
    public int hashCode() {
        // The hash XORs the two field hashes, using 0 for null. Swapped pairs such as ("a","b")
        // and ("b","a") share a hash, while equals still tells them apart.
        return (first == null ? 0 : first.hashCode()) ^ (second == null ? 0 : second.hashCode());
    }

    @Override
    public String toString() {
        return "PairString {" + first + " " + second + "}";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.first);
        dest.writeString(this.second);
    }

    protected StringPair(Parcel in) {
        this.first = in.readString();
        this.second = in.readString();
    }

    public static final Parcelable.Creator<StringPair> CREATOR = new Parcelable.Creator<StringPair>() {
        @Override
        public StringPair createFromParcel(Parcel source) {
            return new StringPair(source);
        }

        @Override
        public StringPair[] newArray(int size) {
            return new StringPair[size];
        }
    };
}
