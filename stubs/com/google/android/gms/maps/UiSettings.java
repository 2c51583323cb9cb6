/*
 * Stand-in for Google Maps' UiSettings (play-services-maps is not served): not the real library; it keeps what it is given.
 */
package com.google.android.gms.maps;

/**
 * Stores flags in public fields only; the library's version updates the map's controls and offers
 * isCompassEnabled-style getters instead.
 */
public final class UiSettings {
    public boolean compass = true, indoorLevelPicker = true, mapToolbar = true, myLocationButton = true,
            zoomControls, rotateGestures = true, tiltGestures = true, zoomGestures = true, scrollGestures = true;

    public void setCompassEnabled(boolean v) { compass = v; }
    public void setIndoorLevelPickerEnabled(boolean v) { indoorLevelPicker = v; }
    public void setMapToolbarEnabled(boolean v) { mapToolbar = v; }
    public void setMyLocationButtonEnabled(boolean v) { myLocationButton = v; }
    public void setZoomControlsEnabled(boolean v) { zoomControls = v; }
    public void setRotateGesturesEnabled(boolean v) { rotateGestures = v; }
    public void setTiltGesturesEnabled(boolean v) { tiltGestures = v; }
    public void setZoomGesturesEnabled(boolean v) { zoomGestures = v; }
    public void setScrollGesturesEnabled(boolean v) { scrollGestures = v; }
    public void setAllGesturesEnabled(boolean v) { rotateGestures = tiltGestures = zoomGestures = scrollGestures = v; }
}
