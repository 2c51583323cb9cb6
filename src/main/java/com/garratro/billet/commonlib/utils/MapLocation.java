/*
 * A camera place on a map: the target and the zoom, kept across screen recreation (Parcelable).
 */
package com.garratro.billet.commonlib.utils;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

public class MapLocation implements Parcelable {

    private LatLng location;
    private float zoom;

    public MapLocation(LatLng location, float zoom) {
        this.location = location;
        this.zoom = zoom;
    }

    public LatLng getLocation() {
        return location;
    }

    public float getZoom() {
        return zoom;
    }

    /**
     * Sets both values together, so a reader never sees a new target paired with the old zoom.
     */
    public void setLocationAndZoom(LatLng location, float zoom) {
        this.location = location;
        this.zoom = zoom;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes latitude, longitude, then zoom, the order that createFromParcel reads them back;
        // changing either side alone would mix the values up on restore. A null location throws
        // NullPointerException here.
        dest.writeDouble(location.latitude);
        dest.writeDouble(location.longitude);
        dest.writeFloat(zoom);
    }

    public static final Creator<MapLocation> CREATOR = new Creator<MapLocation>() {
        @Override
        public MapLocation createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first readDouble is the latitude, the
            // second the longitude and readFloat the zoom, matching the order writeToParcel uses.
            return new MapLocation(new LatLng(in.readDouble(), in.readDouble()), in.readFloat());
        }

        @Override
        public MapLocation[] newArray(int size) {
            return new MapLocation[size];
        }
    };
}
