/*
 * A path part shown as a transit row: the route and stop it starts at, the route and stop it ends
 * at and its length in metres.
 */
package app.path;

import android.view.View;

import com.garratro.billet.commonlib.data.dto.RouteDto;
import com.saptco.android.afct.R;

import app.trip.PathViewHolder;
import app.trip.TransitPathViewHolder;

public abstract class TransitPathItem extends MapItem {

    public RouteDto startRoute;
    public RouteDto endRoute;
    public int meters;

    @Override
    public int getLayoutId() {
        return R.layout.item_path_transit;
    }

    @Override
    public PathViewHolder createHolder(View view, PathViewHolder.PathListener listener) {
        return new TransitPathViewHolder(view, listener);
    }
}
