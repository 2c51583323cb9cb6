/*
 * Stand-in for Google Maps' Dash (play-services-maps is not served): not the real library; it keeps what it is given.
 */
package com.google.android.gms.maps.model;

public final class Dash extends PatternItem {
    public Dash(float length) {
        super(0, length);
    }
}
