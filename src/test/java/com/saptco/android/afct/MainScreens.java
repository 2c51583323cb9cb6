/*
 * Builds the signed-in ActivityMain that the screen tests start from, and reaches into it.
 * signedIn stores the tokens, the license acceptance and the credentials before building the
 * activity. It then calls the private onDataReady directly and runs the looper. The other helpers
 * find the MainFragment, read its private current screen, and find a drawer row by its title.
 */
package com.saptco.android.afct;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.garratro.billet.clientv2.ActivityMain;
import com.garratro.billet.clientv2.MainFragment;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.HostActivity;
import com.garratro.billet.commonlib.utils.Credentials;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import app.accounts.AccountStore;
import prefs.Prefs;
import stub.server.StubServer;

/** The signed-in main screen (MainFragment in ActivityMain) that the tests start from. */
public final class MainScreens {

    private MainScreens() {
    }

    /** ActivityMain for the seeded user, signed in earlier: the stored login is there before the activity starts. */
    public static ActivityController<ActivityMain> signedIn(StubServer server) throws Exception {
        // Element 0 is the access token and element 1 the refresh token, stored the way a sign-in
        // would leave them.
        String[] tokens = server.state.issueTokens(TestSupport.USER);
        App.setAccessToken(tokens[0]);
        Prefs.putString("s26", tokens[1]);
        Prefs.putBoolean("licenseAccepted", true);
        new AccountStore(RuntimeEnvironment.getApplication()).saveCredentials(
                Credentials.of(TestSupport.USER, TestSupport.PASSWORD.getBytes(StandardCharsets.UTF_8)), null);
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        // Where the sign-in flow ends (HostActivityTest covers the flow itself).
        Method ready = HostActivity.class.getDeclaredMethod("onDataReady");
        ready.setAccessible(true);
        ready.invoke(controller.get());
        idle();
        return controller;
    }

    public static MainFragment mainFragment(ActivityMain activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof MainFragment) {
                return (MainFragment) f;
            }
        }
        // A missing MainFragment fails the test instead of returning null.
        throw new AssertionError("no main screen");
    }

    /** The screen MainFragment shows now. */
    public static Fragment screen(MainFragment main) {
        try {
            Field field = MainFragment.class.getDeclaredField("currentFragment");
            field.setAccessible(true);
            return (Fragment) field.get(main);
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the test as an AssertionError.
            throw new AssertionError(e);
        }
    }

    /** The drawer's row with the given title. */
    public static View drawerItem(ActivityMain activity, int titleRes) {
        ViewGroup items = activity.findViewById(R.id.nav_panel_container_items);
        ArrayList<View> found = new ArrayList<>();
        items.findViewsWithText(found, activity.getString(titleRes), View.FIND_VIEWS_WITH_TEXT);
        // Takes the first view whose text matches the title; get(0) throws if none does.
        View row = found.get(0);
        // Climbs to the container's direct child, so the whole row is returned rather than the
        // text view inside it.
        while (row.getParent() != items) {
            row = (View) row.getParent();
        }
        return row;
    }

    public static void idle() throws InterruptedException {
        // Twenty rounds of running the main looper with 30 ms sleeps, about 600 ms in all, give
        // work on other threads time to post its results.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(30);
        }
    }
}
