/*
 * Shows a screen with a header and one button that ends the whole application process when
 * pressed.
 */
package com.garratro.billet.commonlib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import databinding.ExitBinding;

import com.garratro.billet.commonlib.control.MenuButton;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ExitFragment extends Fragment {

    /**
     * Shared stateless instance; the private constructor makes this field the only way to get a
     * Factory.
     */
    public static final Factory factory = new Factory();

    public static final ExitFragment newInstance() {
        return factory.create();
    }

    public static final class Factory {
        private Factory() {
        }

        public final ExitFragment create() {
            // The arguments are empty but still set, matching how the other fragments are created.
            Bundle args = new Bundle();
            ExitFragment fragment = new ExitFragment();
            fragment.setArguments(args);
            return fragment;
        }

    }

    private static final void exitApp(View view) {
        // Ends the process at once with status 0, without finishing activities or running
        // lifecycle callbacks; the clicked view is not used.
        System.exit(0);
    }

    @Nullable
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ExitBinding binding = ExitBinding.inflate(inflater);

        MenuButton menuButton = new MenuButton(binding.getRoot().findViewById(ViewIds.statusViewId),getString(ResourceIds2.exitLabel));
        // INVISIBLE rather than GONE keeps the action button's space in the header layout.
        menuButton.getActionButton().setVisibility(View.INVISIBLE);

        binding.exitButton.setOnClickListener((view) -> ExitFragment.exitApp(view));
        return binding.getRoot();
    }

}
