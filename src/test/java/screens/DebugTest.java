package screens;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.saptco.android.afct.R;
import com.saptco.android.afct.ScreenHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The debug screen shows the server the app talks to and the active settings. */
@RunWith(RobolectricTestRunner.class)
public class DebugTest {

    @Test
    public void theActiveConfigurationIsShown() {
        SettingsManager.getInstance().selectCity("SA", "Riyadh");
        DebugFragment screen = DebugFragment.newInstance();
        ScreenHost.showing(screen);
        String text = ((TextView) screen.requireView().findViewById(R.id.f_debug_config)).getText().toString();
        assertTrue(text, text.startsWith("host: http://localhost:18080"));
        assertTrue(text, text.contains("Riyadh"));
    }
}
