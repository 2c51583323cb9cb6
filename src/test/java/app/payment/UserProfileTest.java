/*
 * Tests of the profile screen, run under Robolectric against a stub server whose state each test
 * reads and changes directly. setUp starts a fresh server, picks the city and signs in as
 * TestSupport.USER. Each test then shows the fragment in a ScreenHost, clicks its views and waits
 * for messages in host.shown or for changes in the server state. The first test loads the profile
 * first, saves edits and meets one validation refusal. The second turns on the email-change code
 * in both the city config and the server. The third removes the account with an SMS code.
 */
package app.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.garratro.billet.clientv2.RemoveAccountDialog;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.InputDialogFragment2;
import com.garratro.billet.commonlib.ViewIds;
import com.garratro.billet.commonlib.data.dto.CityConfig;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.data.dto.UserProfile;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.google.gson.JsonObject;
import com.saptco.android.afct.R;
import com.saptco.android.afct.ScreenHost;
import com.saptco.android.afct.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.server.StubServer;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** The profile screen: editing the profile, and deleting the account with the code the server sends. */
@RunWith(RobolectricTestRunner.class)
public class UserProfileTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // A new server for each test keeps a changed email or a deleted user from leaking into the
        // next test.
        server = TestSupport.freshServer();
        SettingsManager.getInstance().selectCity("SA", "Riyadh");
        // issueTokens returns an array whose first element is used as the access token, so every
        // request below runs as TestSupport.USER.
        App.setAccessToken(server.state.issueTokens(TestSupport.USER)[0]);
    }

    @Test
    public void editedProfileReachesTheServerAndShowsAgainWhileAnEmptyFirstNameIsRefused() throws Exception {
        // await blocks until the callback fires and returns its arguments; element 0 is the loaded
        // profile.
        Object[] loaded = TestSupport.await(RetrofitClient.getInstance()::getUserProfile);
        // The screen and UserProfile.getStored read the stored copy, so the server's values are
        // merged into it before the fragment is shown; the first-name check on the next lines
        // depends on this.
        UserProfile.mergeWithStored((UserProfile) loaded[0]);
        ScreenHost host = ScreenHost.showing(UserProfileFragment.newInstance());
        View screen = host.requireView();
        CommonText first = screen.findViewById(R.id.f_profile_name_first);
        assertEquals("Sara", first.getText());

        // An empty first name makes the save click show only the error, checked at once and
        // without waiting, so no success message can have been added.
        first.setText("");
        screen.findViewById(R.id.f_profile_btn_save).performClick();
        assertEquals(List.of(host.getString(R.string.err_enter_first_name)), host.shown);

        first.setText("Lina");
        // The seeded e-mail stays as it is and passes the screen's own check.
        ((CommonText) screen.findViewById(R.id.f_profile_name_last)).setText("Nasser");
        screen.findViewById(R.id.f_profile_btn_save).performClick();
        // A valid save goes over the network, so the test waits for the saved message instead of
        // asserting right away.
        TestSupport.waitFor(() -> host.shown.contains(host.getString(R.string.msg_user_profile_saved)));

        // The server's copy of the profile holds both edited names and keeps the email that was
        // never touched.
        JsonObject onServer = server.state.user(TestSupport.USER).getAsJsonObject("profile");
        assertEquals("Lina", onServer.get("firstName").getAsString());
        assertEquals("Nasser", onServer.get("lastName").getAsString());
        assertEquals("sara.haddad@example.com", onServer.get("email").getAsString());
        // The stored copy is updated too, which is why a newly created fragment below shows the
        // edited values.
        assertEquals("Nasser", UserProfile.getStored().lastName);
        View reopened = ScreenHost.showing(UserProfileFragment.newInstance()).requireView();
        assertEquals("Lina", ((CommonText) reopened.findViewById(R.id.f_profile_name_first)).getText());
        assertEquals("sara.haddad@example.com", ((CommonText) reopened.findViewById(R.id.f_profile_email)).getText());
    }

    @Test
    public void changedEmailNeedsTheCodeSentToItWhenTheCitySettingsAskForOne() throws Exception {
        // The config row is written to the box store and then reloaded. After that the city is
        // selected again, so the selected city carries the code flag; selecting it before the
        // reload would leave the old config in use.
        CityConfig config = new CityConfig();
        config.countryCode = "SA";
        config.cityNameEn = "Riyadh";
        config.cityNameSelect = "Riyadh";
        config.configJson = "{\"changeContactDetailsCodeEnabled\": true}";
        App.getBoxStore().boxFor(CityConfig.class).put(config);
        SettingsManager.getInstance().reloadCityConfigs();
        SettingsManager.getInstance().selectCity("SA", "Riyadh");
        // This flag makes the stub server also demand the code, so the client and server sides are
        // both switched on.
        server.state.data.addProperty("contactChangeNeedsCode", true);
        UserProfile.mergeWithStored((UserProfile) TestSupport.await(RetrofitClient.getInstance()::getUserProfile)[0]);
        ScreenHost host = ScreenHost.showing(UserProfileFragment.newInstance());
        // Dialogs are added to this inner fragment's child manager, not to the host's, so lookups
        // go through it.
        Fragment screen = host.getChildFragmentManager().findFragmentById(ScreenHost.CONTAINER);
        ((CommonText) host.requireView().findViewById(R.id.f_profile_email)).setText("sara.new@example.com");

        host.requireView().findViewById(R.id.f_profile_btn_save).performClick();
        // Idling the main looper commits the pending dialog transaction before the lookup by tag.
        ShadowLooper.idleMainLooper();
        InputDialogFragment2 prompt = (InputDialogFragment2) screen.getChildFragmentManager()
                .findFragmentByTag(InputDialogFragment2.class.getCanonicalName());
        assertNotNull(prompt);
        // Sending the code is asynchronous; the server records it under contactCodes, keyed by
        // user, in the field code.
        TestSupport.waitFor(() -> server.state.data.has("contactCodes")
                && server.state.data.getAsJsonObject("contactCodes").has(TestSupport.USER));
        String code = server.state.data.getAsJsonObject("contactCodes").getAsJsonObject(TestSupport.USER).get("code").getAsString();
        CommonText input = prompt.requireView().findViewById(ViewIds.inputViewId);
        TextView promptError = prompt.requireView().findViewById(ViewIds.messageBarId);

        // A wrong code shows the invalid-code error in the prompt's message bar, and the email on
        // the server stays the old one.
        input.setText("12345");
        prompt.requireView().findViewById(ViewIds.confirmButtonId).performClick();
        assertEquals(host.getString(R.string.err_invalid_verification_code), promptError.getText().toString());
        assertEquals("sara.haddad@example.com", server.state.user(TestSupport.USER).getAsJsonObject("profile").get("email").getAsString());

        // Only the code the server sent completes the save, and after that both the server and the
        // stored copy hold the new email.
        input.setText(code);
        prompt.requireView().findViewById(ViewIds.confirmButtonId).performClick();
        TestSupport.waitFor(() -> host.shown.contains(host.getString(R.string.msg_user_profile_saved)));
        assertEquals("sara.new@example.com", server.state.user(TestSupport.USER).getAsJsonObject("profile").get("email").getAsString());
        assertEquals("sara.new@example.com", UserProfile.getStored().email);
    }

    @Test
    public void accountIsDeletedOnlyWithTheCodeSentBySms() throws Exception {
        // No profile is loaded here; deleting the account does not read it.
        ScreenHost host = ScreenHost.showing(UserProfileFragment.newInstance());
        host.requireView().findViewById(R.id.f_profile_txt_remove_account).performClick();
        // Lets the dialog transaction commit; this dialog is tagged with its simple class name,
        // unlike the input prompt above.
        ShadowLooper.idleMainLooper();
        Fragment screen = host.getChildFragmentManager().findFragmentById(ScreenHost.CONTAINER);
        RemoveAccountDialog dialog = (RemoveAccountDialog) screen.getChildFragmentManager()
                .findFragmentByTag(RemoveAccountDialog.class.getSimpleName());
        assertNotNull(dialog);
        View continueButton = dialog.requireView().findViewById(R.id.d_remove_account_btn_continue);

        continueButton.performClick();
        // The first click asks for the SMS code. The test waits both for the server to record the
        // code and for the button to become enabled again.
        TestSupport.waitFor(() -> server.state.lastSmsCode(TestSupport.USER) != null && continueButton.isEnabled());
        String code = server.state.lastSmsCode(TestSupport.USER);
        CommonText codeField = dialog.requireView().findViewById(R.id.d_remove_account_code);
        // Picks whichever of two six-digit strings differs from the code that was sent, so this
        // guess is always wrong.
        codeField.setText(code.equals("000000") ? "111111" : "000000");
        continueButton.performClick();
        TextView error = dialog.requireView().findViewById(R.id.common_msg_error);
        // The refusal comes back asynchronously, so the test waits for the error text to appear.
        TestSupport.waitFor(() -> error.getText().length() > 0);
        assertEquals(host.getString(R.string.err_invalid_verification_code), error.getText().toString());
        // After a wrong code the user still exists on the server.
        assertNotNull(server.state.user(TestSupport.USER));

        codeField.setText(code);
        continueButton.performClick();

        // With the right code the user record disappears from the server, then the dialog is
        // dismissed, and no message is left in host.shown.
        TestSupport.waitFor(() -> server.state.user(TestSupport.USER) == null);
        TestSupport.waitFor(() -> !dialog.isAdded());
        assertTrue(host.shown.isEmpty());
    }
}
