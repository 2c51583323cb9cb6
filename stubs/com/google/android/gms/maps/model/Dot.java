/*
 * Stand-in for Google Maps' Dot (play-services-maps is not served): not the real library; it keeps what it is given.
 */
package com.google.android.gms.maps.model;

public final class Dot extends PatternItem {
    public Dot() {
        super(1, null);
    }
}
