/*
 * Common base for menu tiles: it holds the shared MenuTile record, and each subclass supplies its
 * own view and readiness check.
 */
package com.garratro.billet.clientv2.tiles;

import android.content.Context;
import android.view.View;

import com.garratro.billet.commonlib.data.dto.MenuTile;

public abstract class BaseMenuTile {
    /**
     * Held by reference, so subclasses write actionType and id1 straight into the caller's record.
     */
    protected final MenuTile tile;

    public abstract boolean isReady();

    /**
     * Maps the record's actionType string to a tile subclass. valueOf throws
     * IllegalArgumentException for an unknown name and NullPointerException for null, and any enum
     * value without a case reaches the default branch.
     */
    public static BaseMenuTile create(MenuTile tile) {
        MenuTile.MenuTileAction action = MenuTile.MenuTileAction.valueOf(tile.actionType);
        switch (action) {
            case ADD_TRANSPORT_CARD:
                return new AddTransportCardTile(tile);
            case ADD_BANK_CARD:
                return new AddBankCardTile(tile);
            case PAY_NFC:
                return new PayNfcTile(tile);
            case PAY_QR:
                return new PayQrTile(tile);
            case SHOW_LAST_TRIP:
                return new LastTripTile(tile);
            case PAY_BY_CODE:
                return new PayByCodeTile(tile);
            case ADD_VIRTUAL_CARD:
                return new AddVirtualCardTile(tile);
            case SCAN_QR_CODE:
                return new ScanQrTile(tile);
            case NAVIGATE:
                return new NavigateTile(tile);
            default:
                throw new IllegalArgumentException("Unknown " + MenuTile.MenuTileAction.class.getSimpleName() + " value: " + action.name());
        }
    }

    public abstract View createView(Context context);

    public BaseMenuTile(MenuTile tile) {
        this.tile = tile;
    }
}
