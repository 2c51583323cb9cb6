/*
 * Shows a dialog with guidance about NFC power use. Its third text line is filled in with the
 * app's name. The close button dismisses the dialog, and the settings button opens the system
 * screen where battery optimization can be switched off for apps. The dialog needs no arguments
 * and keeps no state, so newInstance only attaches an empty argument bundle.
 */
package app.dashboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.saptco.android.afct.R;

public class NfcPowerDialog extends AppCompatDialogFragment {
    @SuppressWarnings("unused")
    private void onCloseClick(View v) {
        dismiss();
    }

    public static NfcPowerDialog newInstance() {
        Bundle args = new Bundle();
        NfcPowerDialog dialog = new NfcPowerDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * The settings screen is started as a new task and kept out of the recent-apps list.
     */
    public void openBatterySettings() {
        Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setStyle(STYLE_NO_TITLE, R.style.MainDialogWide);
    }

    @SuppressLint("NewApi")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent, so the dialog's own window determines the layout size.
        View rootView = inflater.inflate(R.layout.dialog_nfc_power, null);

        rootView.<CommonButtonLightAccent>findViewById(R.id.btn_close).setOnClickListener(this::onCloseClick);
        rootView.<CommonButtonLightAccent>findViewById(R.id.btn_settings).setOnClickListener(v -> openBatterySettings());
        // The app name is inserted into the formatted third text line.
        rootView.<TextView>findViewById(R.id.d_nfc_power_text3).setText(getString(R.string.d_nfc_power_text3, getString(R.string.app_name)));

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
