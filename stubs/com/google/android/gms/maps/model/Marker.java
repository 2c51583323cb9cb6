/*
 * Stand-in for Google Maps' Marker (play-services-maps is not served): not the real library; it keeps what it is given.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/**
 * Only stores values and the info-window flag; unlike the library's marker, it draws nothing,
 * ignores the options' anchor, flat and draggable settings, and lacks getRotation.
 */
public final class Marker {
    private final GoogleMap map;
    private LatLng position;
    private BitmapDescriptor icon;
    private float zIndex, alpha, rotation;
    private String title, snippet;
    private boolean visible, infoWindowShown;
    private Object tag;

    public Marker(GoogleMap map, MarkerOptions o) {
        this.map = map;
        this.position = o.position;
        this.icon = o.icon;
        this.zIndex = o.zIndex;
        this.alpha = o.alpha;
        this.rotation = o.rotation;
        this.title = o.title;
        this.snippet = o.snippet;
        this.visible = o.visible;
    }

    public void remove() { map.markers.remove(this); }
    public LatLng getPosition() { return position; }
    public void setPosition(LatLng position) { this.position = position; }
    public BitmapDescriptor getIcon() { return icon; }
    public void setIcon(BitmapDescriptor icon) { this.icon = icon; }
    public float getZIndex() { return zIndex; }
    public void setZIndex(float zIndex) { this.zIndex = zIndex; }
    public float getAlpha() { return alpha; }
    public void setAlpha(float alpha) { this.alpha = alpha; }
    public void setRotation(float rotation) { this.rotation = rotation; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getSnippet() { return snippet; }
    public void setSnippet(String snippet) { this.snippet = snippet; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public Object getTag() { return tag; }
    public void setTag(Object tag) { this.tag = tag; }
    public void showInfoWindow() { infoWindowShown = true; }
    public void hideInfoWindow() { infoWindowShown = false; }
    public boolean isInfoWindowShown() { return infoWindowShown; }
}
