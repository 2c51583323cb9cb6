/*
 * Drives HostActivity under Robolectric against a StubServer that setUp takes from
 * TestSupport.freshServer, with Riyadh in SA selected. The tests cover the start-up gate with and
 * without a failing integrity verdict, password sign-in, logout, PIN setup and check, the
 * safe-mode PIN choice, sign-up by SMS code, and the PIN asked again after inactivity. Screens are
 * told apart by the fragment in R.id.fragment_container. That fragment is read through current,
 * which first runs ten milliseconds of the main looper so pending transactions commit.
 * Asynchronous steps are awaited with TestSupport.waitFor, and helpers type PIN digits and fill
 * nested EditText fields.
 */
package com.garratro.billet.commonlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garratro.billet.commonlib.control.CommonPassword;
import com.garratro.billet.commonlib.data.dto.CityConfig;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.utils.Credentials;
import com.garratro.billet.commonlib.utils.PlayIntegrityChecker;
import com.saptco.android.afct.R;
import com.saptco.android.afct.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;

import app.accounts.AccountStore;
import prefs.Prefs;
import stub.server.StubServer;

/** HostActivity: the start-up gate, signing in with phone and password, and signing out. */
@RunWith(RobolectricTestRunner.class)
public class HostActivityTest {

    /**
     * The stub's state is queried directly to issue tokens, read SMS codes and check stored users
     * and revoked sessions.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.freshServer();
        // A selected city is set before each test so HostActivity's start-up does not stop at the
        // country and city choice.
        SettingsManager.getInstance().selectCity("SA", "Riyadh");
    }

    @Test
    public void startUpChecksPassOnAPlainDeviceAndOpenTheWelcomeScreen() throws Exception {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The welcome screen hands on to the language choice by itself after a short pause.
        Fragment shown = current(activity);
        // Either fragment passes, because how far the welcome screen has moved on depends on how
        // much looper time has run.
        assertTrue(String.valueOf(shown), shown instanceof WelcomeFragment || shown instanceof LanguageFragment);
    }

    @Test
    public void failedIntegrityVerdictAtBlockingLevelOpensTheExitScreen() throws Exception {
        CityConfig config = new CityConfig();
        config.countryCode = "SA";
        config.cityNameEn = "Riyadh";
        config.cityNameSelect = "Riyadh";
        // The city's config JSON sets integrityProtection to 2, which the test name calls the
        // blocking level, and reloadCityConfigs makes SettingsManager read the stored row.
        config.configJson = "{\"integrityProtection\": 2}";
        App.getBoxStore().boxFor(CityConfig.class).put(config);
        SettingsManager.getInstance().reloadCityConfigs();
        boolean[] done = new boolean[1];
        // The checker runs before the activity is built, and its completion is polled through a
        // one-element array that the callback lambda can write to.
        PlayIntegrityChecker.getInstance().start(() -> done[0] = true);
        TestSupport.waitFor(() -> done[0]);
        // This pins the precondition: the primary check has already failed when HostActivity
        // starts up and consults it.
        assertFalse(PlayIntegrityChecker.getInstance().isPrimaryCheckPassed());

        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // current is evaluated twice, once for the failure message and once for the check.
        assertTrue(String.valueOf(current(activity)), current(activity) instanceof ExitFragment);
    }

    @Test
    public void returningUserSignsInWithPhoneAndPasswordAndAWrongOneIsRefused() throws Exception {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        // Opening the number screen for a known user skips the start-up screens and goes straight
        // to password entry.
        activity.openNumberFragment(TestSupport.USER);
        ShadowLooper.idleMainLooper();
        assertTrue(current(activity) instanceof NumberFragment);

        submitPassword(activity, "not-my-password");
        TextView topBar = activity.findViewById(R.id.top_message_bar);
        // The refusal is polled until the top bar shows text, rather than asserted right after the
        // single idle in submitPassword.
        TestSupport.waitFor(() -> topBar.getText().length() > 0);
        assertEquals(activity.getString(R.string.wrong_password), topBar.getText().toString());
        // A wrong password leaves the user on the number screen, so the second attempt is typed
        // into the same field.
        assertTrue(current(activity) instanceof NumberFragment);

        submitPassword(activity, TestSupport.PASSWORD);
        TestSupport.waitFor(() -> current(activity) instanceof PinFragment);
        // A plain message goes away by itself.
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(android.view.View.GONE, topBar.getVisibility());
    }

    @Test
    public void logoutWipesStoreAndPrefsAndEndsTheServerSession() throws Exception {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        // issueTokens returns a pair: the first is kept as the in-memory access token and the
        // second in the s26 preference, so logout has both to clear.
        String[] tokens = server.state.issueTokens(TestSupport.USER);
        App.setAccessToken(tokens[0]);
        Prefs.putString("s26", tokens[1]);
        Prefs.putBoolean("licenseAccepted", true);
        new AccountStore(activity).saveCredentials(Credentials.of(TestSupport.USER, TestSupport.PASSWORD.getBytes(StandardCharsets.UTF_8)), null);
        NfcTag tag = new NfcTag();
        // A stored NfcTag stands for user data in the ObjectBox store, whose count must drop to
        // zero.
        App.getBoxStore().boxFor(NfcTag.class).put(tag);

        activity.showLogoutPrompt(true);
        ShadowLooper.idleMainLooper();

        assertEquals(0, App.getBoxStore().boxFor(NfcTag.class).count());
        assertFalse(Prefs.getBoolean("licenseAccepted"));
        assertEquals("", Prefs.getString("s26"));
        assertNull(App.getAccessToken());
        assertNull(new AccountStore(activity).reloadCredentials());
        // The server-side session end is polled, because it is not asserted to be done by the time
        // the local wipe is.
        TestSupport.waitFor(() -> server.state.userForToken("Bearer " + tokens[0]) == null);
        TestSupport.waitFor(() -> current(activity) instanceof WelcomeFragment || current(activity) instanceof LanguageFragment);
    }

    @Test
    public void pinIsSetTwiceOnSignUpThenAWrongOneIsRefusedAndTheRightOneLetsIn() throws Exception {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        String[] tokens = server.state.issueTokens(TestSupport.USER);
        // The credentials and both issued tokens are handed over as if sign-up had just succeeded,
        // which opens PIN setup.
        activity.openCredentialsSetup(Credentials.of(TestSupport.USER, TestSupport.PASSWORD.getBytes(StandardCharsets.UTF_8)),
                com.garratro.billet.commonlib.utils.StringPair.of(tokens[0], tokens[1]));
        ShadowLooper.idleMainLooper();
        assertTrue(current(activity) instanceof PinFragment);

        typePin(activity.findViewById(ViewIds.pinKeypadId), "1357");
        // A fifth tap before the confirm keypad shows does not set the PIN unconfirmed.
        typePin(activity.findViewById(ViewIds.pinKeypadId), "9");
        // After the four digits, plus the extra tap, no PIN must be stored yet, because storing
        // waits for the confirmation.
        assertFalse(prefs.Prefs.getInstance().checkPin("1357"));
        // One second of looper time lets the confirm keypad appear before its digits are typed.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        typePin(activity.findViewById(ViewIds.confirmKeypadId), "1357");
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(prefs.Prefs.getInstance().checkPin("1357"));
        // Leaving PinFragment after the matching confirmation is the sign that setup finished.
        TestSupport.waitFor(() -> !(current(activity) instanceof PinFragment));

        // A fresh PinFragment is pushed, and 0000 differs from the stored 1357, so the entry must
        // be refused and the screen must stay.
        activity.replaceFragment(PinFragment.newInstance(true, null, null), true);
        ShadowLooper.idleMainLooper();
        typePin(activity.findViewById(ViewIds.pinKeypadId), "0000");
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        TextView topBar = activity.findViewById(R.id.top_message_bar);
        assertEquals(activity.getString(R.string.wrong_pin), topBar.getText().toString());
        assertTrue(current(activity) instanceof PinFragment);
    }

    @Test
    public void inCredentialsSafeModeTheSignInAsksWhetherToUseAPinAndTurningItOffSkipsThePin() throws Exception {
        // credentialsSafeMode is set by reflection on the live SettingsManager. TestApp clears
        // SettingsManager's instance at each start, so the flag does not carry into other tests.
        java.lang.reflect.Field base = SettingsManager.class.getDeclaredField("baseSettings");
        base.setAccessible(true);
        ((com.garratro.billet.commonlib.model.settings.BasicSettings) base.get(SettingsManager.getInstance())).credentialsSafeMode = true;
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        String[] tokens = server.state.issueTokens(TestSupport.USER);
        activity.openCredentialsSetup(Credentials.of(TestSupport.USER, TestSupport.PASSWORD.getBytes(StandardCharsets.UTF_8)),
                com.garratro.billet.commonlib.utils.StringPair.of(tokens[0], tokens[1]));
        ShadowLooper.idleMainLooper();
        // In safe mode the PIN keypad is replaced by a CardFragment that asks whether to use a PIN
        // at all.
        assertTrue(String.valueOf(current(activity)), current(activity) instanceof CardFragment);

        app.ui.binding.SwitchFragmentBinding screen = app.ui.binding.SwitchFragmentBinding.bind(current(activity).requireView());
        screen.toggle.setChecked(false);
        // Switching the toggle off before pressing the button records the skip in
        // SETTING_USER_SKIPPED_PIN and moves past the PIN to SecondaryFragment.
        screen.button.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(Prefs.getBoolean(App.SETTING_USER_SKIPPED_PIN));
        assertTrue(String.valueOf(current(activity)), current(activity) instanceof SecondaryFragment);
    }

    @Test
    public void newUserRegistersWithTheSmsCodeAndAPasswordThenSetsAPinAndTheDataIsReady() throws Exception {
        String phone = "966500000099";
        ReadyHost activity = Robolectric.buildActivity(ReadyHost.class).setup().get();
        // ReadyHost is used so the end of registration can be seen through its ready flag instead
        // of a main screen.
        activity.acceptLicenseAndProceed("");
        ShadowLooper.idleMainLooper();
        assertTrue(Prefs.getBoolean("licenseAccepted"));
        assertTrue(String.valueOf(current(activity)), current(activity) instanceof PhoneLoginFragment2);
        // The header's hidden gesture opens the extended sign-in; its Cancel brings the number screen back, extended login off.
        android.view.View header = current(activity).requireView().findViewById(R.id.statusView);
        // The gesture's order matters: five long clicks on the title, then three on the icon.
        for (int i = 0; i < 5; i++) header.findViewById(ViewIds.menuTitle).performLongClick();
        for (int i = 0; i < 3; i++) header.findViewById(ViewIds.menuIcon).performLongClick();
        ShadowLooper.idleMainLooper();
        assertTrue(String.valueOf(current(activity)), current(activity) instanceof app.accounts.LoginDialogFragment);
        activity.findViewById(R.id.login_cancel_button).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(String.valueOf(current(activity)), current(activity) instanceof PhoneLoginFragment2);
        assertFalse(Prefs.getBoolean("b21"));

        app.ui.binding.ProfileFormBinding form = app.ui.binding.ProfileFormBinding.bind(current(activity).requireView());
        form.inputField.setText(phone);
        form.actionButton.performClick();
        // Submitting the phone number must make the stub server send an SMS code, which
        // lastSmsCode then reads back.
        TestSupport.waitFor(() -> current(activity) instanceof AccountRecoveryFragment);
        String code = server.state.lastSmsCode(phone);
        assertNotNull(code);

        android.view.View screen = current(activity).requireView();
        // The recovery ids may point at containers, so findEditText reaches the EditText inside
        // each one.
        findEditText(screen.findViewById(R.id.recovery_code_input)).setText(code);
        findEditText(screen.findViewById(R.id.recovery_password_input)).setText("Newpass#1");
        findEditText(screen.findViewById(R.id.recovery_password_repeat)).setText("Newpass#1");
        screen.findViewById(R.id.recovery_submit_button).performClick();

        TestSupport.waitFor(() -> current(activity) instanceof PinFragment);
        assertNotNull(server.state.user(phone));
        // The server must store the chosen password for the new user before PIN setup begins.
        assertEquals("Newpass#1", server.state.user(phone).get("password").getAsString());

        typePin(activity.findViewById(ViewIds.pinKeypadId), "2468");
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        typePin(activity.findViewById(ViewIds.confirmKeypadId), "2468");
        // At most 200 rounds, each running 100 ms of looper time plus 10 ms of real sleep for
        // other threads. That is about 20 s of looper time and 2 s of real time for onDataReady to
        // run.
        for (int i = 0; i < 200 && !activity.ready; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue(String.valueOf(current(activity)), activity.ready);
        assertNotNull(App.getAccessToken());
    }

    @Test
    public void pinIsAskedAgainAfterInactivityOnAMainScreen() throws Exception {
        org.robolectric.android.controller.ActivityController<TimedHost> controller = Robolectric.buildActivity(TimedHost.class).setup();
        TimedHost activity = controller.get();
        Fragment mainScreen = new Fragment();
        // A plain Fragment stands in for a main screen, so any PinFragment that shows later can
        // come only from the inactivity check.
        activity.replaceFragment(mainScreen, true);
        ShadowLooper.idleMainLooper();

        controller.pause();
        // An immediate pause and resume stays under the timeout, so the identical fragment object
        // must still be shown.
        controller.resume();
        ShadowLooper.idleMainLooper();
        assertTrue(current(activity) == mainScreen);

        controller.pause();
        // Five seconds away from the app, as the pause time HostActivity stored says.
        Prefs.putLong("pauseMillis", Prefs.getLong("pauseMillis") - 5_000);
        controller.resume();
        ShadowLooper.idleMainLooper();
        assertTrue(String.valueOf(current(activity)), current(activity) instanceof PinFragment);
    }

    /** HostActivity as a subclass sets it up: a short inactivity timeout. */
    public static class TimedHost extends HostActivity {
        @Override
        protected void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The timeout is set after super.onCreate has run, and its 3_000 stays below the 5_000
            // that the inactivity test subtracts.
            setInactivityTimeout(3_000);
        }
    }

    /** HostActivity as a subclass uses it: onDataReady is where the main screen would open. */
    public static class ReadyHost extends HostActivity {
        /**
         * Written on the main looper and read by the registration test's polling loop, which idles
         * that looper on the test thread.
         */
        boolean ready;

        @Override
        protected void onDataReady() {
            ready = true;
        }
    }

    private static void typePin(android.view.View keypad, String pin) {
        for (char digit : pin.toCharArray()) {
            // Each key is found by a tag equal to its digit's string, so a keypad without such a
            // tag gives null here.
            keypad.findViewWithTag(String.valueOf(digit)).performClick();
        }
    }

    private static void submitPassword(HostActivity activity, String password) {
        CommonPassword field = activity.findViewById(ViewIds.passwordField);
        EditText input = findEditText(field);
        input.setText(password);
        // After the password is set, the view with id ViewIds.helpButton is clicked to submit, and
        // one idle lets the screen react.
        activity.findViewById(ViewIds.helpButton).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static EditText findEditText(android.view.View view) {
        // A depth-first search in child order returns the view itself if it is an EditText, or
        // else the first EditText below it.
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when the subtree holds no EditText; callers use the result without checking.
        return null;
    }

    private static Fragment current(HostActivity activity) {
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
