/*
 * A tile with no settings of its own for adding a transport card: it yields an empty zero-height
 * view and always reports ready.
 */
package com.garratro.billet.clientv2.tiles;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garratro.billet.commonlib.data.dto.MenuTile;

public class AddTransportCardTile extends BaseMenuTile {

    public AddTransportCardTile(MenuTile tile) {
        // Forces actionType to the ADD_TRANSPORT_CARD name, regardless of the value passed in.
        super(tile);
        this.tile.actionType = MenuTile.MenuTileAction.ADD_TRANSPORT_CARD.name();
    }

    @Override
    public View createView(Context context) {
        // The zero height hides the empty placeholder while it stays attached.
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
