/*
 * Menu tile for NFC payment that lets the user pick a card from a spinner and records the choice
 * in the shared tile record. The tile is ready only once a card is selected. The chosen id is
 * written to tile.id1, so a later createView reselects the same card if it is still in the list.
 */
package com.garratro.billet.clientv2.tiles;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garratro.billet.clientv2.control.SpinnerNfcTag;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.dto.MenuTile;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.data.dto.NfcTagEntityInfo;
import com.saptco.android.afct.R;

import io.objectbox.query.QueryBuilder;

import java.util.List;

public class PayNfcTile extends BaseMenuTile {
    public PayNfcTile(MenuTile tile) {
        super(tile);
        tile.actionType = MenuTile.MenuTileAction.PAY_NFC.name();
    }

    @Override
    public boolean isReady() {
        return selectedTag != null;
    }

    /**
     * Set only through selectTag, so it and tile.id1 always agree.
     */
    private NfcTag selectedTag;

    private void selectTag(NfcTag tag) {
        selectedTag = tag;
        // Id 0 stands for no selection, which also clears a stale id when nothing is chosen.
        tile.id1 = (tag == null) ? 0 : tag.getId();
    }

    @Override
    public View createView(Context context){
        ViewGroup.LayoutParams wrapper = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout itemRoot = new LinearLayout(context);
        itemRoot.setLayoutParams(wrapper);
        itemRoot.setOrientation(LinearLayout.VERTICAL);

        ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        SpinnerNfcTag spinnerCards = new SpinnerNfcTag(context);
        spinnerCards.setLayoutParams(p);
        spinnerCards.setLabel(R.string.label_choose_card_to_pay_from);
        // The list comes from the box-store chain with the "virtual_card" string. It decides both
        // the spinner entries and whether the empty-state message appears.
        List<NfcTag> items = App.getBoxStore().boxFor(NfcTag.class).query().equal(NfcTagEntityInfo.typeProperty, "virtual_card", QueryBuilder.StringOrder.CASE_INSENSITIVE).build().find();

        spinnerCards.setItems(items);
        spinnerCards.setOnSelectListener(PayNfcTile.this::selectTag);
        // Restores the saved card; for example, id1 = 7 selects the card with id 7. If none
        // matches, the spinner's current item is taken instead.
        for (NfcTag tag : items) {
            if (tag.getId() == tile.id1) {
                selectTag(tag);
                spinnerCards.selectItem(tag);
                break;
            }
        }
        if (selectedTag == null) {
            selectTag(spinnerCards.getItem());
        }

        itemRoot.addView(spinnerCards);

        // With an empty list, a 16 sp hint is added below the spinner, since this root uses
        // vertical orientation.
        if (items.size() == 0) {
            LinearLayout.LayoutParams w = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            TextView tv = new TextView(context);
            tv.setLayoutParams(w);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            tv.setText(R.string.msg_no_cards_to_pay_with_nfc);
            itemRoot.addView(tv);
        }
        return itemRoot;
    }
}
