/*
 * Stand-in for Google Maps' OnMapReadyCallback (play-services-maps is not served): not the real library; it keeps what it is given.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
