/*
 * Shows one shop item: its picture, name, property line, description and price. With addToCart
 * set, an "Add to cart" button reports the item to the DetailsListener host (activity or parent
 * fragment); without it the dialog only shows the item (bought items, checkout rows).
 */
package com.garratro.billet.clientv2.events;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.utils.AppUtils;
import com.saptco.android.afct.R;

/**
 * Arguments are read in onCreate, the view is filled in onCreateView, and the action button is
 * wired by setupAction, which CartItemDialog overrides to show add or remove.
 */
public class ItemDetailsDialog extends AppCompatDialogFragment {
    /**
     * Package-visible keys, shared with CartItemDialog through args.
     */
    static final String ARG_ID = "itemId";
    static final String ARG_ADD = "addToCart";

    /**
     * Protected so subclasses can read them in setupAction; both are set in onCreate from the
     * arguments.
     */
    protected long itemId;
    protected boolean addToCart;

    public interface DetailsListener {
        void onDetailsChanged(long itemId);
    }

    public static ItemDetailsDialog newInstance(long itemId, boolean addToCart) {
        ItemDetailsDialog dialog = new ItemDetailsDialog();
        dialog.setArguments(args(itemId, addToCart));
        return dialog;
    }

    /**
     * Used by newInstance here and in CartItemDialog, so both dialogs build the same argument
     * bundle.
     */
    static Bundle args(long itemId, boolean addToCart) {
        Bundle args = new Bundle();
        args.putLong(ARG_ID, itemId);
        args.putBoolean(ARG_ADD, addToCart);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.MainDialogWide);
        // requireArguments throws when the dialog was created without arguments, so instances need
        // to come from newInstance.
        itemId = requireArguments().getLong(ARG_ID);
        addToCart = requireArguments().getBoolean(ARG_ADD);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.demo_dialog_item, container, false);
        DemoItemShop item = ShopFragment.findShopItem(inflater.getContext(), itemId);
        // An unknown id leaves the picture and texts as the layout has them, while the buttons are
        // still wired.
        if (item != null) {
            ImageView image = view.findViewById(R.id.d_item_image);
            // getPreviewBitmaps returns at least one bitmap, a placeholder when no image loads, so
            // get(0) always has an element; the width is 240dp and the height follows the image's
            // ratio.
            image.setImageBitmap(item.getPreviewBitmaps(inflater.getContext(), AppUtils.dpToPx(inflater.getContext(), 240)).get(0));
            ((TextView) view.findViewById(R.id.item_shop_name)).setText(item.name);
            ((TextView) view.findViewById(R.id.item_shop_prop)).setText(item.prop);
            ((TextView) view.findViewById(R.id.item_shop_desc)).setText(item.desc);
            ((TextView) view.findViewById(R.id.item_shop_price)).setText(item.getPriceDisplay(1));
        }
        CommonButtonLightAccent closeButton = view.findViewById(R.id.d_item_btn_close);
        closeButton.setOnClickListener(v -> dismiss());
        CommonButtonLight actionButton = view.findViewById(R.id.d_item_btn_action);
        // Runs after the view is inflated so a subclass can rewire the same button.
        setupAction(actionButton);
        return view;
    }

    protected void setupAction(CommonButtonLight actionButton) {
        // Without addToCart the button is hidden, though still wired below.
        actionButton.setVisibility(addToCart ? View.VISIBLE : View.GONE);
        actionButton.setText(R.string.d_item_add_to_cart);
        actionButton.setOnClickListener(v -> {
            // The parent fragment is asked first and the activity only when there is none.
            Object host = getParentFragment() != null ? getParentFragment() : getActivity();
            if (host instanceof DetailsListener) {
                ((DetailsListener) host).onDetailsChanged(itemId);
            }
            // Closes whether or not the host implements DetailsListener.
            dismiss();
        });
    }
}
