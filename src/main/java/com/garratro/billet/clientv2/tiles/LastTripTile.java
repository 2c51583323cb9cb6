/*
 * Menu tile for showing the last trip: it sets its action type to SHOW_LAST_TRIP, is always ready,
 * and contributes only a full-width placeholder of zero height.
 */
package com.garratro.billet.clientv2.tiles;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garratro.billet.commonlib.data.dto.MenuTile;

public class LastTripTile extends BaseMenuTile {
    public LastTripTile(MenuTile tile) {
        super(tile);
        tile.actionType = MenuTile.MenuTileAction.SHOW_LAST_TRIP.name();
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public View createView(Context context) {
        // A height of 0 keeps the tile from adding vertical space.
        ViewGroup.LayoutParams wrapper = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        View filler = new LinearLayout(context);
        filler.setLayoutParams(wrapper);
        return filler;
    }
}
