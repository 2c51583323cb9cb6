/*
 * Robolectric test that shows the debug screen through ScreenHost and checks its configuration
 * text. It then opens the settings dialog twice from the menu button. Closing it with nothing
 * changed must leave the shared Retrofit client built. Checking the fourth switch must store
 * logAllTraffic and drop the client. openSettings clicks the menu, runs the main looper and finds
 * the dialog by its class's simple name, which is used as the fragment tag.
 */
package screens;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;
import android.widget.TextView;

import com.garratro.billet.commonlib.SettingsDialogFragment;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.saptco.android.afct.R;
import com.saptco.android.afct.ScreenHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import prefs.Prefs;

/** The debug screen shows the server the app talks to and the active settings, and opens the debug settings. */
@RunWith(RobolectricTestRunner.class)
public class DebugTest {

    @Test
    public void theActiveConfigurationIsShownAndAChangedDebugSettingRebuildsTheClient() {
        // Chosen before the screen is shown so that its configuration text can include Riyadh.
        SettingsManager.getInstance().selectCity("SA", "Riyadh");
        DebugFragment screen = DebugFragment.newInstance();
        ScreenHost.showing(screen);
        String text = ((TextView) screen.requireView().findViewById(R.id.f_debug_config)).getText().toString();
        assertTrue(text, text.startsWith("host: http://localhost:18080"));
        assertTrue(text, text.contains("Riyadh"));

        // Closed without a change, the shared client stays; a changed switch drops it for the next request. (A device's
        // package is signed; the dialog logs the app's SMS hash from that signature.)
        org.robolectric.Shadows.shadowOf(screen.requireContext().getPackageManager()).getInternalMutablePackageInfo(
                screen.requireContext().getPackageName()).signatures = new android.content.pm.Signature[] { new android.content.pm.Signature("0a1b2c3d") };
        // Builds the shared client first, so the isInstanceCreated checks below tell whether
        // closing the dialog dropped it.
        RetrofitClient.getInstance();
        openSettings(screen).requireView().findViewById(R.id.light_button).performClick();
        // Runs the pending main-looper tasks so that the assertion sees the state after the click
        // has been handled.
        ShadowLooper.idleMainLooper();
        assertTrue(RetrofitClient.isInstanceCreated());
        SettingsDialogFragment dialog = openSettings(screen);
        ((CompoundButton) dialog.requireView().findViewById(R.id.fourth_switch)).setChecked(true);
        dialog.requireView().findViewById(R.id.light_button).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(Prefs.getBoolean("logAllTraffic"));
        assertFalse(RetrofitClient.isInstanceCreated());
    }

    private static SettingsDialogFragment openSettings(DebugFragment screen) {
        screen.requireView().findViewById(R.id.btn_menu).performClick();
        // Lets the fragment transaction that shows the dialog run; without this step
        // findFragmentByTag can return null.
        ShadowLooper.idleMainLooper();
        SettingsDialogFragment dialog = (SettingsDialogFragment) screen.getChildFragmentManager()
                .findFragmentByTag(SettingsDialogFragment.class.getSimpleName());
        assertNotNull(dialog);
        return dialog;
    }
}
