/*
 * Stand-in for Google Maps' CameraUpdate (play-services-maps is not served): not the real library; it keeps what it is given.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Op { CameraPosition apply(CameraPosition current, MapView view); }

    private final Op op;

    CameraUpdate(Op op) {
        this.op = op;
    }

    CameraPosition apply(CameraPosition current, MapView view) {
        return op.apply(current, view);
    }
}
