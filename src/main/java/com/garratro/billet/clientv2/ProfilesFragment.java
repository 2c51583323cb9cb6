/*
 * Lists the user's TrainPerson profiles from the local ObjectBox cache and refreshes them from the
 * server. About 100 ms after the view is built, setupList attaches an adapter holding the cached
 * persons and starts loadProfiles. A successful load replaces the cache in one transaction and
 * also replaces the adapter contents. Add and edit go through PersonProfileDialog, and their
 * results come back to onPersonConfirmed, which saves locally and keeps the linked UserProfile in
 * step. Deletion runs a confirm dialog, then an API call, then local removal. The host is set in
 * onAttach and cleared in onDetach.
 */
package com.garratro.billet.clientv2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.FabAccent;
import com.garratro.billet.commonlib.control.HeaderBar;
import com.garratro.billet.commonlib.data.Paged;
import com.garratro.billet.commonlib.data.dto.UserProfile;
import com.garratro.billet.commonlib.data.dtotrain.TrainPerson;
import com.garratro.billet.commonlib.transport.retrofit.AuthException;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.saptco.android.afct.R;

import app.trip.TicketScreenView;
import app.ui.adapter.ProfileAdapter;

/**
 * Lists persons added by user.
 *
 * @see com.garratro.billet.commonlib.data.dtotrain.TrainPerson
 */
public class ProfilesFragment extends Fragment implements ProfileAdapter.ProfileListener, PersonProfileDialog.PersonProfileListener {
    /**
     * Shows messages and errors and can refresh its own list; it is null outside the attach
     * window.
     */
    private TicketScreenView host;
    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private TextView bannerView;
    private FabAccent addButton;
    /**
     * Opens the profile dialog with a fresh TrainPerson and no email, so it creates a new person.
     */
    private final View.OnClickListener addClickListener = view -> {
        TrainPerson person = new TrainPerson();
        PersonProfileDialog dialog = PersonProfileDialog.newInstance(person, false, null);
        dialog.show(getChildFragmentManager(), PersonProfileDialog.class.getSimpleName());
    };

    /**
     * Fill the list of profiles with data fetched from server.
     */
    private void loadProfiles(boolean showSpinner) {
        // The flag is true on the first load from setupList and false from reloadProfiles, where
        // the swipe gesture already shows the spinner. The banner is the list's empty view, so the
        // loading text shows only while the list is empty.
        final RetrofitClient.ApiCallback<Paged<TrainPerson>> callback = this::onProfilesLoaded;
        if (showSpinner && refreshLayout != null) {
            refreshLayout.setRefreshing(true);
        }
        bannerView.setText(R.string.banner_loading_profiles);
        RetrofitClient.getInstance().getPersons(callback);
    }

    /**
     * Builds the request and its result handler up front; nothing is sent until the user confirms.
     */
    @Override
    public void onDelete(final TrainPerson person) {
        final RetrofitClient.ApiCallback<TrainPerson> callback = (responsePerson, error) -> {
            onPersonDeleteResult(person, responsePerson, error);
        };
        final Runnable action = () -> {
            deletePerson(person, callback);
        };
        ViewUtils.showConfirmDialog(getActivity(), getString(R.string.dlg_title_warning),
                getString(R.string.warning_delete_profile, person.firstName, person.lastName),
                getString(R.string.btn_delete),
                R.drawable.ic_warning_red_48dp,
                action,
                null);
    }

    /**
     * Saves the person, then reloads the adapter from the whole box. The linked profile is updated
     * when this person is the linked one (same internalId) or is the only person stored. For
     * example, the first profile saved into an empty box gives a count of 1 and becomes linked.
     */
    @Override
    public void onPersonConfirmed(TrainPerson person, boolean newPerson) {
        App.getBoxStore().boxFor(TrainPerson.class).put(person);
        final TrainPerson linkedPerson = UserProfile.getLinkedPerson();
        // Update view
        ((ProfileAdapter) listView.getAdapter()).setPersons(App.getBoxStore().boxFor(TrainPerson.class).getAll());
        if ((linkedPerson != null && linkedPerson.internalId == person.internalId) ||
                App.getBoxStore().boxFor(TrainPerson.class).count() == 1) {
            ViewUtils.runOnMainThread(() -> {
                updateLinkedProfile(person);
            });
        }
        host.showMessageResource(R.string.msg_person_saved);
    }

    @Override
    public void onEdit(TrainPerson person) {
        // Ignored while a refresh runs, because the reload replaces the adapter's persons. The
        // stored email is passed only when editing the linked person.
        if (refreshLayout.isRefreshing()) {
            return;
        }
        final TrainPerson linkedPerson = UserProfile.getLinkedPerson();
        DialogFragment dlg = PersonProfileDialog.newInstance(person, false,
                (linkedPerson != null && linkedPerson.internalId == person.internalId ?
                        UserProfile.getStored().email : null));
        dlg.show(getChildFragmentManager(), PersonProfileDialog.class.getSimpleName());
    }

