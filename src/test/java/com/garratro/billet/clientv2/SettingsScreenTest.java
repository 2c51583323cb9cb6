/*
 * Robolectric tests for the settings screen, opened from the main fragment of a signed-in
 * activity. Each test gets its own server from setUp, and its state is queried for SMS codes,
 * users and QR tokens. openSettings navigates to SETTINGS and reads the shown fragment through
 * reflection. idle advances the main looper in rounds with short real sleeps, so that work on
 * other threads can post its results back. pick reaches the Spinner inside a LabeledSpinner
 * through the depth-first search in find and selects an item the way a user's choice would.
 */
package com.garratro.billet.clientv2;

import static com.saptco.android.afct.MainScreens.mainFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.garratro.billet.clientv2.control.navigation.ItemType;
import com.garratro.billet.commonlib.HtmlDialogFragment;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.LabeledSpinner;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.saptco.android.afct.R;
import com.saptco.android.afct.TestSupport;
import com.saptco.android.afct.MainScreens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import prefs.Prefs;
import tags.NfcTagHolder;
import stub.server.StubServer;

/**
 * The settings screen (SETTINGS in the main menu): a new language waits for the restart it needs, NFC pay turned on
 * keeps the chosen card with a fresh token and is shown on again, the marketing link shows its sheet, and the account
 * is removed only with the code the server sends.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    /**
     * Replaced before every test, so no SMS code, user or token list carries over from one test to
     * the next.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // A fresh server and a fixed city before each test mean every test starts from the same
        // settings and the same signed-in user.
        server = TestSupport.freshServer();
        SettingsManager.getInstance().selectCity("SA", "Riyadh");
    }

    @Test
    public void anotherLanguageIsStoredOnlyWhenTheRestartIsConfirmed() throws Exception {
        ActivityMain activity = MainScreens.signedIn(server).get();
        MainFragment main = mainFragment(activity);
        SettingsFragment settings = openSettings(main);
        // A phone without NFC card emulation (s7 not 2) gets no NFC section.
        assertEquals(android.view.View.GONE, settings.requireView().findViewById(R.id.f_settings_container_nfc).getVisibility());

        // Language: another language asks for a restart; declined, nothing is stored; confirmed, it is stored and
        // the main activity starts again.
        LabeledSpinner<String> language = settings.requireView().findViewById(R.id.f_settings_language);
        // The stored locale is kept before any change, so the declined restart can be shown to
        // leave it exactly as it was.
        String before = Prefs.getString("locale");
        // The loop keeps the last value that differs from the spinner's current item. With values
        // A and B and A shown, other becomes B. If there is only one value, other stays null and
        // the assertion below fails.
        String other = null;
        for (String value : com.garratro.billet.commonlib.utils.DateFormatter.getValues()) {
            if (!value.equals(language.getItem())) {
                other = value;
            }
        }
        assertNotNull(other);
        pick(language, other);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(before, Prefs.getString("locale"));
        pick(language, other);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // What is stored is the label that valueToLabel gives for the picked value, not the value
        // itself.
        assertEquals(com.garratro.billet.commonlib.utils.DateFormatter.valueToLabel(other), Prefs.getString("locale"));
        // The next started activity must be a new ActivityMain, and the current one must be
        // finishing; together they make the restart.
        Intent restart = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), restart.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void removeAccountFromSettingsDeletesTheUserOnlyWithTheSmsCode() throws Exception {
        ActivityMain activity = MainScreens.signedIn(server).get();
        SettingsFragment settings = openSettings(mainFragment(activity));

        settings.requireView().findViewById(R.id.f_settings_txt_remove_account).performClick();
        idle();
        // The dialog is looked up by its simple class name as the tag, in the settings fragment's
        // child manager.
        RemoveAccountDialog dialog = (RemoveAccountDialog) settings.getChildFragmentManager()
                .findFragmentByTag(RemoveAccountDialog.class.getSimpleName());
        assertNotNull(dialog);
        View continueButton = dialog.requireView().findViewById(R.id.d_remove_account_btn_continue);
        // The first click asks the server for a code. The wait ends only when the server has
        // recorded one and the button is enabled again, so the next click is not lost.
        continueButton.performClick();
        TestSupport.waitFor(() -> server.state.lastSmsCode(TestSupport.USER) != null && continueButton.isEnabled());
        String code = server.state.lastSmsCode(TestSupport.USER);
        CommonText codeField = dialog.requireView().findViewById(R.id.d_remove_account_code);

        // The wrong code always differs from the real one: 111111 when the real code is 000000,
        // otherwise 000000.
        codeField.setText(code.equals("000000") ? "111111" : "000000");
        continueButton.performClick();
        TextView error = dialog.requireView().findViewById(R.id.common_msg_error);
        TestSupport.waitFor(() -> error.getText().length() > 0);
        // The wrong code shows the invalid-code message and leaves the user on the server.
        assertEquals(activity.getString(R.string.err_invalid_verification_code), error.getText().toString());
        assertNotNull(server.state.user(TestSupport.USER));

        codeField.setText(code);
        continueButton.performClick();
        // With the real code the user disappears from the server state.
        TestSupport.waitFor(() -> server.state.user(TestSupport.USER) == null);
    }

    @Test
    public void theMarketingInfoLinkShowsTheNewsAndOffersSheet() throws Exception {
        ActivityMain activity = MainScreens.signedIn(server).get();
        SettingsFragment settings = openSettings(mainFragment(activity));

        settings.requireView().findViewById(R.id.f_settings_marketing_info).performClick();
        idle();
        // This sheet is found by the canonical class name, unlike the remove-account dialog's
        // simple name; the lookup must use the same tag the sheet was shown with.
        HtmlDialogFragment sheet = (HtmlDialogFragment) settings.getChildFragmentManager()
                .findFragmentByTag(HtmlDialogFragment.class.getCanonicalName());
        assertNotNull(sheet);
        // The sheet's header shows the marketing header string.
        assertEquals(activity.getString(R.string.lbl_dsk_marketing_header),
                ((TextView) sheet.requireView().findViewById(R.id.web_header)).getText().toString());
    }

    @Test
    public void nfcPayTurnedOnInSettingsKeepsTheCardWithAFreshToken() throws Exception {
        // Card emulation found on this device; the shipped settings (Riyadh) allow instant NFC pay and leave out the
        // Moja card, whose settings have no NFC section.
        Prefs.putInt("s7", 2);
        // The phone has a screen lock and NFC switched on (NfcTokenView.checkNfcReady asks for both).
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The screen lock, the NFC feature and the enabled adapter are all set before the activity
        // is created.
        Shadows.shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        Shadows.shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        ActivityMain activity = MainScreens.signedIn(server).get();
        MainFragment main = mainFragment(activity);
        SettingsFragment settings = openSettings(main);
        SwitchCompat nfc = settings.requireView().findViewById(R.id.f_settings_nfc_switch);
        // The switch is enabled only after the screen finishes its readiness checks, so the test
        // waits for that before reading its state.
        TestSupport.waitFor(() -> nfc.isEnabled());
        assertFalse(nfc.isChecked());
        // Token count before turning NFC pay on; exactly one more is expected afterwards.
        int tokens = server.state.list("qrTokens").size();

        nfc.performClick();
        // The click completes when a tag is held in NfcTagHolder.
        TestSupport.waitFor(() -> NfcTagHolder.getTag() != null);
        LabeledSpinner<NfcTag> card = settings.requireView().findViewById(R.id.f_settings_nfc_tag);
        // The held tag is the card shown in the card field.
        assertEquals(card.getItem().getId(), NfcTagHolder.getTag().getId());
        assertEquals(tokens + 1, server.state.list("qrTokens").size());

        // Opened again, the settings show NFC pay on with that card.
        main.navigateToItem(ItemType.TILES, false);
        idle();
        SettingsFragment again = openSettings(main);
        SwitchCompat nfcAgain = again.requireView().findViewById(R.id.f_settings_nfc_switch);
        TestSupport.waitFor(() -> nfcAgain.isEnabled());
        assertTrue(nfcAgain.isChecked());

        // Turning the switch off again clears the held tag.
        nfcAgain.performClick();
        idle();
        assertNull(NfcTagHolder.getTag());
    }

    /** What a person's pick in the drop-down does: the spinner inside the labelled field selects the item. */
    private static void pick(LabeledSpinner<String> field, String item) throws InterruptedException {
        // A null from find would fail here with a NullPointerException.
        Spinner spinner = find(field);
        // Every adapter position whose item equals the wanted one is selected; with distinct items
        // that is at most one position. If none matches, nothing is selected.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (item.equals(spinner.getAdapter().getItem(i))) {
                spinner.setSelection(i);
            }
        }
        // Idling lets the selection listener run, so the restart dialog exists when the caller
        // looks for it.
        idle();
    }

    /**
     * Depth-first in child order: the view itself if it is a Spinner, otherwise the first Spinner
     * found under its children, or null when there is none.
     */
    private static Spinner find(View view) {
        if (view instanceof Spinner) {
            return (Spinner) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Spinner found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static SettingsFragment openSettings(MainFragment main) throws Exception {
        // Navigation alone does not hand back the fragment; after idling, the shown screen is read
        // from MainFragment's private field currentFragment.
        main.navigateToItem(ItemType.SETTINGS, false);
        idle();
        Field field = MainFragment.class.getDeclaredField("currentFragment");
        field.setAccessible(true);
        // The cast fails with ClassCastException if the current screen is not SettingsFragment.
        return (SettingsFragment) field.get(main);
    }

    /**
     * Twenty rounds of 100 ms on the looper clock and 30 ms real sleep, which comes to about 2 s
     * of looper time and 0.6 s of wall time.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(30);
        }
    }
}
