/*
 * Stand-in for Google Maps' CameraUpdateFactory (play-services-maps is not served): not the real library; it keeps what it is given.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng target) {
        return new CameraUpdate((c, v) -> new CameraPosition(target, c.zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate((c, v) -> new CameraPosition(target, zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate((c, v) -> position);
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate((c, v) -> new CameraPosition(c.target, zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate zoomIn() {
        // The real map keeps zoom within its minimum and maximum; this stub adds or subtracts one
        // without a bound.
        return new CameraUpdate((c, v) -> new CameraPosition(c.target, c.zoom + 1, c.tilt, c.bearing));
    }

    public static CameraUpdate zoomOut() {
        return new CameraUpdate((c, v) -> new CameraPosition(c.target, c.zoom - 1, c.tilt, c.bearing));
    }

    /** Centres the bounds; the zoom is the largest whose 256-px-tile world fits them in the view less padding. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate((c, v) -> {
            // Without a laid-out view this stub assumes 1080 by 1920 pixels, where the real update
            // throws IllegalStateException.
            int w = v != null && v.getWidth() > 0 ? v.getWidth() : 1080;
            int h = v != null && v.getHeight() > 0 ? v.getHeight() : 1920;
            double lngSpan = Math.max(1e-6, bounds.northeast.longitude - bounds.southwest.longitude);
            double latSpan = Math.max(1e-6, bounds.northeast.latitude - bounds.southwest.latitude);
            double zx = Math.log(Math.max(1, w - 2 * padding) * 360.0 / (256.0 * lngSpan)) / Math.log(2);
            double zy = Math.log(Math.max(1, h - 2 * padding) * 180.0 / (256.0 * latSpan)) / Math.log(2);
            float zoom = (float) Math.max(2, Math.min(21, Math.min(zx, zy)));
            return new CameraPosition(bounds.getCenter(), zoom, c.tilt, c.bearing);
        });
    }
}
