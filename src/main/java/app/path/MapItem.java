/*
 * A part of a found path drawn on the map: it runs from startStop to endStop in its colour; the
 * map keeps the drawn polyline and the part's bounds on it.
 */
package app.path;

import com.garratro.billet.commonlib.data.dto.Stop;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;

public abstract class MapItem extends PathItem {

    public Stop startStop;
    public Stop endStop;
    public int color;
    public LatLngBounds bounds;
    public Polyline polyline;
}
