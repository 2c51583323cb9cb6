/*
 * Stand-in for Google Maps' VisibleRegion (play-services-maps is not served): not the real library; it keeps what it is given.
 */
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
