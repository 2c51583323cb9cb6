/*
 * Shows a two-column grid of shop items read once from a bundled JSON resource, and keeps the cart
 * as a comma-separated string of item ids in preferences. onCreateView builds the list, then
 * starts a worker thread that loads the items, waits half a second and hands them back to the main
 * thread to fill the adapter. An item tap opens a CartItemDialog that adds or removes the id. Each
 * change rewrites the stored string and, after a 300 ms delay, refreshes the floating cart button
 * and its count badge. Paying copies the cart ids to the purchased key and empties the cart. The
 * fragment needs a host implementing TicketScreenView, either its activity or its parent fragment.
 */
package com.garratro.billet.clientv2.events;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.garratro.billet.clientv2.control.navigation.ItemType;
import com.garratro.billet.commonlib.control.FabAccent;
import com.garratro.billet.commonlib.control.HeaderBar;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.google.gson.Gson;
import com.saptco.android.afct.R;

import app.trip.TicketScreenView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashSet;
import java.util.List;
import java.util.Set;


import prefs.Prefs;

import com.google.gson.reflect.TypeToken;

public class ShopFragment extends Fragment implements ShopAdapter.ShopItemListener, CartItemDialog.CartItemListener, CartSheet.CartSheetListener {
    private ProgressBar progress;
    private ShopAdapter shopAdapter;
    private RecyclerView itemList;
    private TicketScreenView host;
    private FabAccent ticketsFab;
    /**
     * Parsed items are cached in a static field, so all instances and the static lookups share one
     * list for the life of the process. getShopItems fills it on first use.
     */
    private static List<DemoItemShop> shopItems;
    private TextView ticketsFabBadge;
    private HeaderBar header;

    /**
     * Loads off the main thread; loadItemsInBackground posts the result back through
     * runOnMainThread.
     */
    private void startDataLoad(){
        new Thread(this::loadItemsInBackground).start();
    }

    public static ShopFragment newInstance() {
        ShopFragment fragment = new ShopFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public ShopFragment() {
    }

    /**
     * One listener instance is reused each time the badge is refreshed.
     */
    private final View.OnClickListener fabClickListener = this::showCartSheet;

    /**
     * Looks up the FAB and badge lazily and returns early when there is no view, since it runs
     * from delayed posts that may fire after the view is gone. An empty cart hides both views.
     * Otherwise the badge shows the count, capped above nine: 12 ids show "9+", 3 ids show "3".
     */
    private void updateFabBadge() {
        if (getView() == null) return;
        if (ticketsFab == null) {
            ticketsFab = getView().findViewById(R.id.f_tickets_fab);
        }
        if (ticketsFabBadge == null) {
            ticketsFabBadge = getView().findViewById(R.id.f_tickets_fab_badge);
        }
        ticketsFab.setOnClickListener(fabClickListener);
        Set<String> ids = getStoredItemIds(false);
        if (ids.size() == 0) {
            ViewUtils.fadeToVisibility(ticketsFab, View.INVISIBLE);
            ViewUtils.fadeToVisibility(ticketsFabBadge, View.INVISIBLE);
        } else {
            String label = ids.size() > 9 ? "9+" : (ids.size() + "");
            ticketsFabBadge.setText(label);
            ViewUtils.fadeToVisibility(ticketsFab, View.VISIBLE);
            ViewUtils.fadeToVisibility(ticketsFabBadge, View.VISIBLE);
        }
    }

    /**
     * Pass false for the cart and true for purchased items. Splitting an empty string yields one
     * empty element, which the isEmpty check drops, so an empty preference gives an empty set. The
     * set also collapses duplicate ids, so "4,,7,4" gives {"4","7"}.
     */
    static Set<String> getStoredItemIds(boolean purchased) {
        String pref = Prefs.getString(purchased ? "purchasedItemIds" : "cartItemIds");
        String[] ids = pref.split(",");
        Set<String> result = new HashSet<>();
        if (ids.length > 0) {
            for (String id : ids) {
                if (!TextUtils.isEmpty(id)) result.add(id);
            }
        }
        return result;
    }

    /**
     * Linear search of the cached list by numeric id; returns null when no item matches.
     */
    static DemoItemShop findShopItem(Context context, long itemId) {
        List<DemoItemShop> items = getShopItems(context);
        for (DemoItemShop item : items) {
            if (item.id == itemId) {
                return item;
            }
        }
        return null;
    }

    /**
     * Parses the raw resource only while the cache is null. The anonymous TypeToken subclass
     * captures the generic ArrayList<DemoItemShop> type for the mapper.
     */
    static List<DemoItemShop> getShopItems(Context context) {
        if (shopItems == null) {
            Gson gson = new Gson();
            Type listType = new TypeToken<ArrayList<DemoItemShop>>() {
            }.getType();
            shopItems = gson.fromJson(ViewUtils.readRawResource(context, R.raw.demo_shop), listType);
        }
        return shopItems;
    }

    private void onHomeClicked() {
        host.onHomeRequested();
    }

    private void openOrders() {
        host.navigateToItem(ItemType.EVENT_TICKETS, false);
    }

    private void showItems(List<DemoItemShop> items) {
        shopAdapter.setItems(items);
    }

    /**
     * Drops the result when the fragment has no context or its view was never built, which covers
     * a load that finishes after detach.
     */
    private void onItemsLoaded(List<DemoItemShop> items) {
        if (getContext() == null || shopAdapter == null) {
            return;
        }
        ViewUtils.fadeToVisibility(progress, View.INVISIBLE);
        ViewUtils.runOnMainThread(() -> showItems(items));
    }

    private void loadItemsInBackground() {
        Context context = getContext();
        if (context == null) return;
        List<DemoItemShop> items = getShopItems(context);
        // wait half a second before publishing the items
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }
        ViewUtils.runOnMainThread(() -> onItemsLoaded(items));
    }

