/*
 * Binds one checkout row for a DemoItemShop and lets the user change its quantity between 1 and 9
 * or remove it. Quantity changes modify the shared item object directly and are then reported
 * through CheckoutItemListener with the new count and the item id. Removal and image taps are only
 * reported, and the listener decides what happens next.
 */
package com.garratro.billet.clientv2.events;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garratro.billet.commonlib.control.ImageButtonAccent;
import com.saptco.android.afct.R;

public class CheckoutViewHolder extends RecyclerView.ViewHolder {
	private final CheckoutItemListener listener;
	private DemoItemShop item;
	private final int imageWidth;
	private final int imageHeight;
	private final TextView nameView;
	private final TextView propView;
	private final TextView descView;
	private final TextView countView;
	private final TextView priceView;
	private final ImageButtonAccent removeButton;
	private final ImageButtonAccent increaseButton;
	private final ImageButtonAccent decreaseButton;
	private final ImageView imageView;

	/**
	 * Writes the new count into the model before refreshing the price, count label and button
	 * states. The listener therefore receives, and any totals computed from the model see, the
	 * updated value.
	 */
	private void changeCount(int delta) {
		item.count += delta;
		priceView.setText(item.getPriceDisplay(item.count));
		countView.setText("" + item.count);
		// The enabled states mirror the 1 to 9 range, so the buttons stop at the bounds. For
		// example, at 9 the increase button turns off.
		decreaseButton.setEnabled(item.count > 1);
		increaseButton.setEnabled(item.count < 9);
		listener.onCountChanged(item.count, item.id);
	}

	/**
	 * Uses the item captured when bind set this listener, not the item field.
	 */
	private void onRemoveClicked(DemoItemShop item, View view) {
		listener.onItemRemoved(item.id);
	}

	private void onDecreaseClicked(View view) {
		// The guard also keeps the count within range if the click arrives while the button is
		// still enabled.
		if (item.count > 1) {
			changeCount(-1);
		}
	}

	private void onIncreaseClicked(View view) {
		if (item.count < 9) {
			changeCount(1);
		}
	}

	interface CheckoutItemListener {
		void onItemRemoved(long id);

		void onCountChanged(int count, long id);

		void onDetailsRequested(long id);
	}

	private void onImageClicked(View view) {
		listener.onDetailsRequested(item.id);
	}

	/**
	 * Must run before any click handler, because those handlers read the item field. The price
	 * label, the count and the button states all come from item.count.
	 */
	void bind(DemoItemShop item) {
		this.item = item;
		imageView.setImageBitmap(item.getCheckoutBitmap(imageView.getContext(), imageWidth, imageHeight));
		nameView.setText(item.name);
		propView.setText(item.prop);
		descView.setText(item.desc);
		priceView.setText(item.getPriceDisplay(item.count));
		countView.setText("" + this.item.count);
		removeButton.setOnClickListener(view -> onRemoveClicked(item, view));
		decreaseButton.setEnabled(item.count > 1);
		decreaseButton.setOnClickListener(this::onDecreaseClicked);
		increaseButton.setEnabled(item.count < 9);
		increaseButton.setOnClickListener(this::onIncreaseClicked);
		imageView.setOnClickListener(this::onImageClicked);
	}

	CheckoutViewHolder(View itemView, CheckoutItemListener listener, int imageWidth, int imageHeight) {
		super(itemView);
		this.listener = listener;
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		nameView = itemView.findViewById(R.id.item_shop_name);
		propView = itemView.findViewById(R.id.item_shop_prop);
		descView = itemView.findViewById(R.id.item_shop_desc);
		countView = itemView.findViewById(R.id.d_checkout_count);
		priceView = itemView.findViewById(R.id.item_shop_price);
		removeButton = itemView.findViewById(R.id.item_shop_btn_remove);
		increaseButton = itemView.findViewById(R.id.d_checkout_btn_inc);
		decreaseButton = itemView.findViewById(R.id.d_checkout_btn_dec);
		this.imageView = itemView.findViewById(R.id.d_item_image);

	}

}
