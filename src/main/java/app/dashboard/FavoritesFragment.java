/*
 * Shows the stored favorite tickets in a list and lets the user delete one after confirming.
 * onCreateView inflates the layout and posts loadFavorites to run 200 ms later, which fills the
 * list from the box store in the items' natural order. The adapter reports selections back through
 * the FavoriteListener callbacks. A removal re-reads the item by id, builds a message with its
 * use count and asks for confirmation. Confirming removes the row from the adapter and then from
 * the store. The host activity or parent fragment must implement TicketScreenView, which handles
 * the header's home action.
 */
package app.dashboard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.HeaderBar;
import com.garratro.billet.commonlib.data.dto.TicketsItemFavorite;
import com.garratro.billet.commonlib.utils.AppUtils;
import com.saptco.android.afct.R;

import java.util.Collections;
import java.util.List;

import app.trip.TicketScreenView;

import app.ui.adapter.FavoriteAdapter;

public class FavoritesFragment extends Fragment implements FavoriteAdapter.FavoriteListener {


    private TicketScreenView listener;
    private ListView favoritesList;



    public FavoritesFragment() {}


    public static FavoritesFragment newInstance() {
        FavoritesFragment fragment = new FavoritesFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }



    // --- Actions ---

    private void loadFavorites() {
        // This is the target of a delayed post, so the fragment may have lost its context, or the
        // list view may not exist, by the time it runs.
        if (getContext() == null || favoritesList == null) {
            return;
        }

        List<TicketsItemFavorite> items = App.getBoxStore().boxFor(TicketsItemFavorite.class).getAll();
        // The sort uses TicketsItemFavorite's natural ordering and works in place, so the list
        // returned by the store must be modifiable.
        Collections.sort(items);
        // A new adapter is built on every load, with this fragment as its listener, so row actions
        // come back to onFavoriteRemove and onFavoriteUse.
        favoritesList.setAdapter(new FavoriteAdapter(getContext(), this, items));
    }


    private void removeFavorite(long id) {
        // This relies on loadFavorites having already set a FavoriteAdapter. The row is removed
        // from the adapter first, so it disappears at once, and the same id is then deleted from
        // the store.
        FavoriteAdapter adapter = (FavoriteAdapter) favoritesList.getAdapter();
        adapter.removeFavorite(id);
        App.getBoxStore().boxFor(TicketsItemFavorite.class).remove(id);
    }



    // --- Callbacks ---


    @Override
    public void onFavoriteRemove(long id) {
        // Ids below 1 are rejected before any lookup. The item is read again so the dialog shows
        // its current use count.
        if (getContext() == null || id < 1) {
            return;
        }

        TicketsItemFavorite item = App.getBoxStore().boxFor(TicketsItemFavorite.class).get(id);
        if (item == null) {
            return;
        }

        // The plural form is chosen by the use count; in English, a count of 1 selects the one
        // form of count_times and 3 selects the other form.
        String countTimes = getResources().getQuantityString(R.plurals.count_times, item.getUseCount());
        String message = getString(R.string.f_favorites_delete_item, item.getUseCount(), countTimes);
        String title = getString(R.string.f_favorites_delete_item_title);
        String btnText = getString(R.string.f_favorites_delete_item_btn);

        // The delete runs only on confirmation, and the lambda carries the id that was captured
        // here.
        AppUtils.showConfirmDialog(getActivity(), title, message, btnText, R.drawable.ic_warning_yellow_48dp,
            () -> removeFavorite(id), null);

    }


    @Override
    public void onFavoriteUse(long id) {
        // With no attached host nothing is recorded.
        if (id < 1 || listener == null) {
            return;
        }

        TicketsItemFavorite item = App.getBoxStore().boxFor(TicketsItemFavorite.class).get(id);
        if (item == null) {
            return;
        }

        // Count one more use of this favorite
        item.setUseCount(item.getUseCount() + 1);
        // Stores the item with its raised count, e.g. a use count of 2 is saved as 3.
        App.getBoxStore().boxFor(TicketsItemFavorite.class).put(item);

    }




    // --- Lifecycle ---

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host is looked up on the activity first, then on the parent fragment. With neither,
        // attaching fails at once with a RuntimeException.
        if ((context instanceof TicketScreenView)) {
            listener = (TicketScreenView) context;
        } else if (getParentFragment() instanceof TicketScreenView) {
            listener = (TicketScreenView) getParentFragment();
        } else {
            throw new RuntimeException(getClass().getSimpleName() + " can be attached only to "
                    + TicketScreenView.class.getSimpleName() + " implementation.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_favorites, container, false);


        // Header bar configuration

        new HeaderBar(root.findViewById(R.id.header_inner), getString(R.string.drawer_menu_favorites),
                () -> listener.onHomeRequested());


        // Favorites list, filled shortly after the view is created

        favoritesList = root.findViewById(R.id.f_favorites_list);
        // The load goes through the root view's message queue, so it runs after this method has
        // returned; loadFavorites does its own context and view checks.
        root.postDelayed(this::loadFavorites, 200L);


        return root;
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that onFavoriteUse returns early once the fragment is detached.
        listener = null;

    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
