/*
 * Builds the settings screen and saves each choice to Prefs as soon as the user changes it.
 * onCreateView fills the spinners and switches from stored values, and only then attaches their
 * listeners, so the initial state does not trigger a save or a request. The NFC pay section is set
 * up after a delay: the switch and tag spinner each request a QR code through
 * RetrofitClient.getQr, and the reply decides what NfcTagHolder keeps. The language and dark-mode
 * choices restart the activity or change the night mode, while the fingerprint switch goes through
 * BiometricHelper. The profile link opens UserProfileDialog, whose saved profile refreshes the
 * host's drawer, and the marketing link shows its HTML text in a sheet. The listener field, taken
 * in onAttach, receives errors, dialogs, back and home requests.
 */
package com.garratro.billet.clientv2;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;

import com.garratro.billet.clientv2.control.NfcTokenView;
import com.garratro.billet.clientv2.control.SpinnerNfcTag;
import com.garratro.billet.clientv2.control.navigation.ItemType;
import com.garratro.billet.commonlib.HostActivity;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.HtmlDialogFragment;
import com.garratro.billet.commonlib.control.HeaderBar;
import com.garratro.billet.commonlib.control.LabeledSpinner;
import com.garratro.billet.commonlib.control.SpinnerString;
import com.garratro.billet.commonlib.control.SwitchAccent;
import com.garratro.billet.commonlib.data.common.QrResponse;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.data.dto.UserProfile;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.transport.retrofit.AuthException;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.saptco.android.afct.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;

import app.dashboard.NfcPowerDialog;
import app.dialogs.TagsFragment;
import app.network.RouteRegistry;
import app.trip.TicketScreenView;
import binding.SettingsBinding;
import biometric.BiometricAuthenticator;
import biometric.BiometricException;
import biometric.BiometricHelper;
import tags.NfcTagHolder;
import prefs.Prefs;

