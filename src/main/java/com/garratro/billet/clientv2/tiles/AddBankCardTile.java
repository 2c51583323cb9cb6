/*
 * A menu tile for adding a bank card that has no settings of its own: it offers an empty
 * zero-height view and is always ready.
 */
package com.garratro.billet.clientv2.tiles;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garratro.billet.commonlib.data.dto.MenuTile;

public class AddBankCardTile extends BaseMenuTile {

    public AddBankCardTile(MenuTile tile) {
        // Overwrites whatever actionType the MenuTile carried with the ADD_BANK_CARD name.
        super(tile);
        this.tile.actionType = MenuTile.MenuTileAction.ADD_BANK_CARD.name();
    }

    @Override
    public View createView(Context context) {
        // Height 0 keeps the placeholder from taking space in the layout.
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
