/*
 * A tile for adding a virtual card with nothing to configure: an empty zero-height view that is
 * always ready.
 */
package com.garratro.billet.clientv2.tiles;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garratro.billet.commonlib.data.dto.MenuTile;

public class AddVirtualCardTile extends BaseMenuTile {

    public AddVirtualCardTile(MenuTile tile) {
        super(tile);
        // Sets actionType to the ADD_VIRTUAL_CARD name, replacing the incoming value.
        this.tile.actionType = MenuTile.MenuTileAction.ADD_VIRTUAL_CARD.name();
    }

    @Override
    public View createView(Context context) {
        // With zero height the tile adds no visible settings UI.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        LinearLayout view = new LinearLayout(context);
        view.setLayoutParams(layoutParams);
        return view;
    }

    @Override
    public boolean isReady() {
        return true;
    }
}