    private void showCartSheet(View view) {
        // The set is copied into an ArrayList for newInstance; the sheet opens only when the cart
        // holds at least one id.
        ArrayList<String> ids = new ArrayList<>(getStoredItemIds(false));
        if (ids.size() > 0) {
            CartSheet sheet = CartSheet.newInstance(ids);
            sheet.show(getChildFragmentManager(), CartSheet.class.getSimpleName());
        }
    }

    /**
     * Removes the id and rewrites the joined string in HashSet order. Like onItemAdded, it
     * schedules a badge refresh.
     */
    @Override
    public void onItemRemoved(long itemId) {
        Set<String> ids = getStoredItemIds(false);
        ids.remove("" + itemId);
        Prefs.putString("cartItemIds", String.join(",", ids));
        ViewUtils.postDelayedOnMain(this::updateFabBadge, 300);
    }

    @Override
    public void onPaymentComplete(double orderTotal) {
        SettingsManager service = SettingsManager.getInstance();
        Currency currency = Currency.getInstance(service.getCurrencyCode());
        String amount = currency.getSymbol() + DateFormatter.formatDecimal(orderTotal, 2);
        host.showPaymentMessage(amount + " paid, starting order delivery. Tap here to see your orders", this::openOrders);
        Prefs.putString("purchasedItemIds", Prefs.getString("cartItemIds"));
        Prefs.putString("cartItemIds", "");
        ViewUtils.postDelayedOnMain(this::updateFabBadge, 300);
    }

    @Override
    public void onCartChanged() {
        ViewUtils.postDelayedOnMain(this::updateFabBadge, 300);
    }

    /**
     * An id already in the cart leaves the set unchanged, so adding twice stores it once.
     */
    @Override
    public void onItemAdded(long itemId) {
        Set<String> ids = getStoredItemIds(false);
        ids.add("" + itemId);
        Prefs.putString("cartItemIds", String.join(",", ids));
        ViewUtils.postDelayedOnMain(this::updateFabBadge, 300);
    }

    @Override
    public void onItemClicked(long itemId) {
        // The dialog opens in add mode when the item is not yet in the cart and in remove mode
        // when it is.
        boolean addToCart = !getStoredItemIds(false).contains("" + itemId);
        CartItemDialog dialog = CartItemDialog.newInstance(itemId, addToCart);
        dialog.show(getChildFragmentManager(), CartItemDialog.class.getSimpleName());
    }

    /**
     * Uses the activity as host if it implements TicketScreenView, otherwise the parent fragment,
     * and throws a RuntimeException if neither does. The cart string is reset on every attach, so
     * a cart never carries over to a newly attached fragment.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Object component = context;
        if (!(context instanceof TicketScreenView)) {
            if (getParentFragment() instanceof TicketScreenView) {
                component = getParentFragment();
            } else {
                throw new RuntimeException(getClass().getSimpleName() + " can be attached only to " + TicketScreenView.class.getSimpleName() + " implementation.");
            }
        }
        host = (TicketScreenView) component;
        Prefs.putString("cartItemIds", "");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.demo_fragment_shop, container, false);
        header = new HeaderBar(layout.findViewById(R.id.header_inner), getString(R.string.drawer_shop), this::onHomeClicked);
        progress = layout.findViewById(R.id.d_shop_item_progress);
        ColorStateList tint = new ColorStateList(new int[][]{{0}},
                new int[]{SettingsManager.getInstance().getAccentColor(), SettingsManager.getInstance().getPrimaryDarkColor()});
        progress.setIndeterminateTintList(tint);
        itemList = layout.findViewById(R.id.f_shop_list);
        // Keeps up to 20 off-screen item views, so scrolling back reuses them without rebinding.
        itemList.setItemViewCacheSize(20);
        // Each item is given half the screen width, matching the two spans of the grid set below.
        shopAdapter = new ShopAdapter(getContext(), this, ViewUtils.getScreenRect(getActivity()).width() / 2);
        itemList.setAdapter(shopAdapter);
        itemList.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        // After 300 ms the view returned here is in place, so updateFabBadge finds getView
        // non-null.
        ViewUtils.postDelayedOnMain(this::updateFabBadge, 300);
        // Queued on the main thread, so the worker starts only after onCreateView has returned.
        ViewUtils.runOnMainThread(this::startDataLoad);
        return layout;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the activity or parent fragment once detached.
        host = null;
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle bundle) {
        super.onViewStateRestored(bundle);
    }
}
