/*
 * Shows license documents from the app assets in a WebView and records the user's consent. The
 * page list comes from the settings as triplets: the third value labels each spinner entry, and
 * the first is the asset path loaded when that entry is selected. The first page is shown on
 * creation. The accept button reports the page code from the arguments to the host only when the
 * agree box is ticked; otherwise the host shows an error.
 */
package com.garratro.billet.commonlib;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;

import callbacks.CountryListener;

import com.garratro.billet.commonlib.control.LabeledSpinner;
import com.garratro.billet.commonlib.control.MenuButton;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.utils.Triplet;

import app.ui.binding.WebConsentBinding;

import java.util.LinkedList;
import java.util.List;

/**
 * Fragment with HTML pages.
 * Pages are loaded from the app assets.
 */
public class AssetPageFragment extends Fragment {

    private CountryListener host;
    /**
     * Code from the "argCode" argument, passed back to the host on acceptance; null when no
     * arguments were set.
     */
    private String pageCode;

    private WebView webView;
    private CheckBox agreeCheck;
    private List<Triplet<String, String, String>> pages;

    public AssetPageFragment() {
    }

    private final LabeledSpinner.SelectListener<String> selectListener = this::onItemSelected;
    private final View.OnClickListener acceptListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (agreeCheck.isChecked()) {
                host.acceptLicenseAndProceed(pageCode);
            } else {
                host.setTopMessageResId(R.string.fragment_accept_decline);
            }
        }
    };

    /**
     * Finds the first page whose label equals the chosen item and loads its file from the assets
     * folder; an unknown label leaves the current page in place.
     */
    private void onItemSelected(String file) {
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i).third.equals(file))  {
                webView.loadUrl("file:///android_asset/" + pages.get(i).first);
                break;
            }
        }
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param code of license document.
     * @return A new instance of fragment AssetPageFragment.
     */
    public static AssetPageFragment newInstance(String code) {
        AssetPageFragment fragment = new AssetPageFragment();
        Bundle args = new Bundle();
        args.putString("argCode", code);
        fragment.setArguments(args);
        return fragment;
    }

    /** Checks if can attach to host. */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is taken from the activity first, then from a parent fragment; anything else
        // throws.
        if (context instanceof CountryListener) {
            host = (CountryListener) context;
        } else if (getParentFragment() instanceof CountryListener) {
            host = (CountryListener) getParentFragment();
        } else {
            throw new RuntimeException(getClass().getSimpleName() + " can be attached only to " + CountryListener.class.getSimpleName() + " implementation.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            pageCode = getArguments().getString("argCode");
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        WebConsentBinding binding = WebConsentBinding.inflate(inflater);

        MenuButton header = new MenuButton(binding.getRoot().findViewById(R.id.statusView),
                getString(R.string.fragment_accept_title));
        // The header's action button is hidden, leaving only the title.
        header.getActionButton().setVisibility(View.INVISIBLE);

        webView = binding.contentWebView;

        // The list must hold at least one page, since its first label is selected below without a
        // check.
        pages = SettingsManager.getInstance().getLicenseAssets();
        LabeledSpinner spinner = binding.optionSpinner;
        spinner.setLabel("");
        List<String> items = new LinkedList<>();
        for (int i = 0; i < pages.size(); i++) {
            items.add(pages.get(i).third);
        }
        spinner.setItems(items);
        spinner.setOnSelectListener(selectListener);
        // Calls the listener directly so the first page loads before the user picks anything.
        selectListener.onSelect(items.get(0));
        agreeCheck = binding.termsCheckBox;
        binding.iconButton.setOnClickListener(acceptListener);

        return binding.getRoot();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
