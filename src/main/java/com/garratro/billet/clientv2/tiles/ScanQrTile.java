/*
 * Menu tile for scanning a QR code: it sets its action type to SCAN_QR_CODE, is always ready, and
 * shows only a full-width placeholder of zero height.
 */
package com.garratro.billet.clientv2.tiles;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garratro.billet.commonlib.data.dto.MenuTile;

public class ScanQrTile extends BaseMenuTile {
    public ScanQrTile(MenuTile tile) {
        super(tile);
        tile.actionType = MenuTile.MenuTileAction.SCAN_QR_CODE.name();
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
