/*
 * Builds a fixed two-page pager entirely in code. Page 0 lists events and page 1 lists accounts,
 * each inside a pull-to-refresh layout with a chevron button that asks PageActions to flip to the
 * other page. Loading starts when a page's view is created and again on pull-to-refresh. Results
 * return through Consumer callbacks to showEvents or showAccounts, which stop the spinner and
 * install a new list adapter. Event clicks are passed back to PageActions.openEventDetail.
 */
package app.stats;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.util.Consumer;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.ui.adapter.AccountAdapter;
import app.ui.adapter.EventAdapter;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.ImageButtonColor;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.dto.EventEntry;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.saptco.android.afct.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class WalletPagerAdapter extends RecyclerView.Adapter<WalletPagerAdapter.ItemHolder> implements EventAdapter.EventListener, AccountAdapter.AccountAdapterListener {
    private final PageActions pageActions;
    /**
     * These double as page positions; WalletFragment reads them in switchPage to pick the other
     * page.
     */
    static int firstViewType = 0;
    static int secondViewType = 1;

    /**
     * Implemented by the host fragment; each load reports its list later through the given
     * Consumer.
     */
    interface PageActions {
        void loadEvents(Consumer<List<EventEntry>> listener);

        void loadAccounts(Consumer<List<Account>> listener);

        void switchPage(int viewType);

        void openEventDetail(EventEntry eventEntry);
    }

    public WalletPagerAdapter(PageActions pageActions) {
        this.pageActions = pageActions;
    }

    /**
     * Left empty because each holder loads its own content in onCreateViewHolder.
     */
    @Override
    public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
    }

    private void loadItems(SwipeRefreshLayout refreshLayout, int viewType) {
        // Type 0 loads events; any other type loads accounts.
        if (viewType == firstViewType) {
            pageActions.loadEvents(eventList -> showEvents(refreshLayout, eventList));
        } else {
            pageActions.loadAccounts(accounts -> showAccounts(refreshLayout, accounts));
        }
    }

    private void reloadItems(SwipeRefreshLayout refreshLayout, int viewType) {
        loadItems(refreshLayout, viewType);
    }

    private void onChevronClick(int viewType, View view) {
        pageActions.switchPage(viewType);
    }

    /**
     * Arguments are reversed so newer dates sort first; dates 100 and 200 put 200 first.
     * Long.compare avoids the overflow a subtraction could hit.
     */
    private static int compareByDateDesc(EventEntry o1, EventEntry o2) {
        return Long.compare(o2.getDate().getTime(), o1.getDate().getTime());
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 maps to the first type and every other position to the second; getItemCount
        // fixes the pages at two.
        return position == 0 ? firstViewType : secondViewType;
    }

    @Override
    public int getItemCount() {
        return 2;
    }

    @NonNull
    @Override
    public WalletPagerAdapter.ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int padding = ViewUtils.dpToPx(App.getContext(), 16);
        int buttonSize = ViewUtils.dpToPx(App.getContext(), 56);
        RelativeLayout item = new RelativeLayout(parent.getContext());
        item.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The view type is kept on the root view as its tag.
        item.setTag(viewType);
        // SwipeRefreshLayout
        SwipeRefreshLayout refreshLayout = new SwipeRefreshLayout(parent.getContext());
        refreshLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The spinner starts on because loading begins below. Only a non-null result turns it off,
        // so a null list leaves it spinning.
        refreshLayout.setRefreshing(true);
        refreshLayout.setOnRefreshListener(() -> reloadItems(refreshLayout, viewType));
        refreshLayout.setPadding(padding, padding, padding, padding);
        item.addView(refreshLayout);
        // List
        ListView list = new ListView(parent.getContext());
        list.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // This fixed id is how showEvents and showAccounts find the list again from the refresh
        // layout.
        list.setId(3072016);
        list.setDivider(null);
        refreshLayout.addView(list);
        // Loading starts only after the list is attached, so the callback can find it even if the
        // result comes back at once.
        loadItems(refreshLayout, viewType);
        // button
        ImageButtonColor button = new ImageButtonColor(parent.getContext());
        button.setColor(Color.WHITE);
        RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(
                buttonSize, buttonSize);
        buttonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        // The click passes this page's own type; switchPage then picks the other page.
        button.setOnClickListener(view -> onChevronClick(viewType, view));
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setBackgroundResource(R.drawable.bg_banner_round);
        ItemHolder holder;
        // The first page points forward, so its chevron sits on the right edge with a right
        // margin.
        if (viewType == firstViewType) {
            buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            buttonLayoutParams.setMargins(0, 0, padding, 0);
            button.setLayoutParams(buttonLayoutParams);
            button.setImageResource(R.drawable.ic_chevron_right_black_24dp);
            item.addView(button);
            holder = new RightChevronHolder(item);
        } else {
            buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            buttonLayoutParams.setMargins(padding, 0, 0, 0);
            button.setLayoutParams(buttonLayoutParams);
            button.setImageResource(R.drawable.ic_chevron_left_black_24dp);
            item.addView(button);
            holder = new LeftChevronHolder(item);
        }
        return holder;
    }

    private void showEvents(SwipeRefreshLayout refreshLayout, List<EventEntry> eventList) {
        if (eventList == null) {
            return;
        }
        // The list is passed to the box store before it is sorted.
        App.getBoxStore().boxFor(EventEntry.class).put(eventList);
        // Sorts the caller's list in place; the adapter then gets its own copy.
        Collections.sort(eventList, (o1, o2) -> compareByDateDesc(o1, o2));
        refreshLayout.setRefreshing(false);
        ListView list = refreshLayout.findViewById(3072016);
        EventAdapter adapter = new EventAdapter(refreshLayout.getContext(), this, new ArrayList<>(eventList));
        adapter.setClickable(true);
        list.setAdapter(adapter);
    }

    private void showAccounts(SwipeRefreshLayout refreshLayout, List<Account> accountList) {
        if (accountList == null) {
            return;
        }
        // Same pair of store calls that WalletFragment.updateBalance makes on its account list.
        App.getBoxStore().boxFor(Account.class).removeAll();
        App.getBoxStore().boxFor(Account.class).put(accountList);
        refreshLayout.setRefreshing(false);
        ListView list = refreshLayout.findViewById(3072016);
        AccountAdapter adapter = new AccountAdapter(refreshLayout.getContext(), this, new ArrayList<>(accountList));
        // Accounts are shown read-only; the AccountListener callbacks below do nothing.
        adapter.setSelectable(false);
        list.setAdapter(adapter);
    }

    @Override
    public void onEventSelected(EventEntry eventEntry) {
        pageActions.openEventDetail(eventEntry);
    }

    @Override
    public void onEventCode(String code) {

    }

    @Override
    public void onAccountDeleteRequested(long id) {

    }

    @Override
    public void onAccountEdited(long id) {

    }

    @Override
    public void onAccountDetailsRequested(long id) {

    }

    @Override
    public void onAccountTransferRequested(long id) {

    }

    /**
     * Base holder; the chevron subclasses only tell the two pages apart by type.
     */
    static class ItemHolder extends RecyclerView.ViewHolder {

        /**
         * Constructor
         *
         * @param v the view
         */
        public ItemHolder(View v) {
            super(v);
        }
    }
}
