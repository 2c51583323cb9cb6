package com.garratro.billet.commonlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.garratro.billet.commonlib.control.SpinnerString;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.saptco.android.afct.R;
import com.saptco.android.afct.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import prefs.Prefs;

/** The first screens of a new user in HostActivity: the language (LanguageFragment), then the country and city (StartFragment). */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    @After
    public void tearDown() {
        SettingsManager.getInstance().selectCity("SA", "Riyadh");
    }

    @Test
    public void keepingTheLanguageLeadsToTheCityChoiceWhichIsStoredBeforeTheTerms() throws Exception {
        TestSupport.server();
        Prefs.putString("locale", "en");
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        TestSupport.waitFor(() -> current(activity) instanceof LanguageFragment);
        SpinnerString languages = activity.findViewById(R.id.currency_spinner);
        assertEquals("English", languages.getItem());
        activity.findViewById(R.id.action_button).performClick();

        TestSupport.waitFor(() -> current(activity) instanceof StartFragment);
        SpinnerString cities = activity.findViewById(R.id.region_spinner);
        TestSupport.waitFor(() -> cities.getItem() != null && !"".equals(cities.getItem()));
        // The cities are listed under their local and English names.
        for (int i = 0; !cities.getItem().contains("(Jeddah)"); i++) {
            cities.setItemIndex(i);
        }
        activity.findViewById(R.id.submit_button).performClick();

        TestSupport.waitFor(() -> current(activity) instanceof AssetPageFragment);
        assertEquals("SA", SettingsManager.getInstance().getSelectedCountryAndCity().first);
        assertEquals("Jeddah", SettingsManager.getInstance().getSelectedCountryAndCity().second);
        assertEquals("http://localhost:18081", SettingsManager.getInstance().getHostUrl());
    }

    @Test
    public void choosingAnotherLanguageStoresItAndRestartsTheApp() throws Exception {
        Prefs.putString("locale", "en");
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        activity.setActivityClass(HostActivity.class);
        TestSupport.waitFor(() -> current(activity) instanceof LanguageFragment);
        SpinnerString languages = activity.findViewById(R.id.currency_spinner);
        assertTrue(languages.selectItem("Arabic"));
        activity.findViewById(R.id.action_button).performClick();

        assertEquals("ar", Prefs.getString("locale"));
        assertTrue(Prefs.getBoolean("localeSwitchFlag"));
        assertTrue(activity.isFinishing());
        Intent restart = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(HostActivity.class.getName(), restart.getComponent().getClassName());
    }

    private static Fragment current(HostActivity activity) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
