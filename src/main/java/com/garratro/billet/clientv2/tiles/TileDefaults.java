/*
 * The tiles screen's settings dialog: moving tiles by a long press, large font, advanced tiles
 * and a monitor tile for every new ticket (each stored in Prefs as it is switched), and a reset
 * that replaces the stored tiles with the default set. Every change is reported to the
 * DefaultsListener (the tiles screen), with reset true after a reset. createDefaultTiles builds
 * the default set: one tile for each action the settings make available, in the actions' order.
 */
package com.garratro.billet.clientv2.tiles;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.dto.MenuTile;
import com.garratro.billet.commonlib.data.dto.MenuTile.MenuTileAction;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.data.dto.NfcTagEntityInfo;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.saptco.android.afct.R;

import io.objectbox.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import prefs.Prefs;

public class TileDefaults extends DialogFragment {

    public interface DefaultsListener {
        void onSettingsChanged(boolean reset);
    }

    private static final String[] KEYS = {
            App.SETTING_TILES_ALLOW_DRAG,
            App.SETTING_TILES_LARGE_FONT,
            "tilesAdvanced",
            App.SETTING_ADD_TICKET_MONITOR,
    };

    private DefaultsListener listener;

    public static TileDefaults newInstance() {
        TileDefaults dialog = new TileDefaults();
        dialog.setArguments(new Bundle());
        return dialog;
    }

    /**
     * The default tiles, not yet stored: one per listable action that is available with the
     * current settings (the navigate action needs a target, so it has none), sorted by the
     * actions' sort order, each named after its action. The pay by QR and NFC tiles pay from the
     * first transport or virtual card, and are left out while there is none (as the tile create
     * dialog refuses them without a card). Only the actions named in actionNames are taken when
     * it is given.
     */
    public static List<MenuTile> createDefaultTiles(Context context, DefaultsListener listener, String[] actionNames) {
        List<MenuTileAction> actions = new ArrayList<>();
        for (MenuTileAction action : MenuTileAction.values()) {
            if (action.listable && action != MenuTileAction.NAVIGATE && action.isAvailable()
                    && (actionNames == null || Arrays.asList(actionNames).contains(action.name()))) {
                actions.add(action);
            }
        }
        Collections.sort(actions, (a, b) -> Integer.compare(a.sortOrder, b.sortOrder));
        List<MenuTile> tiles = new ArrayList<>();
        NfcTag payCard = firstPayCard();
        for (MenuTileAction action : actions) {
            boolean needsCard = action == MenuTileAction.PAY_QR || action == MenuTileAction.PAY_NFC;
            if (needsCard && payCard == null) {
                continue;
            }
            MenuTile tile = new MenuTile();
            if (needsCard) {
                tile.id1 = payCard.getId();
            }
            tile.actionType = action.name();
            tile.description = context.getString(action.titleResId);
            tile.canColorize = true;
            Bitmap icon = loadIcon(context, action);
            if (icon != null) {
                tile.setBitmap(MenuTile.toTileBitmap(icon, true));
            }
            tile.position = tiles.size() + 1;
            tiles.add(tile);
        }
        return tiles;
    }

    /** The cards the QR and NFC tiles can pay from: transport and virtual cards. */
    private static NfcTag firstPayCard() {
        return App.getBoxStore().boxFor(NfcTag.class).query()
                .equal(NfcTagEntityInfo.typeProperty, "transport_card", QueryBuilder.StringOrder.CASE_INSENSITIVE)
                .or()
                .equal(NfcTagEntityInfo.typeProperty, "virtual_card", QueryBuilder.StringOrder.CASE_INSENSITIVE)
                .build()
                .findFirst();
    }

    /** One of the preset pictures of the tile create dialog: a card for card actions, else a bus. */
    private static Bitmap loadIcon(Context context, MenuTileAction action) {
        boolean card = action == MenuTileAction.ADD_BANK_CARD || action == MenuTileAction.ADD_TRANSPORT_CARD
                || action == MenuTileAction.ADD_VIRTUAL_CARD || action == MenuTileAction.PAY_NFC;
        try {
            return ViewUtils.loadBitmapFromAssets(context, card ? "icon_action/card.png" : "icon_action/bus.png");
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof DefaultsListener) {
            listener = (DefaultsListener) context;
        } else if (getParentFragment() instanceof DefaultsListener) {
            listener = (DefaultsListener) getParentFragment();
        } else {
            throw new RuntimeException(getClass().getSimpleName() + " can be attached only to "
                    + DefaultsListener.class.getSimpleName() + " implementation.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] labels = {
                getString(R.string.tile_settings_allow_drag),
                getString(R.string.tile_settings_large_font),
                getString(R.string.tile_settings_advanced),
                getString(R.string.tile_settings_add_monitor),
        };
        boolean[] checked = new boolean[KEYS.length];
        for (int i = 0; i < KEYS.length; i++) {
            checked[i] = Prefs.getBoolean(KEYS[i]);
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.tile_settings_title)
                .setMultiChoiceItems(labels, checked, (d, which, isChecked) -> {
                    Prefs.putBoolean(KEYS[which], isChecked);
                    if (listener != null) {
                        listener.onSettingsChanged(false);
                    }
                })
                .setNeutralButton(R.string.tile_settings_reset, (d, which) -> confirmReset())
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    private void confirmReset() {
        Context context = getContext();
        DefaultsListener target = listener;
        if (context == null) {
            return;
        }
        new AlertDialog.Builder(context)
                .setMessage(R.string.tile_settings_reset_confirm)
                .setPositiveButton(R.string.tile_settings_reset, (d, which) -> resetTiles(context, target))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Replaces every stored tile with the default set. */
    static void resetTiles(Context context, DefaultsListener listener) {
        App.getBoxStore().boxFor(MenuTile.class).removeAll();
        App.getBoxStore().boxFor(MenuTile.class).put(createDefaultTiles(context, listener, null));
        if (listener != null) {
            listener.onSettingsChanged(true);
        }
    }
}
