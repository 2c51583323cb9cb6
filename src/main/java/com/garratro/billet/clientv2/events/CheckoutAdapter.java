/*
 * Shows checkout rows from a list it shares with its creator and forwards every row action to a
 * CheckoutListener. It also sums the cart total from the items' prices and counts. A reported
 * removal does not change the list by itself; removeItem must be called to drop the row and
 * animate it out.
 */
package com.garratro.billet.clientv2.events;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.garratro.billet.commonlib.utils.AppUtils;
import com.saptco.android.afct.R;

import java.util.List;

public final class CheckoutAdapter extends RecyclerView.Adapter<CheckoutViewHolder>
		implements CheckoutViewHolder.CheckoutItemListener {
	private final List<DemoItemShop> items;
	private final CheckoutListener listener;

	interface CheckoutListener {
		void onItemRemoved(long id);

		void onCountChanged(int count, long itemId);

		void onDetailsRequested(long itemId);
	}

	CheckoutAdapter(List<DemoItemShop> models, CheckoutListener listener) {
		this.listener = listener;
		// The caller's list is kept, not copied, so changes made outside are visible here. They
		// need a matching notify call to show up on screen.
		this.items = models;
	}

	@Override
	public void onCountChanged(int count, long id) {
		listener.onCountChanged(count, id);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public void onDetailsRequested(long id) {
		listener.onDetailsRequested(id);
	}

	/**
	 * Reads counts that the holders change in place, so the sum is current without any extra
	 * notification. For example, 12.5 × 2 + 5 × 1 = 30.
	 */
	double getTotal() {
		double sum = 0.0d;
		for (DemoItemShop item : items) {
			sum += (item.price * item.count);
		}
		return sum;
	}

	@Override
	public void onBindViewHolder(CheckoutViewHolder holder, int position) {
		holder.bind(items.get(position));
	}

	@Override
	public CheckoutViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.demo_item_shop_checkout, parent, false);
		// Every holder gets a 100 × 180 dp image size converted to pixels for its context.
		final int imageWidth = AppUtils.dpToPx(parent.getContext(), 100);
		final int imageHeight = AppUtils.dpToPx(parent.getContext(), 180);
		return new CheckoutViewHolder(view, this, imageWidth, imageHeight);
	}

	/**
	 * Removes only the first item with the id, and does nothing when the id is absent. Its
	 * position is notified so the remaining rows shift with animation.
	 */
	void removeItem(long id) {
		int itemIndex = -1;
		for (DemoItemShop item : items) {
			if (item.id == id) {
				itemIndex = items.indexOf(item);
				break;
			}
		}
		if (itemIndex != -1) {
			items.remove(itemIndex);
			// notify list
			notifyItemRemoved(itemIndex);
		}
	}

	@Override
	public void onItemRemoved(long id) {
		listener.onItemRemoved(id);
	}
}
