/*
 * Lets the user pick the app language from a spinner, and needs a host that implements
 * CountryListener. Pressing the action button compares the chosen entry with the stored "locale"
 * preference. On a change it stores the new one, sets "localeSwitchFlag" and asks the HostActivity
 * to restart; otherwise it tells the listener nothing changed. The screen also shows a stored
 * notice when present and, if the settings hold one, a privacy-policy link opened through an
 * ACTION_VIEW intent.
 */
package com.garratro.billet.commonlib;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import callbacks.CountryListener;

import com.garratro.billet.commonlib.control.MenuButton;
import com.garratro.billet.commonlib.control.SpinnerString;
import com.garratro.billet.commonlib.control.TextViewAccent;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.garratro.billet.commonlib.utils.ViewUtils;

import app.ui.binding.AmountFormBinding;

import java.util.Arrays;
import java.util.Objects;

import prefs.Prefs;

public final class LanguageFragment extends Fragment {
    private CountryListener listener;
    private SpinnerString localeSpinner;

    private final View.OnClickListener linkClickListener = (v) -> onLocaleItemClicked(this, v);

    /**
     * The spinner entry is converted with DateFormatter.valueToLabel before it is compared and
     * stored. onCreateView maps the stored form back with labelToValue to preselect it. A missing
     * stored locale never equals the choice, so it counts as a change.
     */
    private static void onLocaleItemClicked(@NonNull LanguageFragment fragment, View view) {
        // "s5" holds the lost-city notice; it is cleared once a language is chosen
        Prefs.putString("s5", "");
        String locale = DateFormatter.valueToLabel(fragment.localeSpinner.getItem());
        if (!Objects.equals(Prefs.getString("locale"), locale)) {
            Prefs.putString("locale", locale);
            Prefs.putBoolean("localeSwitchFlag", true);
            // With no activity the new locale is saved but no restart happens. The activity must
            // be a HostActivity, or the cast throws ClassCastException.
            if (fragment.getActivity() != null) {
                HostActivity activity = (HostActivity)fragment.getActivity();
                activity.restartActivity(fragment.getActivity());
            }
        }
        else {
            if (fragment.listener != null) {
                fragment.listener.proceedAfterAccountCheck();
            }
        }
    }

    /**
     * True only when DateFormatter.getLabels() has more than one entry; both static methods
     * delegate to companion.
     */
    public static final boolean canSwitchLocale() {
        return companion.hasMultipleLocales();
    }

    @NonNull
    public static final LanguageFragment newInstance() {
        return companion.newInstance();
    }

    private static void onLinkClicked(@NonNull LanguageFragment fragment, String url, View view) {
        fragment.openUrl(url);
    }

    /**
     * If no installed app handles the URL, the host shows a message instead, provided it is still
     * attached.
     */
    private void openUrl(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            if (listener != null) {
                listener.setTopMessageResId(ResourceIds2.noAppToOpenLink);
            }
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        ViewUtils.debugPrint("ON ATTACH");
        super.onAttach(context);
        Object host = context;
        // Same rule as other hosts: the activity is checked before the parent fragment, and the
        // fragment throws if neither implements CountryListener.
        if (!(context instanceof CountryListener)) {
            if (!(getParentFragment() instanceof CountryListener)) {
                throw new RuntimeException(LanguageFragment.class.getSimpleName() + " can be attached only to " + CountryListener.class.getSimpleName() + " implementation.");
            }

            host = getParentFragment();
        }

        listener = (CountryListener)host;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        ViewUtils.debugPrint("ON CREATE");
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AmountFormBinding binding = AmountFormBinding.inflate(inflater);
        new MenuButton(binding.getRoot().findViewById(ViewIds.statusViewId), getString(ResourceIds2.languageScreenTitle));
        binding.actionButton.setOnClickListener(linkClickListener);
        this.localeSpinner = binding.currencySpinner;
        String[] localeNames = DateFormatter.getValues();
        // The copy keeps the spinner's list from writing through to the array that getLocaleNames
        // returned.
        this.localeSpinner.setItems(Arrays.asList(Arrays.copyOf(localeNames, localeNames.length)));
        String locale = DateFormatter.labelToValue(Prefs.getString("locale"));
        // With no stored locale the spinner keeps its default selection.
        if (locale != null) {
            this.localeSpinner.selectItem(locale);
        }

        String cityLost = Prefs.getString("s5");
        // The notice view stays in its layout state unless the stored text is non-empty.
        if (!TextUtils.isEmpty(cityLost)) {
            TextViewAccent cityLostView = binding.amountText;
            cityLostView.setText(getString(ResourceIds2.cityLostFormat, cityLost));
            cityLostView.setVisibility(View.VISIBLE);
        }

        String url = SettingsManager.getInstance().getPrivacyPolicyUrl();
        // Only values starting with "http" (which covers "https") become a clickable link;
        // anything else, or null, hides the text.
        if (url != null && url.startsWith("http")) {
            ViewUtils.underlineText(binding.statusText);
            binding.statusText.setOnClickListener((v) -> onLinkClicked(this, url, v));
        } else {
            binding.statusText.setVisibility(View.GONE);
        }

        return binding.getRoot();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Holds the factory and locale check behind a private constructor, so the single companion
     * field is the only instance.
     */
    public static final class Companion {
        public final boolean hasMultipleLocales() {
            return DateFormatter.getLabels().length > 1;
        }

        public final LanguageFragment newInstance() {
            LanguageFragment fragment = new LanguageFragment();
            // An empty bundle is set so getArguments() is non-null after creation.
            fragment.setArguments(new Bundle());
            return fragment;
        }

        private Companion() {
        }
    }


    public static final Companion companion =  new Companion();
}
