/*
 * Menu tile for paying by code: it forces its action type to PAY_BY_CODE, is always ready, and
 * contributes only a full-width placeholder of zero height.
 */
package com.garratro.billet.clientv2.tiles;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garratro.billet.commonlib.data.dto.MenuTile;

public class PayByCodeTile extends BaseMenuTile {
    public PayByCodeTile(MenuTile tile) {
        super(tile);
        tile.actionType = MenuTile.MenuTileAction.PAY_BY_CODE.name();
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public View createView(Context context) {
        // A height of 0 means the tile adds no vertical space to the menu.
        ViewGroup.LayoutParams wrapper = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        View filler = new LinearLayout(context);
        filler.setLayoutParams(wrapper);
        return filler;
    }
}
