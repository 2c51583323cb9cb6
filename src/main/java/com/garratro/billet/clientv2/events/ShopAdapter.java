/*
 * Feeds shop items to a RecyclerView, creating holders that all share one computed item width.
 * Selection clicks from any holder pass through onShopSelected to the single ShopItemListener.
 */
package com.garratro.billet.clientv2.events;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.garratro.billet.commonlib.utils.AppUtils;
import com.saptco.android.afct.R;

import java.util.ArrayList;
import java.util.List;

public final class ShopAdapter extends RecyclerView.Adapter<ShopItemViewHolder> implements ShopItemViewHolder.ShopSelectListener {
	private final ShopItemListener listener;
	private final List<DemoItemShop> items;
	private final int itemWidth;

	public interface ShopItemListener {
		void onItemClicked(long id);
	}

	@Override
	public void onShopSelected(long id) {
		listener.onItemClicked(id);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public void onBindViewHolder(ShopItemViewHolder holder, int position) {
		holder.bind(items.get(position));
	}

	@Override
	public ShopItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.demo_item_shop, parent, false);
		return new ShopItemViewHolder(view, this, itemWidth);
	}

	@SuppressLint("NotifyDataSetChanged")
	void setItems(List<DemoItemShop> items) {
		this.items.clear();
		this.items.addAll(items);
		notifyDataSetChanged();
	}

	public ShopAdapter(Context context, ShopItemListener listener, int imageWidth) {
		this.listener = listener;
		this.items = new ArrayList<>();
		// The width given to holders is the supplied width minus 16 dp. For example, 300 px at
		// density 2 gives 300 − 32 = 268 px.
		this.itemWidth = imageWidth - AppUtils.dpToPx(context, 16);
	}
}
