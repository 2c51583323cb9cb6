/*
 * Shows a welcome layout and, after a 350 ms delay, sends the host one of three callbacks. When no
 * user is logged in and the locale-switch flag is set, the flag is cleared and onLocaleSwitched is
 * called. When a user is logged in and the saved selection can be restored, onRestoreSelection is
 * called. Every other case ends in onWelcomeFinished. The host must implement CountryListener.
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

import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.utils.ViewUtils;

import prefs.Prefs;

public class WelcomeFragment extends Fragment {
    private CountryListener listener;

    private void checkLocaleSwitch() {
        // The delayed post can fire after detach, so this guard turns it into a no-op once the
        // listener is cleared or the context is gone.
        if (getContext() != null && listener != null) {
            if (listener.getSession().reloadCredentials() == null) {
                if (Prefs.getBoolean("localeSwitchFlag")) {
                    // The flag is cleared before the callback, so each time it is set the locale
                    // branch runs only once.
                    Prefs.putBoolean("localeSwitchFlag", false);
                    listener.proceedAfterAccountCheck();
                    return;
                }
            } else if (SettingsManager.getInstance().restoreSelection()) {
                listener.startRegistrationFlow();
                return;
            }
            listener.openHomeDeferred();
        }
    }

    public static WelcomeFragment newInstance() {
        final WelcomeFragment fragment = new WelcomeFragment();
        final Bundle args = new Bundle();

        // The arguments are empty; the fragment needs no input.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        Object candidate = context;
        if (!(context instanceof CountryListener)) {
            candidate = getParentFragment();
            if (!(candidate instanceof CountryListener)) {
                candidate = null;
            }
        }
        if (candidate instanceof CountryListener) {
            this.listener = (CountryListener) candidate;
        } else {
            throw new RuntimeException(getClass().getSimpleName() + " can be attached only to "
                    + CountryListener.class.getSimpleName() + " implementation.");
        }
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View view = inflater.inflate(LayoutRes.welcomeLayout, container, false);
        // The check runs once per view creation, so recreating the view runs the decision again.
        ViewUtils.postDelayedOnMain(this::checkLocaleSwitch, 350);
        return view;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