    /**
     * Handle result of asynchronous profile delete request.
     *
     * @param deletedProfile Profile to delete
     * @param responsePerson Person received as response
     * @param e              Error if failed to delete
     */
    private void onPersonDeleteResult(final TrainPerson deletedProfile, TrainPerson responsePerson,
                                      AuthException e) {
        // First, check if view is available
        if (getContext() == null || host == null) {
            return;
        }
        // Evaluates as (e != null && e.code == 500) || (e == null && responsePerson == null). So a null response
        // with no exception also counts as a server error, and this check runs before the generic
        // error branch.
        if (e != null && e.code == 500 || e == null && responsePerson == null) {
            host.showErrorResource(R.string.err_server_neutral);
            return;
        } else if (e != null) {
            host.showError(e.toUserMessage(getContext()));
            return;
        }

        // Remove from adapter
        ((ProfileAdapter) listView.getAdapter()).removePerson(deletedProfile);
        // The person is removed from the adapter first, then from the local box.
        App.getBoxStore().boxFor(TrainPerson.class).remove(deletedProfile);
        host.showMessageResource(R.string.msg_person_deleted);
    }

    /**
     * Make API request to delete profile.
     *
     * @param deletedProfile Profile to delete
     * @param callback       Result listener
     */
    private void deletePerson(final TrainPerson deletedProfile,
                              final RetrofitClient.ApiCallback<TrainPerson> callback) {
        // Skips the request if the fragment was detached by the time the user confirmed.
        if (getContext() == null) {
            return;
        }
        RetrofitClient.getInstance().deletePerson(deletedProfile, callback);
    }

    /**
     * Update {@link TrainPerson} instance bound to current {@link UserProfile}.
     *
     * @param updatedProfile Newly updated profile
     */
    private void updateLinkedProfile(final TrainPerson updatedProfile) {
        // Copies the person's data into the stored UserProfile, then asks the host to refresh its
        // list so the change shows.
        UserProfile.updateFromLinkedPerson(updatedProfile);
        host.refreshList();
    }

    /**
     * User performed a refresh gesture.
     */
    private void reloadProfiles() {
        // Passes false because the swipe gesture has already switched the spinner on.
        loadProfiles(false);
    }

    /**
     * Replaces the entire cached set with the current page's content; persons not in this page are
     * dropped.
     */
    private static void cacheProfiles(final Paged<TrainPerson> persons) {
        App.getBoxStore().boxFor(TrainPerson.class).removeAll();
        App.getBoxStore().boxFor(TrainPerson.class).put(persons.content);
    }

    /**
     * Initialize list of persons with data received from server.
     */
    private void onProfilesLoaded(Paged<TrainPerson> persons, AuthException e) {
        // The FAB is shown and the spinner is stopped on every outcome. The error branches use the
        // same precedence as onPersonDeleteResult. On success, the removeAll and putAll run in one
        // transaction, so the cache is never left empty in between. If the list is empty at the
        // end, the banner switches to the no-profiles text.
        if (getContext() == null || host == null) {
            return;
        }
        ViewUtils.fadeToVisibility(addButton, View.VISIBLE);
        refreshLayout.setRefreshing(false);

        if (e != null && e.code == 500 || e == null && persons == null) {
            host.showErrorResource(R.string.err_server_neutral);
        } else if (e != null) {
            host.showError(e.toUserMessage(getContext()));
        } else {
            // Fill list
            App.getBoxStore().runInTx(() -> {
                cacheProfiles(persons);
            });
            ((ProfileAdapter) listView.getAdapter()).setPersons(persons.content);
        }

        if (listView.getAdapter().getCount() == 0) {
            bannerView.setText(R.string.banner_have_no_profiles);
        }
    }

    /**
     * Set up the list adapter with cached {@link TrainPerson} entities and request fresh data.
     */
    private void setupList() {
        // Creates a new adapter every time it runs and fills it from the cache before the network
        // load starts.
        if (getContext() == null) {
            return;
        }
        listView.setAdapter(new ProfileAdapter(getContext(), this));
        ((ProfileAdapter) listView.getAdapter()).setPersons(App.getBoxStore().boxFor(TrainPerson.class).getAll());
        loadProfiles(true);
    }

    /**
     * The arguments bundle stays empty.
     */
    public static ProfilesFragment newInstance() {
        ProfilesFragment fragment = new ProfilesFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

    /**
     * Prefers the activity as host and falls back to the parent fragment; any other placement
     * throws.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof TicketScreenView) {
            host = (TicketScreenView) context;
        } else if (getParentFragment() instanceof TicketScreenView) {
            host = (TicketScreenView) getParentFragment();
        } else {
            throw new RuntimeException(getClass().getSimpleName() + " can be attached only to " +
                    TicketScreenView.class.getSimpleName() + " implementation.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Wires the header, swipe refresh, empty-view banner and add button, then posts setupList 100
     * ms later so the list loads after the view is returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_profiles, container, false);

        // Setup header
        ViewGroup headerView = rootView.findViewById(R.id.header_inner);
        new HeaderBar(headerView, getString(R.string.drawer_menu_profile), () -> {
            host.onHomeRequested();
        });

        // Setup list
        refreshLayout = rootView.findViewById(R.id.f_profile_swipe);
        refreshLayout.setOnRefreshListener(this::reloadProfiles);

        listView = rootView.findViewById(R.id.f_profile_list);
        listView.setDivider(null);
        bannerView = rootView.findViewById(R.id.f_profile_list_banner);
        listView.setEmptyView(bannerView);

        // Setup helper button
        addButton = rootView.findViewById(R.id.f_accounts_fab);
        addButton.setOnClickListener(addClickListener);

        // Load list of persons
        rootView.postDelayed(this::setupList, 50 * 2);

        return rootView;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing host makes the async result handlers return early after the fragment detaches.
        host = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
