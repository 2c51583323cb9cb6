/*
 * Shows a full-screen settings dialog whose switches write straight into Prefs, and offers static
 * helpers that read a bundled endpoint table. Each toggle handler stores its value as soon as the
 * switch changes. The b23, s9 and logAllTraffic handlers also set settingsChanged, which onDismiss
 * passes to the SettingsListener found in onAttach. loadEndpointMap parses a raw resource into a
 * map of Triplets, and buildBasicAuth looks up one entry and returns its HTTP Basic value.
 */
package com.garratro.billet.commonlib;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import app.ui.binding.SettingsToggleBinding;

import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.utils.AppSignatureHelper;
import com.garratro.billet.commonlib.utils.AppUtils;
import com.garratro.billet.commonlib.utils.Triplet;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import prefs.Prefs;

public class SettingsDialogFragment extends DialogFragment {

    /**
     * Reads a JSON envelope from a raw resource and base64-decodes its params field into a JSON
     * array. Each element's a field becomes a key mapped to a Triplet of its b, c and d fields. A
     * later element with the same a replaces an earlier one.
     */
    public static Map<String, Triplet<String, String, String>> loadEndpointMap() {
        final Map<String, Triplet<String, String, String>> answer = new HashMap<>();

        try {
            final String paramJson =
                    AppUtils.readRawResource(App.getContext(), ResourceIds.endpointsRes);

            // A null resource becomes an empty string, which JSONObject rejects. That exception,
            // like any other, is logged, and the entries added before it are returned, so the
            // result may be empty or partial but is never null.
            final JSONObject envelope = new JSONObject(paramJson == null ? "" : paramJson);
            final String params = new String(Base64.decode(envelope.getString("params"), Base64.DEFAULT));
            final JSONArray data = new JSONArray(params);
            for (int i = 0; i < data.length(); i++) {
                final JSONObject entry = data.getJSONObject(i);
                answer.put(entry.getString("a"), new Triplet<>(entry.getString("b"),
                        entry.getString("c"), entry.getString("d")));
            }
        } catch (Exception e) {
            AuditEvent.e(e);
        }
        return answer;
    }

    /**
     * Reloads the table on every call, matches selected against each Triplet's first field, and
     * returns the base64 of second + ":" + third; e.g. "u" and "p" give "dTpw". With several
     * matches HashMap order picks one, with none the result is null, and selected must be
     * non-null.
     */
    public static String buildBasicAuth(String selected) {
        final Map<String, Triplet<String, String, String>> endpointMap = loadEndpointMap();
        for (Map.Entry<String, Triplet<String, String, String>> entry : endpointMap.entrySet()) {
            if (selected.equals(entry.getValue().first)) {
                // NO_WRAP keeps line breaks out of the result, so it can be used as a single
                // header value.
                return Base64.encodeToString((entry.getValue().second + ":" + entry.getValue().third).getBytes(StandardCharsets.UTF_8),
                        Base64.NO_WRAP);
            }
        }
        return null;
    }

    private void onCloseClick(View v) {
        dismiss();
    }

    /**
     * Set only by the handlers that assign it and never reset; the listener receives it once, on
     * dismiss.
     */
    private boolean settingsChanged = false;

    private void onB23Toggled(CompoundButton v, boolean isChecked) {
        settingsChanged = true;
        Prefs.putBoolean("b23", isChecked);
    }

    private void onS9Toggled(CompoundButton v, boolean isChecked) {
        settingsChanged = true;
        Prefs.putBoolean("s9", isChecked);
    }

    private void onLogAllTrafficToggled(CompoundButton v, boolean isChecked) {
        settingsChanged = true;
        Prefs.putBoolean("logAllTraffic", isChecked);
    }

    /**
     * Stores "TEST" when the switch is on and an empty string when it is off; onCreateView reads
     * it back by comparing with "TEST".
     */
    private static void onS3Toggled(CompoundButton compoundButton, boolean isChecked) {
        Prefs.putString("s3", isChecked ? "TEST" : "");
    }

    public interface SettingsListener {
        void onSettingsDismissed(boolean settingsChanged);
    }

    private SettingsListener listener = null;
    private MessageBar messageBar;

    public SettingsDialogFragment() { }

    public static SettingsDialogFragment newInstance() {
        // A null list skips the logging; each hash is written to both log outputs before the
        // fragment is built.
        final List<String> hashes = new AppSignatureHelper(App.getContext()).getAppSignatureHashes();
        if (hashes != null) {
            for (final String hash : hashes) {
                final String message = "----- SIGNATURE: " + hash;
                AppUtils.logDebug(message);
                AppUtils.debugPrint(message);
            }
        }
        final SettingsDialogFragment frag = new SettingsDialogFragment();
        frag.setArguments(new Bundle());
        return frag;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Object listener = context;
        // As in the other dialogs, the Activity is preferred and the parent fragment is the
        // fallback; with neither, attaching throws.
        if (!(context instanceof SettingsListener)) {
            if (!(getParentFragment() instanceof SettingsListener)) {
                throw new RuntimeException(getClass().getSimpleName() + " can be attached only to "
                        + SettingsListener.class.getSimpleName() + " implementation.");
            }
            listener = getParentFragment();
        }
        this.listener = (SettingsListener) listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, StyleIds.fullScreenDialogStyle);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        SettingsToggleBinding binding = SettingsToggleBinding.inflate(inflater);
        this.messageBar = binding.messageBar;
        binding.button.setOnClickListener(this::onCloseClick);
        // Each switch is set before its listener is attached, so loading the stored state neither
        // writes Prefs nor marks settingsChanged.
        binding.firstSwitch.setChecked(Prefs.getBoolean("b23"));
        binding.firstSwitch.setOnCheckedChangeListener(this::onB23Toggled);
        binding.fourthSwitch.setChecked(Prefs.getBoolean("logAllTraffic"));
        binding.fourthSwitch.setOnCheckedChangeListener(this::onLogAllTrafficToggled);
        binding.secondSwitch.setChecked("TEST".equals(Prefs.getString("s3")));
        binding.secondSwitch.setOnCheckedChangeListener(SettingsDialogFragment::onS3Toggled);
        binding.thirdSwitch.setChecked(Prefs.getBoolean("s9"));
        binding.thirdSwitch.setOnCheckedChangeListener(this::onS9Toggled);

        return binding.getRoot();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Null after onDetach, in which case the change flag is not reported.
        if (listener != null) {
            listener.onSettingsDismissed(settingsChanged);
        }
    }

}
