/*
 * Shows a screen with a toggle switch and a menu, and hands stored credentials and a token pair to
 * its host when the icon is tapped. newInstance puts both values in the arguments bundle, and
 * onCreate reads them back under the same keys. onAttach requires the host activity or parent
 * fragment to implement CountryListener and keeps it until onDetach. The toggle's checked state is
 * saved with the instance state and restored after the view is rebuilt.
 */
package com.garratro.billet.commonlib;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import callbacks.CountryListener;

import com.garratro.billet.commonlib.control.MenuButton;
import com.garratro.billet.commonlib.control.SwitchAccent;
import com.garratro.billet.commonlib.utils.Credentials;
import com.garratro.billet.commonlib.utils.StringPair;

import app.ui.binding.SwitchFragmentBinding;

import prefs.Prefs;

public class CardFragment extends Fragment {
    private StringPair accessToken;
    private Credentials credentials;

    private CountryListener listener;
    private SwitchAccent switchView;

    /**
     * Stores the inverse of the toggle's current state under the "s12" preference before notifying
     * the host, so the stored value is true when the switch is off. Does nothing while detached or
     * before the view exists.
     */
    private void onSwitchClicked(final View v) {
        if (listener != null && switchView != null) {
            Prefs.putBoolean("s12", !switchView.isChecked());
            listener.openUserSetup(credentials, accessToken);
        }
    }

    /**
     * Only the open-app item triggers an action. The method returns true for every id, so every
     * menu selection counts as handled.
     */
    private boolean onActionSelected(final int menuId) {
        if (this.getContext() != null && listener != null && menuId == ViewIds.openAppButtonId) {
            listener.showErrorDialog(null, null, "com.example.tickets.app", true, true, false, true, false);
        }
        return true;
    }

    /**
     * The values go into the arguments bundle so they survive fragment recreation; onCreate reads
     * them back under the same keys.
     */
    public static CardFragment newInstance(final Credentials credentials, final StringPair accessToken) {
        final CardFragment fragment = new CardFragment();
        final Bundle args = new Bundle();

        args.putParcelable("argCredentials", credentials);
        args.putParcelable("argAccessToken", accessToken);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        // The attaching context is tried first, then the parent fragment. Any other host fails
        // fast, so listener is non-null from here until onDetach.
        Object candidate = context;
        if (!(context instanceof CountryListener)) {
            candidate = getParentFragment();
            if (!(candidate instanceof CountryListener)) {
                candidate = null;
            }
        }
        if (candidate instanceof CountryListener) {
            listener = (CountryListener) candidate;
        } else {
            throw new RuntimeException(getClass().getSimpleName() + " can be attached only to "
                    + CountryListener.class.getSimpleName() + " implementation.");
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both fields stay null and are passed as null to onSwitchConfirmed.
        if (getArguments() != null) {
            accessToken = getArguments().getParcelable("argAccessToken");
            credentials = getArguments().getParcelable("argCredentials");
        }
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final SwitchFragmentBinding binding = SwitchFragmentBinding.inflate(inflater);

        new MenuButton(binding.getRoot().findViewById(ViewIds.statusViewId), getString(ResourceIds2.cardSwitchTitle))
                .setMenu(MenuRes.mainMenu, this::onActionSelected);

        // This is the only place switchView is set, so the click, save and restore hooks all skip
        // their work until the view has been created.
        switchView = binding.toggle;
        binding.button.setOnClickListener(clickListener);
        return binding.getRoot();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared so that callbacks arriving after detach see null and skip calls to the host.
        listener = null;
    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (switchView != null) {
            outState.putBoolean("keySwitchState", switchView.isChecked());
        }
    }

    @Override
    public void onViewStateRestored(final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (switchView != null) {
            // With no saved state the switch defaults to checked; otherwise the saved flag is
            // used, e.g. saved false gives unchecked.
            switchView.setChecked(savedInstanceState == null || savedInstanceState.getBoolean("keySwitchState"));
        }
    }

    private final View.OnClickListener clickListener = this::onSwitchClicked;
}
