/*
 * Walks a new user through HostActivity's first screens against the test server: keeping English
 * leads to the city choice and stores SA and Jeddah with their host URL. Choosing Arabic stores
 * the locale, sets a switch flag and restarts the activity, which then shows right-to-left Arabic
 * labels. A third test checks ActivityMain, signed in through MainScreens, for Arabic text in its
 * tiles, bottom bar and hidden drawer, and for formatted strings. The texts helper gathers
 * TextView labels from a view tree. current idles the looper before each fragment lookup, so every
 * waitFor poll also advances the screens.
 */
package com.garratro.billet.commonlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garratro.billet.commonlib.control.SpinnerString;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.saptco.android.afct.R;
import com.garratro.billet.clientv2.ActivityMain;
import com.saptco.android.afct.MainScreens;
import com.saptco.android.afct.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import prefs.Prefs;

/** The first screens of a new user in HostActivity: the language (LanguageFragment), then the country and city (StartFragment). */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    @After
    public void tearDown() {
        // Each test may change the selected city, so Riyadh in SA is restored for whatever runs
        // next.
        SettingsManager.getInstance().selectCity("SA", "Riyadh");
    }

    @Test
    public void keepingTheLanguageLeadsToTheCityChoiceWhichIsStoredBeforeTheTerms() throws Exception {
        TestSupport.server();
        // The locale preference is set before the activity is built, so the language spinner
        // starts on English.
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

        // AssetPageFragment following the city choice is what the test name calls the terms, and
        // the stored city is checked only once it shows.
        TestSupport.waitFor(() -> current(activity) instanceof AssetPageFragment);
        assertEquals("SA", SettingsManager.getInstance().getSelectedCountryAndCity().first);
        assertEquals("Jeddah", SettingsManager.getInstance().getSelectedCountryAndCity().second);
        // The host URL is derived from the selected city, so it shows that the city's config was
        // applied.
        assertEquals("http://localhost:18081", SettingsManager.getInstance().getHostUrl());
    }

    @Test
    public void choosingAnotherLanguageStoresItAndRestartsTheApp() throws Exception {
        Prefs.putString("locale", "en");
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        // The restart is pointed back at HostActivity so that the next started activity can be
        // compared by class name.
        activity.setActivityClass(HostActivity.class);
        TestSupport.waitFor(() -> current(activity) instanceof LanguageFragment);
        SpinnerString languages = activity.findViewById(R.id.currency_spinner);
        assertTrue(languages.selectItem("Arabic"));
        activity.findViewById(R.id.action_button).performClick();

        assertEquals("ar", Prefs.getString("locale"));
        // The flag and the finishing state show that the choice went through the restart path
        // rather than moving to the next screen.
        assertTrue(Prefs.getBoolean("localeSwitchFlag"));
        assertTrue(activity.isFinishing());
        Intent restart = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(HostActivity.class.getName(), restart.getComponent().getClassName());

        // The restarted app shows the city choice in Arabic, laid out right to left.
        TestSupport.server();
        // The restarted activity is built from the recorded restart intent, with the stored ar
        // locale in effect.
        HostActivity arabic = Robolectric.buildActivity(HostActivity.class, restart).setup().get();
        TestSupport.waitFor(() -> current(arabic) instanceof StartFragment);
        View submit = arabic.findViewById(R.id.submit_button);
        assertEquals(View.LAYOUT_DIRECTION_RTL, submit.getLayoutDirection());
        List<String> texts = texts(arabic.getWindow().getDecorView(), false);
        // The expected Arabic labels of the city screen must be among the visible texts.
        assertTrue(texts.toString(), texts.containsAll(List.of("البلد والمدينة", "المدينة", "التالي")));
        assertEquals("ar", arabic.getString(R.string.app_lang));
    }

    @Test
    public void withArabicTheMainScreenItsMenuAndTheFormattedStringsAreArabic() throws Exception {
        Prefs.putString("locale", "ar");
        ActivityMain activity = MainScreens.signedIn(TestSupport.freshServer()).get();
        List<String> texts = texts(activity.getWindow().getDecorView(), false);
        // The tiles' header and the bottom bar, then the drawer's items (the drawer is closed, so hidden).
        assertTrue(texts.toString(), texts.containsAll(List.of("المربعات", "بطاقاتي", "الخريطة")));
        // The drawer panel is searched with hiddenToo set, because the closed drawer's items are
        // not visible.
        texts = texts(activity.findViewById(R.id.nav_header_panel), true);
        assertTrue(texts.toString(), texts.containsAll(List.of("الإعدادات", "تسجيل الخروج")));
        assertEquals(View.LAYOUT_DIRECTION_RTL, activity.getWindow().getDecorView().getLayoutDirection());
        // The format argument must be placed into the Arabic template, which checks formatted
        // strings as well as plain ones.
        assertEquals("حذف البطاقة 1234؟", activity.getString(R.string.warning_delete_tag, "1234"));
    }

    /** The texts of the TextViews under view: the visible ones, or all of them. */
    private static List<String> texts(View view, boolean hiddenToo) {
        List<String> texts = new ArrayList<>();
        // When hidden views are skipped, an invisible parent cuts off its whole subtree, not only
        // itself.
        if (!hiddenToo && view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // Buttons and EditTexts are TextViews, so their texts are gathered too, while a
        // non-TextView leaf adds nothing.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i), hiddenToo));
            }
        }
        return texts;
    }

    private static Fragment current(HostActivity activity) {
        // A hundred milliseconds of looper time commit pending fragment transactions before the
        // container is read.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
