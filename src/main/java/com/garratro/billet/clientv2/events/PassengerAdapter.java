/*
 * Lists passengers with a check mark and lets the user toggle each one by tapping its row. The
 * selected state lives on each PassengerItem, not in the view, so freshly inflated rows and
 * getSelectedItems both read it from the items.
 */
package com.garratro.billet.clientv2.events;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garratro.billet.commonlib.utils.AppUtils;
import com.saptco.android.afct.R;

import java.util.ArrayList;
import java.util.List;

public final class PassengerAdapter extends ArrayAdapter<PassengerItem> {
	public PassengerAdapter(Context context, List<PassengerItem> items) {
		super(context, R.layout.item_profile, items);
	}

	private void onItemClick(View itemView, int index, View view) {
		toggleSelection(itemView, index);
	}

	/**
	 * Flips the model flag and fades the check mark of the tapped row, so the visible row and the
	 * item stay in step without rebinding. A null item is ignored.
	 */
	private void toggleSelection(View itemView, int index) {
		PassengerItem item = getItem(index);
		if (item == null) {
			return;
		}
		item.selected = !item.selected;
		AppUtils.fadeToVisibility(itemView.findViewById(R.id.item_passenger_check), item.selected ? View.VISIBLE : View.INVISIBLE);
	}

	public List<PassengerItem> getSelectedItems() {
		List<PassengerItem> selected = new ArrayList<>();
		// Walks all positions in adapter order and skips null entries. The result is a new list,
		// so later toggles do not change it.
		for (int i = 0; i < getCount(); i++) {
			if (getItem(i) == null) {
				continue;
			}
			//noinspection ConstantConditions
			if (getItem(i).selected) {
				selected.add(getItem(i));
			}
		}
		return selected;
	}

	@SuppressLint("ViewHolder")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// A new row is inflated on every call and convertView is ignored. The check mark's
		// visibility is therefore always set from item.selected here.
		final View itemView = inflater.inflate(R.layout.item_passenger, parent, false);
		final PassengerItem item = getItem(position);
		TextView nameView = itemView.findViewById(R.id.item_passenger_name);
		//noinspection ConstantConditions
		nameView.setText(item.getName());
		itemView.findViewById(R.id.item_passenger_check).setVisibility(!item.selected ? View.INVISIBLE : View.VISIBLE);
		itemView.setOnClickListener(v -> onItemClick(itemView, position, v));
		return itemView;
	}
}
