/*
 * A menu tile that lets the user pick a navigation target from a spinner and stores the chosen
 * ItemType name in tile.name1. The choices are limited to six fixed types that also appear in the
 * user's comma-separated menu setting.
 */
package com.garratro.billet.clientv2.tiles;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garratro.billet.clientv2.control.navigation.ItemType;
import com.garratro.billet.commonlib.control.LabeledSpinner;
import com.garratro.billet.commonlib.control.SpinnerString;
import com.garratro.billet.commonlib.data.dto.MenuTile;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.saptco.android.afct.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NavigateTile extends BaseMenuTile {

    private SpinnerString spinner;

    private final LabeledSpinner.SelectListener<String> selectionListener =
            this::onNavigationSelected;

    /**
     * Package-private, so only code in this package can build it; actionType is forced to
     * NAVIGATE.
     */
    NavigateTile(MenuTile tile) {
        super(tile);
        this.tile.actionType = MenuTile.MenuTileAction.NAVIGATE.name();
    }

    /**
     * Matches by the localized title text, skipping types whose titleRes is 0. With no match,
     * name1 keeps its old value. It needs the spinner, so it works only after createView.
     */
    private void onNavigationSelected(String selectedItem) {
        // map the selected title back to its navigation item
        for (ItemType type : ItemType.values()) {
            if (type.titleRes != 0 && getSpinner().getContext().getString(type.titleRes).equals(selectedItem)) {
                tile.name1 = type.name();
                break;
            }
        }
    }

    @Override
    public View createView(Context context) {
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout view = new LinearLayout(context);
        view.setLayoutParams(layoutParams);
        view.setOrientation(LinearLayout.VERTICAL);

        // navigation actions
        LinearLayout.LayoutParams commonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        spinner = new SpinnerString(context);
        spinner.setLayoutParams(commonParams);
        spinner.setLabel(R.string.label_tag_select_navigation);
        view.addView(spinner);

        // Menu content is split on commas and compared with exact enum names. The six checks below
        // set the order, so the setting "EVENTS,ACCOUNTS" lists Accounts before Events.
        List<String> userMenu = Arrays.asList(SettingsManager.getInstance().getMenuContent().split(","));
        List<String> items = new ArrayList<>();

        if (userMenu.contains(ItemType.ACCOUNTS.name()))
            items.add(context.getString(ItemType.ACCOUNTS.titleRes));
        if (userMenu.contains(ItemType.CARDS_ALL.name()))
            items.add(context.getString(ItemType.CARDS_ALL.titleRes));
        if (userMenu.contains(ItemType.ROUTES_MAP.name()))
            items.add(context.getString(ItemType.ROUTES_MAP.titleRes));
        if (userMenu.contains(ItemType.STORE_FARE.name()))
            items.add(context.getString(ItemType.STORE_FARE.titleRes));
        if (userMenu.contains(ItemType.EVENTS.name()))
            items.add(context.getString(ItemType.EVENTS.titleRes));
        if (userMenu.contains(ItemType.SETTINGS.name()))
            items.add(context.getString(ItemType.SETTINGS.titleRes));

        spinner.setItems(items);
        spinner.setOnSelectListener(selectionListener);
        // Applies the spinner's initial item, so name1 is set even if the user never changes the
        // selection.
        selectionListener.onSelect(spinner.getItem());
        return view;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    public SpinnerString getSpinner() {
        return spinner;
    }
}
