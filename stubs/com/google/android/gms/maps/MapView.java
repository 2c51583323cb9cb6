/*
 * Stand-in for Google Maps' MapView (play-services-maps is not served): not the real library; it keeps what it is given.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

/** Draws a plain background with the lines and markers it was given, nothing of a real map. */
public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public boolean created, started, resumed, destroyed;

    public MapView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        post(() -> callback.onMapReady(map));
    }

    /** Stand-in only: the map this view holds. */
    public GoogleMap getMap() {
        return map;
    }

    /**
     * These lifecycle calls only set flags, where the real view forwards them to the map; saved
     * state is not written here.
     */
    public void onCreate(Bundle savedInstanceState) { created = true; }
    public void onStart() { started = true; }
    public void onResume() { resumed = true; }
    public void onPause() { resumed = false; }
    public void onStop() { started = false; }
    public void onDestroy() { destroyed = true; }
    public void onLowMemory() { }
    public void onSaveInstanceState(Bundle outState) { }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.rgb(0xE8, 0xE6, 0xDF));
        Projection projection = map.getProjection();
        com.google.android.gms.maps.model.LatLngBounds b = projection.getVisibleRegion().latLngBounds;
        double lngSpan = b.northeast.longitude - b.southwest.longitude;
        double latSpan = b.northeast.latitude - b.southwest.latitude;
        paint.setStrokeWidth(6f);
        for (Polyline line : map.polylines) {
            if (!line.isVisible()) continue;
            paint.setColor(line.getColor());
            com.google.android.gms.maps.model.LatLng prev = null;
            for (com.google.android.gms.maps.model.LatLng p : line.getPoints()) {
                if (prev != null) {
                    // Latitude maps linearly onto the height here, whereas the real map's Mercator
                    // projection stretches it toward the poles.
                    canvas.drawLine(x(prev, b, lngSpan), y(prev, b, latSpan), x(p, b, lngSpan), y(p, b, latSpan), paint);
                }
                prev = p;
            }
        }
        paint.setColor(Color.DKGRAY);
        for (Marker m : map.markers) {
            if (m.isVisible()) canvas.drawCircle(x(m.getPosition(), b, lngSpan), y(m.getPosition(), b, latSpan), 10f, paint);
        }
    }

    private float x(com.google.android.gms.maps.model.LatLng p, com.google.android.gms.maps.model.LatLngBounds b, double span) {
        return (float) ((p.longitude - b.southwest.longitude) / span * getWidth());
    }

    private float y(com.google.android.gms.maps.model.LatLng p, com.google.android.gms.maps.model.LatLngBounds b, double span) {
        return (float) ((b.northeast.latitude - p.latitude) / span * getHeight());
    }
}
