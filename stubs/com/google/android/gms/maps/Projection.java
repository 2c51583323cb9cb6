/*
 * Stand-in for Google Maps' Projection (play-services-maps is not served): not the real library; it keeps what it is given.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final CameraPosition camera;
    private final MapView view;

    Projection(CameraPosition camera, MapView view) {
        this.camera = camera;
        this.view = view;
    }

    /** The region a 256-px-tile world shows at the camera's zoom in the view's size. */
    public VisibleRegion getVisibleRegion() {
        int w = view != null && view.getWidth() > 0 ? view.getWidth() : 1080;
        int h = view != null && view.getHeight() > 0 ? view.getHeight() : 1920;
        double scale = 256.0 * Math.pow(2, camera.zoom);
        double halfLng = w * 360.0 / scale / 2;
        double halfLat = h * 180.0 / scale / 2;
        LatLng sw = new LatLng(camera.target.latitude - halfLat, camera.target.longitude - halfLng);
        LatLng ne = new LatLng(camera.target.latitude + halfLat, camera.target.longitude + halfLng);
        return new VisibleRegion(new LatLngBounds(sw, ne));
    }
}
