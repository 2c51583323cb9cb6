package com.garratro.billet.commonlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;

import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.saptco.android.afct.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;

import prefs.Prefs;

/** The debug settings dialog (SettingsDialogFragment) and the endpoint table it keeps for the host in use. */
@RunWith(RobolectricTestRunner.class)
public class SettingsDialogTest {

    @Test
    public void togglesAreStoredAndReportedOnCloseAndTheHostInUseGetsItsClientCredentials() {
        // A device's package is signed; the dialog logs the app's SMS hash from that signature.
        android.content.pm.PackageInfo info = org.robolectric.Shadows.shadowOf(App.getContext().getPackageManager())
                .getInternalMutablePackageInfo(App.getContext().getPackageName());
        info.signatures = new android.content.pm.Signature[] { new android.content.pm.Signature("0a1b2c3d") };
        Prefs.putBoolean("logAllTraffic", true);
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        SettingsDialogFragment dialog = SettingsDialogFragment.newInstance();
        dialog.show(host.getSupportFragmentManager(), "settings");
        ShadowLooper.idleMainLooper();
        CompoundButton timeouts = dialog.requireView().findViewById(R.id.first_switch);
        CompoundButton testPayments = dialog.requireView().findViewById(R.id.second_switch);
        CompoundButton nfc = dialog.requireView().findViewById(R.id.third_switch);
        CompoundButton traffic = dialog.requireView().findViewById(R.id.fourth_switch);

        // The stored state is shown, and switching the test-payment mode alone is no change to report.
        assertTrue(traffic.isChecked());
        assertFalse(timeouts.isChecked());
        testPayments.setChecked(true);
        assertEquals("TEST", Prefs.getString("s3"));
        timeouts.setChecked(true);
        nfc.setChecked(true);
        traffic.setChecked(false);
        dialog.requireView().findViewById(ViewIds.light_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Boolean.TRUE, host.changed);
        assertTrue(Prefs.getBoolean("b23"));
        assertTrue(Prefs.getBoolean("s9"));
        assertFalse(Prefs.getBoolean("logAllTraffic"));

        // The Basic client credentials follow the host SettingsManager names, the override host first.
        SettingsManager.getInstance().selectCity("SA", "Riyadh");
        assertEquals(basic("mobile:mobile-secret"), SettingsDialogFragment.buildBasicAuth(SettingsManager.getInstance().getHostUrl()));
        Prefs.putBoolean("overrideHostEnable", true);
        Prefs.putString("overrideHostUrl", "http://localhost:18090");
        assertEquals("http://localhost:18090", SettingsManager.getInstance().getHostUrl());
        assertNull(SettingsDialogFragment.buildBasicAuth(SettingsManager.getInstance().getHostUrl()));
        Prefs.putBoolean("overrideHostEnable", false);
    }

    private static String basic(String pair) {
        return Base64.encodeToString(pair.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** An activity that hosts the dialog and hears of its changes. */
    public static class Host extends AppCompatActivity implements SettingsDialogFragment.SettingsListener {
        Boolean changed;

        @Override
        public void onSettingsDismissed(boolean settingsChanged) {
            changed = settingsChanged;
        }
    }
}
