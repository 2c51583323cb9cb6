/*
 * Base for routes built from a RouteRaw: it fixes the name, id, color and map bounds at
 * construction and hands visibility to the owning RouteHost. Identity rests on the id alone, so
 * two routes with the same id are equal whatever their other fields.
 */
package app.route;

import android.graphics.Color;

import com.garratro.billet.commonlib.data.common.RouteRaw;
import com.google.android.gms.maps.model.LatLngBounds;

import app.trip.leg.GeoUtils;
import app.trip.leg.RouteHost;

import java.util.List;

abstract public class BaseRoute implements GeoUtils {

    protected final RouteHost owner;
    protected final String name;
    protected final long id;
    protected int color = Color.BLACK;
    protected final LatLngBounds bounds;
    private boolean colorOverridden = false;

    /**
     * A color param is used only if it is longer than five characters, and a missing leading # is
     * added, so "FF0000" becomes "#FF0000". An unparseable value leaves the default black. A
     * parsed color sets colorOverridden, which blocks later setColor calls.
     */
    protected BaseRoute(RouteHost manager, RouteRaw route) {
        this.owner = manager;
        this.name = route.shortName == null ? "" : route.shortName;
        this.id = route.id;

        if (route.params != null) {
            String color = route.params.get("color");
            if (color != null && color.length() > 5) {
                try {
                    if (color.charAt(0) != '#') {
                        color = "#" + color;
                    }

                    this.color = Color.parseColor(color);
                    colorOverridden = true;
                } catch (IllegalArgumentException ignored) {

                }
            }
        }

        // Bounds cover every valid point. LatLngBounds.Builder.build throws IllegalStateException
        // when nothing was included, so a route needs at least one valid point.
        List<RouteRaw.RoutePoint> coordinates = route.getValidPoints();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (RouteRaw.RoutePoint v : coordinates) {
            builder.include(v.latlon.getLatLng());
        }

        this.bounds = builder.build();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public int getColor() {
        return color;
    }

    /**
     * Ignored once the route's own params have supplied a color.
     */
    @Override
    public void setColor(int color) {
        if (!colorOverridden) {
            this.color = color;
        }
    }

    @Override
    public LatLngBounds getBounds() {
        return bounds;
    }

    @Override
    public RouteHost getHost() {
        return owner;
    }

    /**
     * Any GeoUtils with the same id compares equal, and hashCode uses the same id, so the two stay
     * consistent.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof GeoUtils && id == ((GeoUtils) o).getId();
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public int getDefaultInterval() {
        return 600;
    }

    @Override
    public float getSpeed() {
        return 15.0f;
    }

    @Override
    public boolean isVisible() {
        return getHost().isRouteVisible(getId());
    }

    @Override
    public void setVisible(boolean value) {
        if (value) getHost().showRoute(id);
        else getHost().hideRoute(id);
    }

}
