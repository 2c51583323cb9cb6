/*
 * Holds one shop card in a RecyclerView. bind fills in the name, property, price and an optional
 * sale label, shows the first preview bitmap, and sets the image height so the bitmap keeps its
 * aspect ratio at a fixed width. One click listener, created with the holder, is attached to the
 * image. It reads the shopId stored by the latest bind and reports it to the ShopSelectListener at
 * most once every two seconds.
 */
package com.garratro.billet.clientv2.events;

import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.utils.AppUtils;
import com.saptco.android.afct.R;

import java.util.Date;

import currency.CurrencyFormat;

public class ShopItemViewHolder extends RecyclerView.ViewHolder {


    private final TextView nameView;
    private final TextView priceView;
    private final CurrencyFormat currencyFormat;
    private final ImageView imageView;
    private final TextView saleView;
    private final TextView propView;
    private final int previewSize;
    /**
     * May be null; clicks are then still throttled but reported nowhere.
     */
    private ShopSelectListener shopSelectListener;
    private long shopId;


    /**
     * A single listener instance for the holder's whole life. Because it reads shopId at click
     * time, rebinding to another shop needs no new listener.
     */
    private final View.OnClickListener clickListener = view -> onThrottledClick(view);

    /**
     * Epoch milliseconds of the last click that was passed on. Starting at 0 means the first click
     * always gets through.
     */
    private long lastClickTime;


    public ShopItemViewHolder(View itemView, ShopSelectListener shopSelectListener, int previewSize) {
        super(itemView);

        this.shopSelectListener = shopSelectListener;
        this.previewSize = previewSize;

        lastClickTime = 0;

        currencyFormat = CurrencyFormat.of(SettingsManager.getInstance().getCurrencyCode());
        nameView = itemView.findViewById(R.id.item_shop_text);
        priceView = itemView.findViewById(R.id.item_shop_price);
        imageView = itemView.findViewById(R.id.item_shop_image);
        saleView = itemView.findViewById(R.id.item_shop_sale);
        propView = itemView.findViewById(R.id.item_shop_prop);
    }


    // Ignores repeated clicks within two seconds
    private void onThrottledClick(View view) {
        // Example: a click accepted at 10000 ms blocks one at 11500 ms (difference 1500) but
        // allows one at 12100 ms. Ignored clicks do not update lastClickTime, so the two-second
        // window always counts from the last accepted click.
        if (new Date().getTime() - lastClickTime < 2000) {
            return;
        }
        if (shopSelectListener != null) {
            shopSelectListener.onShopSelected(shopId);
        }
        // Updated after notifying, even when no listener is set.
        lastClickTime = new Date().getTime();
    }

    void bind(DemoItemShop shop) {
        shopId = shop.id;

        nameView.setText(shop.name);
        imageView.setOnClickListener(clickListener);
        propView.setText(shop.prop);
        priceView.setText(shop.getPriceDisplay(1));

        // A null sale hides the label and removes its space. Any non-null text, even an empty one,
        // shows it.
        saleView.setVisibility(shop.sale == null ? View.GONE : View.VISIBLE);
        saleView.setText(shop.sale);

        // Only the first preview is used, so the returned list must not be empty.
        Bitmap bitmap = shop.getPreviewBitmaps(imageView.getContext(), previewSize).get(0);
        imageView.setImageBitmap(bitmap);
        // Example: a 300 x 200 bitmap gives a ratio of 1.5. With previewSize 240, the image height
        // becomes floor(240 / 1.5) = 160 pixels, written directly into the existing layout params.
        float ratio = ((float) bitmap.getWidth()) / bitmap.getHeight();
        imageView.getLayoutParams().height = (int) Math.round(Math.floor(previewSize / ratio));
    }

    interface ShopSelectListener {
        void onShopSelected(long id);
    }
}
