/*
 * Menu tile for QR payment that offers a card spinner, records the chosen card in tile.id1 and is
 * ready only when a card is selected. Unlike the NFC tile, its list is built from the box-store
 * chain with both the "transport_card" and "virtual_card" strings. Its root is vertical, and it
 * always ends with a 12 dp spacer.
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
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.saptco.android.afct.R;

import io.objectbox.query.QueryBuilder;

import java.util.List;

public class PayQrTile extends BaseMenuTile {
    public PayQrTile(MenuTile tile) {
        super(tile);
        tile.actionType = MenuTile.MenuTileAction.PAY_QR.name();
    }

    @Override
    public boolean isReady() {
        return selectedTag != null;
    }


    /**
     * Kept in step with tile.id1 through selectTag.
     */
    private NfcTag selectedTag;

    private void selectTag(NfcTag tag) {
        selectedTag = tag;
        // 0 marks that no card is chosen.
        tile.id1 = (tag == null) ? 0 : tag.getId();
    }

    @Override
    public View createView(Context context) {
        ViewGroup.LayoutParams wrapper = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout itemRoot = new LinearLayout(context);
        itemRoot.setLayoutParams(wrapper);
        // Vertical, so the empty-list hint and the spacer stack under the spinner.
        itemRoot.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        SpinnerNfcTag spinnerCards = new SpinnerNfcTag(context);
        spinnerCards.setLayoutParams(p);
        spinnerCards.setLabel(R.string.label_choose_card_to_pay_from);
        // The chain using the two strings yields the candidate cards. The same list feeds the
        // spinner, the saved-id lookup and the empty check.
        List<NfcTag> items = App.getBoxStore().boxFor(NfcTag.class).query()
                .equal(NfcTagEntityInfo.typeProperty, "transport_card", QueryBuilder.StringOrder.CASE_INSENSITIVE)
                .or()
                .equal(NfcTagEntityInfo.typeProperty, "virtual_card", QueryBuilder.StringOrder.CASE_INSENSITIVE)
                .build()
                .find();

        spinnerCards.setItems(items);
        spinnerCards.setOnSelectListener(this::selectTag);

        // A stored id1 that is still in the list wins. Otherwise the spinner's current item is
        // used, and an id that is no longer present is overwritten.
        for (NfcTag tag:items) {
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

        // An empty list adds a 16 sp hint under the spinner.
        if (items.size() == 0) {
            LinearLayout.LayoutParams w = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            TextView tv = new TextView(context);
            tv.setLayoutParams(w);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            tv.setText(R.string.msg_no_cards_to_pay_with_qr);
            itemRoot.addView(tv);
        }
        // A blank view 12 dp high closes the tile in every case.
        LinearLayout.LayoutParams vw = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(context, 12));
        View filler = new View(context);
        filler.setLayoutParams(vw);
        itemRoot.addView(filler);

        return itemRoot;
    }
}
