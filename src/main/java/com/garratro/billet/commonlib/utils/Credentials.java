/*
 * Holds a username with a raw password byte array and makes the pair Parcelable. writeToParcel
 * writes the name, then the array length, then the bytes. The Parcel constructor reads them in
 * that same order and uses the length to size the array before readByteArray fills it, so the two
 * sides must change together.
 */
package com.garratro.billet.commonlib.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class Credentials implements Parcelable {
    public final String username;
    public final byte[] password;

    public Credentials(String username, byte[] password) {
        this.username = username;
        this.password = password;
    }

    public static Credentials of(String username, byte[] password) {
        return new Credentials(username, password);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.username);
        dest.writeInt(this.password.length);
        dest.writeByteArray(this.password);
    }

    protected Credentials(Parcel in) {
        this.username = in.readString();
        this.password = new byte[in.readInt()];
        in.readByteArray(this.password);
    }

    public static final Parcelable.Creator<Credentials> CREATOR = new Parcelable.Creator<Credentials>() {
        @Override
        public Credentials createFromParcel(Parcel source) {
            return new Credentials(source);
        }

        @Override
        public Credentials[] newArray(int size) {
            return new Credentials[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Credentials)) return false;
        Credentials that = (Credentials) o;
        // Passwords are compared by content with Arrays.equals. hashCode uses only the username,
        // so equal objects always share a hash code.
        return this.username.equals(that.username) &&
                Arrays.equals(this.password, that.password);
    }

    @Override
    public int hashCode() {
        return username.hashCode();
    }

    @Override
    public String toString() {
        // Only the password's length is printed, never its bytes; for example, username "u1" with
        // an 8-byte password gives "Credentials { u1, password: 8 byte(s) }".
        return "Credentials " +
                "{ " + username +
                ", password: " + password.length + " byte(s) }";
    }
}
