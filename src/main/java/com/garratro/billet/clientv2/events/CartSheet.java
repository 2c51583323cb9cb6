/*
 * The shop's cart as a bottom sheet: the checkout list (CheckoutAdapter) of the items whose ids it
 * is given, the total, and a pay button. Removing a row or changing a count updates the total and
 * tells the CartSheetListener host (the shop); paying reports the total and closes the sheet.
 */
package com.garratro.billet.clientv2.events;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.saptco.android.afct.R;

import java.util.ArrayList;
import java.util.List;

import currency.CurrencyFormat;

/**
 * Serves as the adapter's CheckoutListener, turning its row events into CartSheetListener calls
 * and refreshing the total shown.
 */
public class CartSheet extends BottomSheetDialogFragment implements CheckoutAdapter.CheckoutListener {
    private static final String ARG_IDS = "itemIds";

    private CartSheetListener listener;
    private CheckoutAdapter adapter;
    private TextView totalView;

    public interface CartSheetListener {
        void onItemRemoved(long itemId);

        void onCartChanged();

        void onPaymentComplete(double orderTotal);
    }

    public static CartSheet newInstance(ArrayList<String> itemIds) {
        CartSheet sheet = new CartSheet();
        Bundle args = new Bundle();
        args.putStringArrayList(ARG_IDS, itemIds);
        sheet.setArguments(args);
        return sheet;
    }

    @Override
    public void onAttach(android.content.Context context) {
        super.onAttach(context);
        // The hosting context, the activity, is tried before the parent fragment; a host that is
        // neither fails at attach time.
        if (context instanceof CartSheetListener) {
            listener = (CartSheetListener) context;
        } else if (getParentFragment() instanceof CartSheetListener) {
            listener = (CartSheetListener) getParentFragment();
        } else {
            throw new RuntimeException(getClass().getSimpleName() + " can be attached only to " + CartSheetListener.class.getSimpleName() + " implementation.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.demo_sheet_cart, container, false);
        List<DemoItemShop> items = new ArrayList<>();
        // Ids arrive as strings and go through Long.parseLong, so a non-numeric id throws
        // NumberFormatException; ids with no matching shop item are skipped.
        for (String id : requireArguments().getStringArrayList(ARG_IDS)) {
            DemoItemShop item = ShopFragment.findShopItem(inflater.getContext(), Long.parseLong(id));
            if (item != null) {
                // Each row starts at a count of 1, whatever count the found item held.
                item.count = 1;
                items.add(item);
            }
        }
        RecyclerView list = view.findViewById(R.id.d_cart_list);
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        adapter = new CheckoutAdapter(items, this);
        list.setAdapter(adapter);
        totalView = view.findViewById(R.id.d_cart_total);
        CommonButtonLight payButton = view.findViewById(R.id.d_cart_btn_pay);
        payButton.setOnClickListener(v -> onPayClicked());
        // Needs adapter and totalView set above, so it comes last.
        showTotal();
        return view;
    }

    private void showTotal() {
        // Decimal places and symbol come from the currency code set in settings.
        CurrencyFormat currencyFormat = CurrencyFormat.of(SettingsManager.getInstance().getCurrencyCode());
        totalView.setText(getString(R.string.d_cart_total,
                DateFormatter.formatDecimalWithUnit(adapter.getTotal(), currencyFormat.getDecimals(), currencyFormat.getSymbol())));
    }

    private void onPayClicked() {
        // Paying with an empty cart does nothing and leaves the sheet open.
        if (adapter.getItemCount() == 0) {
            return;
        }
        listener.onPaymentComplete(adapter.getTotal());
        dismiss();
    }

    @Override
    public void onItemRemoved(long id) {
        // The row leaves the adapter first so the total shown below no longer counts it; the host
        // then hears of the removal and of the changed cart, and the sheet closes once the last
        // row is gone.
        adapter.removeItem(id);
        listener.onItemRemoved(id);
        listener.onCartChanged();
        showTotal();
        if (adapter.getItemCount() == 0) {
            dismiss();
        }
    }

    @Override
    public void onCountChanged(int count, long itemId) {
        // The new count is not passed on; the host only learns that the cart changed, and the
        // total is read again from the adapter.
        listener.onCartChanged();
        showTotal();
    }

    @Override
    public void onDetailsRequested(long itemId) {
        // Opened with addToCart false in the child fragment manager, so the details dialog shows
        // no action button and its host lookup finds this sheet as its parent fragment.
        ItemDetailsDialog.newInstance(itemId, false).show(getChildFragmentManager(), ItemDetailsDialog.class.getSimpleName());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the sheet holds no reference to the host after detaching.
        listener = null;
    }
}
