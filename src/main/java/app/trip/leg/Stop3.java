/*
 * A stop (hub) on the map, shared by the route points of every line that calls there: its marker
 * and info bubble, its lines and their points, its localized names and its highlight state.
 * StopMarker is the map's stop; fromLocation makes a bare stop for a place the user picked.
 */
package app.trip.leg;

import android.content.Context;

import com.garratro.billet.commonlib.utils.StringPair;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import trip.StopEntries;

public interface Stop3 {

    enum State {NORMAL, SELECTED, START, END}

    long getId();

    LatLng getPosition();

    default LatLng getLatLng() {
        return getPosition();
    }

    String getLocalizedName(String lang);

    /** The points of every line at this stop. */
    Set<Stop2> getAllStops();

    Set<Stop2> getStopsFor(GeoUtils route);

    Set<GeoUtils> getLines();

    void addStops(Set<Stop2> stops);

    boolean matches(String text);

    StopEntries getSortedEntries(GeoUtils route);

    void setSelectedLine(GeoUtils route);

    void setState(State state);

    void setScale(float scale);

    /** Puts the stop's marker on the map. */
    void addToMap(GoogleMap map);

    boolean isOnMap();

    /** Takes the marker and the bubble off the map. */
    void removeMarkers();

    void showInfoBubble(Context context, GoogleMap map, String title, String text, List<StringPair> lines);

    void hideInfoBubble();

    static Stop3 fromLocation(LatLng position, String name) {
        return new Stop3() {
            @Override
            public long getId() {
                return 0L;
            }

            @Override
            public LatLng getPosition() {
                return position;
            }

            @Override
            public String getLocalizedName(String lang) {
                return name;
            }

            @Override
            public Set<Stop2> getAllStops() {
                return Collections.emptySet();
            }

            @Override
            public Set<Stop2> getStopsFor(GeoUtils route) {
                return Collections.emptySet();
            }

            @Override
            public Set<GeoUtils> getLines() {
                return Collections.emptySet();
            }

            @Override
            public void addStops(Set<Stop2> stops) {
            }

            @Override
            public boolean matches(String text) {
                return name != null && name.toLowerCase().contains(text);
            }

            @Override
            public StopEntries getSortedEntries(GeoUtils route) {
                return new StopEntries(this, Collections.emptyList());
            }

            @Override
            public void setSelectedLine(GeoUtils route) {
            }

            @Override
            public void setState(State state) {
            }

            @Override
            public void setScale(float scale) {
            }

            @Override
            public void addToMap(GoogleMap map) {
            }

            @Override
            public boolean isOnMap() {
                return false;
            }

            @Override
            public void removeMarkers() {
            }

            @Override
            public void showInfoBubble(Context context, GoogleMap map, String title, String text, List<StringPair> lines) {
            }

            @Override
            public void hideInfoBubble() {
            }
        };
    }
}