public class SettingsFragment extends Fragment implements RemoveAccountDialog.RemoveAccountListener,
        UserProfileDialog.ProfileListener, HtmlDialogFragment.DismissListener {

    /**
     * Host callback set in onAttach from the activity or the parent fragment, and cleared in
     * onDetach.
     */
    private TicketScreenView listener;
    private SpinnerString localeSpinner;

    /**
     * Stays null when setupNfcSection finds no tag list, which is why resetNfcSwitch checks it.
     */
    private SwitchAccent nfcSwitch;
    private SpinnerNfcTag nfcTagSpinner;

    /**
     * Set only by startFingerprintAuth when an authentication actually starts; any early return
     * there leaves it null.
     */
    private CancellationSignal cancellationSignal = null;

    /**
     * Holds the three QR-location labels in order, so a label's index is the value stored under
     * "qrPaymentLocationIndex".
     */
    private final ArrayList<String> qrLocationOptions = new ArrayList<>();

    /**
     * A match turns fingerprint sign-in on; help events are ignored; errors are only logged, and
     * a failed match cancels the authentication through BiometricHelper.
     */
    private final BiometricAuthenticator.AuthenticationCallback fingerprintCallback = new BiometricAuthenticator.AuthenticationCallback() {
        @Override
        public void onSuccess() {
            BiometricHelper.enable();
        }

        @Override
        public void onError(int i, String message) {
            ViewUtils.debugPrint("ERROR: " + i + " " + message);

        }

        @Override
        public void onFailure() {
            BiometricHelper.cancel();

        }

        @Override
        public void onHelp(int i, String message) {

        }
    };

    /**
     * Cancels any running authentication through both BiometricHelper and the signal, when a
     * signal exists, and then calls startFingerprintAuth.
     */
    private void cancelFingerprint() {
        if (null != cancellationSignal) {
            BiometricHelper.cancel();
            cancellationSignal.cancel();
        }

        startFingerprintAuth();
    }

    private final LabeledSpinner.SelectListener<String> onLocaleSelected = this::confirmLocaleChange;

    /**
     * Used once syncNfcSwitch has run. Choosing a tag asks the server for its QR code, and the tag
     * is applied only when a non-empty code comes back.
     */
    private final LabeledSpinner.SelectListener<NfcTag> onNfcTagSelected = new LabeledSpinner.SelectListener<NfcTag>() {
        // Last item the spinner showed after a finished request, used to roll the selection back
        // when a request yields no code.
        NfcTag pendingTag;

        @Override
        public void onSelect(NfcTag tag) {
            if (getContext() == null) {
                return;
            }
            // A null selection switches NFC pay off straight away, with no request.
            if (tag == null) {
                NfcTagHolder.setTag(null); // Turn off NFC pay
                pendingTag = null;
                return;
            }
            RetrofitClient.ApiCallback<QrResponse> apiCallback = (qrResponse, authException) ->
                    handleResult(tag, qrResponse, authException);

            nfcTagSpinner.showLoading();
            RetrofitClient.getInstance().getQr(tag, apiCallback);
        }

        // An error goes to the host and leaves NfcTagHolder as it was. An empty or missing code
        // switches NFC off and restores the previous tag. Either way the spinner is enabled again
        // and pendingTag is taken from what it now shows.
        private void handleResult(NfcTag tag, QrResponse qrResponse, AuthException exception) {
            if (null == getContext()) {
                return;
            }

            if (null != exception) {
                listener.showError(exception.toUserMessage(getContext()));

            } else if (null != qrResponse && !TextUtils.isEmpty(qrResponse.qr)) {
                NfcTagHolder.setTag(tag);
                NfcTagHolder.setQrCode(qrResponse.qr);

            } else {
                resetNfcSwitchLater();
                NfcTagHolder.setTag(null);

                if (null != pendingTag) {
                    nfcTagSpinner.selectItem(pendingTag);
                }
            }
            nfcTagSpinner.setEnabled(true);
            pendingTag = nfcTagSpinner.getItem();
        }
    };

    /**
     * Same outcome as the spinner's handleResult, but there is no previous tag to restore; the
     * spinner is enabled before the result is checked.
     */
    private void handleNfcResult(NfcTag tag, QrResponse qrResponse, AuthException exception) {
        if (null == getContext()) {
            return;
        }

        nfcTagSpinner.setEnabled(true);

        if (null != exception) {
            listener.showError(exception.toUserMessage(getContext()));

        } else if (null != qrResponse && !TextUtils.isEmpty(qrResponse.qr)) {
            NfcTagHolder.setTag(tag);
            NfcTagHolder.setQrCode(qrResponse.qr);

        } else {
            resetNfcSwitchLater();
            NfcTagHolder.setTag(null);
        }
    }

    private final CompoundButton.OnCheckedChangeListener onNfcCheckedChange = (view, checked) -> onNfcToggled(view, checked);

    /**
     * Turning the switch off clears the tag at once. Turning it on first checks with NfcTokenView
     * that NFC is usable and, if not, flips the switch back. Otherwise it requests a QR code for
     * the tag currently in the spinner.
     */
    private void onNfcToggled(CompoundButton view, boolean checked) {
        if (getContext() == null) {
            return;
        }

        if (!checked) {
            NfcTagHolder.setTag(null); // Turn off NFC pay
            nfcTagSpinner.setEnabled(false);
            return;
        }
        // The cast assumes the fragment sits in ActivityMain.
        if (!NfcTokenView.checkNfcReady(getContext(), (ActivityMain) getActivity())) {
            resetNfcSwitchLater();
            nfcTagSpinner.setEnabled(false);
            return;
        }
        NfcTag selectedTag = nfcTagSpinner.getItem();
        RetrofitClient.ApiCallback<QrResponse> apiCallback = (qrResponse, authException) ->
                handleNfcResult(selectedTag, qrResponse, authException);

        nfcTagSpinner.showLoading();
        RetrofitClient.getInstance().getQr(selectedTag, apiCallback);
    }

    private final CompoundButton.OnCheckedChangeListener onTransliterateCheckedChange =
            (view, checked) -> onTransliterateToggled(view, checked);

    private void onTransliterateToggled(CompoundButton view, boolean checked) {
        if (getContext() == null) {
            return;
        }
        // Cached routes are cleared so they are rebuilt with the new transliteration setting.
        Prefs.putBoolean("mapTransliterate", checked);
        RouteRegistry.clearAll();
    }

    private final LabeledSpinner.SelectListener<String> onRouteRefreshSelected = this::onRouteRefreshChanged;

    /**
     * Stores the chosen entry's position in the resource array, so the array's order defines the
     * stored numbers. A value not in the array is stored as -1.
     */
    private void onRouteRefreshChanged(String value) {
        List<String> arr = Arrays.asList(getResources().getStringArray(R.array.f_settings_route_refresh_values));

        Prefs.putInt("mapRouteUpdatePeriod", arr.indexOf(value));
    }

    private final View.OnClickListener onRemoveAccountClick = this::showRemoveAccountDialog;

    private void showRemoveAccountDialog(View v) {
        if (getContext() == null) {
            return;
        }
        // Its onVerified callback then logs the user out (requestLogout(true)).
        RemoveAccountDialog fragment = RemoveAccountDialog.newInstance();

        fragment.show(getChildFragmentManager(), RemoveAccountDialog.class.getSimpleName());
    }

    private final View.OnClickListener onProfileClick = this::showProfileDialog;

    /**
     * Opens the profile editor (names, e-mail, gender and photo); a saved profile comes back
     * through onProfileSaved.
     */
    private void showProfileDialog(View v) {
        UserProfileDialog fragment = UserProfileDialog.newInstance();

        fragment.show(getChildFragmentManager(), UserProfileDialog.class.getSimpleName());
    }

    private final View.OnClickListener onMarketingInfoClick = this::showMarketingInfo;

    /**
     * Nothing is shown when the raw HTML resource reads as null.
     */
    private void showMarketingInfo(View v) {
        String content = ViewUtils.readRawResource(v.getContext(), R.raw.dsk_html_marketing_info);

        if (content == null) {
            return;
        }
        HtmlDialogFragment fragment = HtmlDialogFragment.newInstance(getString(R.string.lbl_dsk_marketing_header), content);

        fragment.show(getChildFragmentManager(), HtmlDialogFragment.class.getCanonicalName());
    }

    /**
     * Receives the form returned by DateFormatter.valueToLabel, which is what the "locale"
     * preference holds; restarting the activity applies it.
     */
    private void applyLocale(String languageTag) {
        Prefs.putString("locale", languageTag);
        HostActivity activity = (ActivityMain) getActivity();

        if (activity != null) {
            activity.restartActivity(getActivity());
        }
    }

    /**
     * Called when the restart is declined: moves the spinner back to the stored locale so the
     * screen does not show a language that was not applied.
     */
    private void revertLocaleSpinner() {
        String languageTag = DateFormatter.labelToValue(Prefs.getString("locale"));

        if (languageTag != null && localeSpinner != null) {
            localeSpinner.selectItem(languageTag);
        }
    }

    /**
     * An empty value, or one that valueToLabel cannot map, is ignored without a dialog. Otherwise
     * the change waits for the user's answer: confirm stores and restarts, cancel reverts the
     * spinner.
     */
    private void confirmLocaleChange(String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        String lang = DateFormatter.valueToLabel(value);

        if (lang == null) {
            return;
        }
        String title = getString(R.string.dlg_title_warning);
        String message = getString(R.string.locale_msg_restart, value);
        String btnLabel = getString(R.string.btn_restart);

        Runnable onConfirm = () -> applyLocale(lang);
        Runnable onCancel = this::revertLocaleSpinner;

        ViewUtils.showConfirmDialog(getActivity(), title, message, btnLabel, R.drawable.ic_warning_yellow_48dp,
                onConfirm, onCancel);
    }

    /**
     * Any value that is neither the system nor the light label falls through to dark. The mode is
     * both saved and applied, so it survives restarts.
     */
    private void applyDarkMode(String value) {
        int mode;

        if (getString(R.string.dark_mode_system).equals(value)) {
            mode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;

        } else if (getString(R.string.dark_mode_light).equals(value)) {
            mode = AppCompatDelegate.MODE_NIGHT_NO;

        } else {
            mode = AppCompatDelegate.MODE_NIGHT_YES;
        }
        Prefs.setDarkMode(mode);
        AppCompatDelegate.setDefaultNightMode(mode);
    }

    private void onFingerprintToggled(CompoundButton buttonView, boolean isChecked) {
        setFingerprintEnabled(isChecked);
    }

    /**
     * The switch is inverted: checking it passes false to App.resetTipSettings, unchecking passes
     * true.
     */
    private static void onTipSettingsToggled(CompoundButton buttonView, boolean isChecked) {
        App.resetTipSettings(!isChecked);
    }

    private void delayedNfcSetup(SettingsBinding binding) {
        setupNfcSection(binding.nfcContainer);
    }

    private void onQrLocationChanged(String value) {
        int idx = qrLocationOptions.indexOf(value);
        Prefs.putInt("qrPaymentLocationIndex", idx);
    }

    private void showAboutDialog(final View v) {

        listener.showErrorDialog(null, null, "v5.15711.acmebus.release-24184-"
                + SettingsManager.getInstance().getHostUrl().replace("https://", ""), true, true, true, false, true);

    }

    public SettingsFragment() {
        // no-op
    }

    private void enableNfcSwitchListener() {
        if (nfcSwitch != null) {
            nfcSwitch.setOnCheckedChangeListener(onNfcCheckedChange);
        }
    }

    /**
     * The listener is detached before unchecking so setChecked(false) does not call onNfcToggled
     * and clear the tag a second time. It is re-attached through ViewUtils.runOnMainThread.
     */
    private void resetNfcSwitch() {
        if (getContext() == null || nfcSwitch == null) {
            return;
        }
        nfcTagSpinner.setEnabled(false);

        nfcSwitch.setOnCheckedChangeListener(null);
        nfcSwitch.setChecked(false);

        ViewUtils.runOnMainThread(this::enableNfcSwitchListener);
    }

    /**
     * Makes the switch and spinner match NfcTagHolder: a kept tag turns the switch on and selects
     * that tag, no tag turns it off. The listeners are attached only after this, so restoring the
     * state sends no QR request.
     */
    private void syncNfcSwitch() {
        if (getContext() == null) {
            return;
        }
        NfcTag selected = NfcTagHolder.getTag();

        if (selected != null) {
            nfcSwitch.setChecked(true);
            nfcTagSpinner.selectItem(selected);
            nfcTagSpinner.setEnabled(true);

        } else {
            nfcSwitch.setChecked(false);
            NfcTagHolder.setTag(null);
            nfcTagSpinner.setEnabled(false);
        }
        nfcSwitch.setEnabled(true);
        nfcSwitch.setOnCheckedChangeListener(onNfcCheckedChange);

        nfcTagSpinner.setOnSelectListener(onNfcTagSelected);
    }

    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Turning fingerprint off disables it in BiometricHelper; turning it on goes through
     * cancelFingerprint.
     */
    private void setFingerprintEnabled(boolean enable) {
        if (!enable) {
            BiometricHelper.disable();

        } else {
            cancelFingerprint();
        }
    }

    /**
     * Used from network callbacks so the switch is changed through ViewUtils.runOnMainThread.
     */
    private void resetNfcSwitchLater() {
        ViewUtils.runOnMainThread(this::resetNfcSwitch);
    }

    /**
     * A null tag list clears NfcTagHolder and stops before the switch is looked up. An empty list
     * only shows a hint about adding a card. A non-empty list also shows the power link and
     * schedules syncNfcSwitch after 400 ms.
     */
    private void setupNfcSection(LinearLayout nfcContainer) {
        if (getContext() == null) {
            return;
        }
        nfcContainer.setVisibility(View.VISIBLE);

        nfcTagSpinner = nfcContainer.findViewById(R.id.f_settings_nfc_tag);

        List<NfcTag> tags = TagsFragment.getNfcPayTags(false);

        if (null == tags) {
            NfcTagHolder.setTag(null);

            return;
        }
        nfcTagSpinner.setItems(tags);
        nfcSwitch = nfcContainer.findViewById(R.id.f_settings_nfc_switch);

        TextView hint = nfcContainer.findViewById(R.id.f_settings_nfc_hint);

        if (tags.size() == 0) {
            NfcTagHolder.setTag(null);

            // Both pay kinds allowed gives the "add any" hint, virtual only gives the virtual
            // hint, and every other case, including neither allowed, gives the transport hint.
            int hintId = SettingsManager.getInstance().isAllowNfcPayVirtual()
                    && SettingsManager.getInstance().isAllowNfcPayTransport() ? R.string.f_settings_nfc_hint_add_any
                    : SettingsManager.getInstance().isAllowNfcPayVirtual() ? R.string.f_settings_nfc_hint_add_virtual
                    : R.string.f_settings_nfc_hint_add_transport;

            hint.setText(hintId);

        } else {
            hint.setText(R.string.f_settings_nfc_hint);

            TextView powerLabel = nfcContainer.findViewById(R.id.f_settings_nfc_power);

            powerLabel.setVisibility(View.VISIBLE);
            powerLabel.setMovementMethod(LinkMovementMethod.getInstance());

            String need = getString(R.string.f_settings_nfc_power);
            String link = getString(R.string.f_settings_nfc_power_link);
            Spannable spanClickable = new SpannableString(need + " " + link);

            ClickableSpan clickSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    showPowerDialog();
                }
            };
            ForegroundColorSpan highlightSpan = new ForegroundColorSpan(SettingsManager.getInstance().getPrimaryDarkColor());
            // The span covers the joining space and the link. For example, need "Need" and link
            // "help" give "Need help" (length 9), start 4 and end 4 + 4 + 1 = 9, so " help" is
            // clickable and coloured.
            int start = need.length();
            int end = start + link.length() + 1;

            spanClickable.setSpan(clickSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanClickable.setSpan(highlightSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            powerLabel.setText(spanClickable);

            hint.postDelayed(this::syncNfcSwitch, 400);
        }
    }

    private void showPowerDialog() {
        NfcPowerDialog fragment = NfcPowerDialog.newInstance();

        fragment.show(getChildFragmentManager(), NfcPowerDialog.class.getSimpleName());
    }

    /**
     * The previous signal is dropped first. The method quietly returns when the fragment is
     * detached, biometrics are unavailable, no fingerprint is enrolled or no cipher can be made.
     * Errors from BiometricHelper are logged, not shown.
     */
    private void startFingerprintAuth() {
        cancellationSignal = null;

        if (getContext() == null || getActivity() == null || !BiometricHelper.isAvailable()) {
            return;
        }
        FingerprintManager fingerprintManager = (FingerprintManager) getContext().getSystemService(Context.FINGERPRINT_SERVICE);

        if (fingerprintManager == null || !fingerprintManager.hasEnrolledFingerprints()) {
            return;
        }
        try {
            Cipher cipher = BiometricHelper.createCipher();

            if (null == cipher) {
                return;
            }
            BiometricAuthenticator authenticator = new BiometricAuthenticator(getActivity());

            cancellationSignal = authenticator.authenticate(fingerprintManager, new FingerprintManager.CryptoObject(cipher), fingerprintCallback);

        } catch (BiometricException ex) {
            ViewUtils.logException(ex);
        }
    }

    @Override
    public void onVerified() {
        listener.requestLogout(true);
    }

    /**
     * A save that arrives while no view exists is ignored. Otherwise the profile link shows the
     * new name and the host refreshes the drawer's profile (name and photo).
     */
    @Override
    public void onProfileSaved(UserProfile profile) {
        if (getView() == null) {
            return;
        }
        TextView profileView = getView().findViewById(R.id.txt_user_profile);

        profileView.setText(profile.getDisplayName());
        listener.refreshList();
    }

    @Override
    public void onSheetDismissed() {
        // no-op
    }

    /**
     * The host may be the activity or, failing that, the parent fragment. If neither implements
     * TicketScreenView, attaching fails with a RuntimeException.
     */
    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        Object host = context;

        if (!(context instanceof TicketScreenView)) {
            if (!(getParentFragment() instanceof TicketScreenView)) {
                throw new RuntimeException(getClass().getSimpleName() + " can be attached only to "
                        + TicketScreenView.class.getSimpleName() + " implementation.");
            }
            host = getParentFragment();
        }
        listener = (TicketScreenView) host;
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        SettingsBinding binding = SettingsBinding.inflate(inflater);
        ViewGroup headerLayout = binding.getRoot().findViewById(R.id.header_inner);

        new HeaderBar(headerLayout, getString(R.string.action_drawer_settings), () -> listener.onHomeRequested());

        TextView profileView = binding.getRoot().findViewById(R.id.txt_user_profile);

        ViewUtils.underlineText(profileView);
        profileView.setOnClickListener(onProfileClick);

        LabeledSpinner<String> darkSpinner = binding.darkSpinner;
        List<String> items = new ArrayList<>();

        items.add(getString(R.string.dark_mode_system));
        items.add(getString(R.string.dark_mode_light));
        items.add(getString(R.string.dark_mode_dark));
        darkSpinner.setItems(items);

        int dark = Prefs.getDarkMode();
        // Reverse of applyDarkMode: any stored mode other than follow-system or no-night is shown
        // as dark.
        String selected = dark == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM ? getString(R.string.dark_mode_system) :
                dark == AppCompatDelegate.MODE_NIGHT_NO ? getString(R.string.dark_mode_light) : getString(R.string.dark_mode_dark);

        darkSpinner.selectItem(selected);
        darkSpinner.setOnSelectListener(this::applyDarkMode);

        localeSpinner = binding.languageSpinner;

        // With fewer than two locales there is nothing to choose, so the spinner is hidden.
        if (DateFormatter.getValues().length < 2) {
            localeSpinner.setVisibility(View.GONE);

        } else {
            localeSpinner.setItems(Arrays.asList(DateFormatter.getValues()));

            String languageTag = DateFormatter.labelToValue(Prefs.getString("locale"));

            if (languageTag != null) {
                localeSpinner.selectItem(languageTag);
            }
            localeSpinner.setOnSelectListener(onLocaleSelected);
        }

        // The switch is disabled where biometrics are unavailable; the promo hint appears only
        // when it could be turned on but is off.
        binding.bioSwitch.setEnabled(BiometricHelper.isAvailable());
        binding.bioSwitch.setChecked(BiometricHelper.isEnrolled());

        if (binding.bioSwitch.isEnabled() && !binding.bioSwitch.isChecked()) {
            binding.bioHint.setText(R.string.f_settings_hint_bio_promo);
        }
        binding.bioSwitch.setOnCheckedChangeListener(this::onFingerprintToggled);
        binding.switchHint.setOnCheckedChangeListener(SettingsFragment::onTipSettingsToggled);

        // The NFC section is hidden when isAllowMojaCard is set. Otherwise it is only built when
        // preference "s7" is 2 and instant NFC is allowed, 250 ms after the view is created.
        if (SettingsManager.getInstance().isAllowMojaCard()) {
            binding.nfcContainer.setVisibility(View.GONE);

        } else if (Prefs.getInt("s7") == 2 && SettingsManager.getInstance().isAllowInstantNfc()) {
            binding.nfcContainer.postDelayed(() -> delayedNfcSetup(binding), 250);
        }

        if (listener != null && listener.isItemEnabled(ItemType.ROUTES_MAP)) {
            binding.switchTransliterate.setChecked(Prefs.getBoolean("mapTransliterate"));
            binding.switchTransliterate.setOnCheckedChangeListener(onTransliterateCheckedChange);

        } else {
            binding.switchTransliterate.setVisibility(View.GONE);
        }

        if (null != listener && listener.isItemEnabled(ItemType.ROUTES_MAP)) {
            String[] values = getResources().getStringArray(R.array.f_settings_route_refresh_values);

            binding.routeRefreshSpinner.setItems(Arrays.asList(values));
            // The stored period is used directly as an index, so it must lie within the route
            // refresh array.
            binding.routeRefreshSpinner.selectItem(values[Prefs.getInt("mapRouteUpdatePeriod")]);
            binding.routeRefreshSpinner.setOnSelectListener(onRouteRefreshSelected);

        } else {
            binding.routeRefreshSpinner.setVisibility(View.GONE);
        }

        if (SettingsManager.getInstance().hasQrPrefixes()) {
            binding.qrContainer.setVisibility(View.VISIBLE);

            LabeledSpinner<String> qrSpinner = binding.qrIndexSpinner;

            // The add order must match the indices stored by onQrLocationChanged.
            qrLocationOptions.clear();
            qrLocationOptions.add(0, getString(R.string.f_settings_qr_location_ask));
            qrLocationOptions.add(1, getString(R.string.f_settings_qr_location_no));
            qrLocationOptions.add(2, getString(R.string.f_settings_qr_location_yes));
            qrSpinner.setItems(qrLocationOptions);

            int idx = Prefs.getInt("qrPaymentLocationIndex");
            // The stored index must be 0, 1 or 2, or get throws.
            qrSpinner.selectItem(qrLocationOptions.get(idx));
            qrSpinner.setOnSelectListener(this::onQrLocationChanged);
        }
        ViewUtils.underlineText(binding.removeAccount);

        binding.removeAccount.setOnClickListener(onRemoveAccountClick);

        ViewUtils.underlineText(binding.sendFeedback);

        binding.sendFeedback.setOnClickListener(v -> showAboutDialog(v));

        TextView marketingInfoView = binding.getRoot().findViewById(R.id.f_settings_marketing_info);

        ViewUtils.underlineText(marketingInfoView);
        marketingInfoView.setOnClickListener(onMarketingInfoClick);

        return binding.getRoot();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != cancellationSignal) {
            cancellationSignal.cancel();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the host is not kept after detach; callbacks that run later would find it
        // null.
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

}
