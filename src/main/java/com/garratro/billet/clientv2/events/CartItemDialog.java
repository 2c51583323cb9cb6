/*
 * The shop's item dialog: the item's details with one button that adds it to the cart or, when it
 * is already there, removes it. The answer goes to the CartItemListener host (activity or parent
 * fragment), which keeps the cart.
 */
package com.garratro.billet.clientv2.events;

import android.view.View;

import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.saptco.android.afct.R;

public class CartItemDialog extends ItemDetailsDialog {

    public interface CartItemListener {
        void onItemAdded(long itemId);

        void onItemRemoved(long itemId);
    }

    public static CartItemDialog newInstance(long itemId, boolean addToCart) {
        CartItemDialog dialog = new CartItemDialog();
        dialog.setArguments(args(itemId, addToCart));
        return dialog;
    }

    @Override
    protected void setupAction(CommonButtonLight actionButton) {
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setText(addToCart ? R.string.d_item_add_to_cart : R.string.d_item_remove_from_cart);
        actionButton.setOnClickListener(v -> {
            Object host = getParentFragment() != null ? getParentFragment() : getActivity();
            if (host instanceof CartItemListener) {
                if (addToCart) {
                    ((CartItemListener) host).onItemAdded(itemId);
                } else {
                    ((CartItemListener) host).onItemRemoved(itemId);
                }
            }
            dismiss();
        });
    }
}
