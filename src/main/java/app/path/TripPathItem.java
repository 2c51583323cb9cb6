/*
 * A path option shown as a trip row (TripItemHolder).
 */
package app.path;

import android.view.View;

import com.saptco.android.afct.R;

import app.trip.PathViewHolder;
import app.trip.TripItemHolder;

/**
 * Rows use item_path_trip with TripItemHolder. The class extends PathItem directly, not MapItem,
 * so it carries no stops, colour or polyline for the map; title is the only data it adds.
 */
public class TripPathItem extends PathItem {

    public String title;

    @Override
    public int getLayoutId() {
        return R.layout.item_path_trip;
    }

    @Override
    public PathViewHolder createHolder(View view, PathViewHolder.PathListener listener) {
        return new TripItemHolder(view, listener);
    }
}
