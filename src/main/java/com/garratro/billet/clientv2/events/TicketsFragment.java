/*
 * Builds the tickets screen as a single list mixing stored shop items with one ticket row per
 * purchased event person, shuffled and shown through EventAdapter. Taps on rows come back through
 * the adapter callbacks and open a QR dialog or an item details dialog as child fragments.
 * Navigation and home requests go to the TicketScreenView host found in onAttach. An empty list
 * fades in a banner after a delay, and the floating button leads to upcoming events.
 */
package com.garratro.billet.clientv2.events;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garratro.billet.clientv2.control.navigation.ItemType;
import com.garratro.billet.clientv2.tiles.ShowQrDialog;
import com.garratro.billet.commonlib.control.FabAccent;
import com.garratro.billet.commonlib.control.HeaderBar;
import com.garratro.billet.commonlib.utils.AppUtils;
import com.saptco.android.afct.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.gson.Gson;

import app.trip.TicketScreenView;

import prefs.Prefs;

public class TicketsFragment extends Fragment
		implements EventAdapter.ItemListener, ShowQrDialog.DismissListener, ItemDetailsDialog.DetailsListener {
	/**
	 * Resolved in onAttach and cleared in onDetach, so header and button callbacks assume the
	 * fragment is attached.
	 */
	private TicketScreenView listener;
	private TextView bannerView;

	private void showBanner() {
		AppUtils.fadeToVisibility(bannerView, View.VISIBLE);
	}

	/**
	 * The false flag is passed through unchanged to the host's navigateToItem.
	 */
	private void onUpcomingClicked(View view) {
		// open upcoming events
		listener.navigateToItem(ItemType.UPCOMING_EVENTS, false);
	}

	private static void showFab(FabAccent fab) {
		AppUtils.fadeToVisibility(fab, View.VISIBLE);
	}

	public static TicketsFragment newInstance() {
		TicketsFragment fragment = new TicketsFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}

	@Override
	public void onQrDialogDismissed() {
	}

	private void showTicketDetails(String userTripNo) {
		ShowQrDialog fragment = ShowQrDialog.newInstance(0, userTripNo);
		fragment.show(getChildFragmentManager(), ShowQrDialog.class.getSimpleName());
	}

	@Override
	public void onDetailsChanged(long itemId) {
	}

	/**
	 * The dialog is shown through runOnMainThread, so this callback may be invoked from any
	 * thread.
	 */
	@Override
	public void onTicketQrClick(String userTripNo) {
		AppUtils.runOnMainThread(() -> showTicketDetails(userTripNo));
	}

	@Override
	public void onShopClick(long id) {
		ItemDetailsDialog fragment = ItemDetailsDialog.newInstance(id, false);
		fragment.show(getChildFragmentManager(), ItemDetailsDialog.class.getSimpleName());
	}

	/**
	 * Prefers the activity as host and falls back to the parent fragment. If neither implements
	 * TicketScreenView, a RuntimeException is thrown.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Object host = context;
		if (!(context instanceof TicketScreenView)) {
			if (!(getParentFragment() instanceof TicketScreenView)) {
				throw new RuntimeException(getClass().getSimpleName() + " can be attached only to " + TicketScreenView.class.getSimpleName() + " implementation.");
			} else {
				host = getParentFragment();
			}
		}
		listener = (TicketScreenView) host;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.demo_fragment_tickets, container, false);

		// bind views
		new HeaderBar(view.findViewById(R.id.header_inner), getString(R.string.f_tickets_title), () -> listener.onHomeRequested());
		ListView list = view.findViewById(R.id.f_tickets_list);
		bannerView = view.findViewById(R.id.f_tickets_list_banner);

		Gson gson = new Gson();
		Type eventListType = new com.google.gson.reflect.TypeToken<ArrayList<DemoEvent>>() {
		}.getType();

		// The "purchasedIds" preference holds purchased events. A null result becomes an empty
		// list, so the loops below always have something to iterate.
		List<DemoEvent> purchasedEvents = gson.fromJson(Prefs.getString("purchasedIds"), eventListType);
		if (purchasedEvents == null) {
			purchasedEvents = new ArrayList<>();
		}

		List<Object> items = new ArrayList<>();

		// shopping items
		java.util.Set<String> shopIds = ShopFragment.getStoredItemIds(true);
		for (String shopId : shopIds) {
			items.add(ShopFragment.findShopItem(bannerView.getContext(), Long.parseLong(shopId)));
		}

		// event items
		for (DemoEvent item : purchasedEvents) {
			// Events without persons produce no rows. Otherwise each person becomes its own row,
			// so an event with three persons gives three tickets.
			if (item.persons == null) {
				continue;
			}
			for (DemoEvent.Person person : item.persons) {
				items.add(new PersonTicketItem(item, person));
			}
		}
		// randomize all
		Collections.shuffle(items);

		EventAdapter adapter = new EventAdapter(list.getContext(), this);
		adapter.setItems(items);
		list.setAdapter(adapter);

		// show banner
		if (items.size() == 0) {
			AppUtils.postDelayedOnMain(this::showBanner, 500);
		}

		// setup buttons
		FabAccent fabAccent = view.findViewById(R.id.f_tags_fab);
		fabAccent.setOnClickListener(this::onUpcomingClicked);
		// The button fades in 300 ms later, keeping the same reference captured in the lambda.
		AppUtils.postDelayedOnMain(() -> showFab(fabAccent), 300);

		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	}
}
