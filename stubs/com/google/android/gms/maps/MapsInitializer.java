/*
 * Stand-in for Google Maps' MapsInitializer (play-services-maps is not served): not the real library; it keeps what it is given.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static synchronized int initialize(Context context) {
        return 0;
    }
}
