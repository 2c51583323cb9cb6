/*
 * Stand-in for Google Maps' Polyline (play-services-maps is not served): not the real library; it keeps what it is given.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores values and draws nothing; unlike the library's, it drops the options' geodesic and joint
 * type and lacks getZIndex, isClickable, isGeodesic and getJointType.
 */
public final class Polyline {
    private final GoogleMap map;
    private List<LatLng> points;
    private int color;
    private float width, zIndex;
    private boolean visible, clickable;
    private List<PatternItem> pattern;
    private Object tag;

    public Polyline(GoogleMap map, PolylineOptions o) {
        this.map = map;
        this.points = new ArrayList<>(o.points);
        this.color = o.color;
        this.width = o.width;
        this.zIndex = o.zIndex;
        this.visible = o.visible;
        this.clickable = o.clickable;
        this.pattern = o.pattern;
    }

    public void remove() { map.polylines.remove(this); }
    public List<LatLng> getPoints() { return points; }
    public void setPoints(List<LatLng> points) { this.points = new ArrayList<>(points); }
    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }
    public float getWidth() { return width; }
    public void setWidth(float width) { this.width = width; }
    public void setZIndex(float zIndex) { this.zIndex = zIndex; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public void setClickable(boolean clickable) { this.clickable = clickable; }
    public List<PatternItem> getPattern() { return pattern; }
    public void setPattern(List<PatternItem> pattern) { this.pattern = pattern; }
    public Object getTag() { return tag; }
    public void setTag(Object tag) { this.tag = tag; }
}
