/*
 * The first screen inside MainFragment after sign-in: an empty page shown while MainFragment loads
 * the profile, cards, accounts and news, which hands over to the default screen (the news, the
 * tiles or the first menu item, as MainFragment decides) as soon as it is shown.
 */
package com.garratro.billet.clientv2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

public class StartFragment extends Fragment {

    public interface Listener {
        void navigateToDefault();
    }

    private Listener listener;

    public static StartFragment newInstance() {
        return new StartFragment();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (getParentFragment() instanceof Listener) {
            listener = (Listener) getParentFragment();
        } else if (context instanceof Listener) {
            listener = (Listener) context;
        } else {
            throw new RuntimeException(getClass().getSimpleName() + " can be attached only to " + Listener.class.getSimpleName() + " implementation.");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted, so the switch happens after the fragment transaction that showed this page.
        if (getView() != null) getView().post(() -> {
            if (listener != null && isAdded()) listener.navigateToDefault();
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
