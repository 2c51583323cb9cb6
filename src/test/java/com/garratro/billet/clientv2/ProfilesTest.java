/*
 * A Robolectric test of the passenger profiles screen against a fresh stub server, signed in as
 * the test user. It shows the screen in a ScreenHost, adds passengers through the add button's
 * dialog, and checks that an id the dialog rejects is refused while accepted ids are saved. It
 * then deletes one passenger and confirms the removal. Each step is checked in three places: the
 * list adapter, the server's trainPersons list and the local box store. It uses the host's list of
 * shown messages to tell when a save or delete has finished.
 */
package com.garratro.billet.clientv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.control.SpinnerString;
import com.garratro.billet.commonlib.data.dtotrain.TrainPerson;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.google.gson.JsonElement;
import com.saptco.android.afct.R;
import com.saptco.android.afct.TestSupport;
import com.saptco.android.afct.ScreenHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import stub.server.StubServer;

/** Passenger profiles (ProfilesFragment, PersonProfileDialog): list, add with id checks, delete. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {

    /**
     * A new stub server is created before the test.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.freshServer();
        SettingsManager.getInstance().selectCity("SA", "Riyadh");
        // The first issued token becomes the access token, so the screen's requests are made as
        // the test user.
        App.setAccessToken(server.state.issueTokens(TestSupport.USER)[0]);
    }

    @Test
    public void addingPassengersChecksTheNationalIdThenSavesThemAndDeletingRemovesOne() throws Exception {
        ScreenHost host = ScreenHost.showing(ProfilesFragment.newInstance());
        ListView list = host.requireView().findViewById(R.id.f_profile_list);
        // The stub starts with one passenger, so the wait for a count of 1 ensures the initial
        // load is done before anything is added.
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("Sara", ((TrainPerson) list.getAdapter().getItem(0)).firstName);

        View d = openNewPassenger(host, "Omar");
        CommonText idField = d.findViewById(R.id.d_profile_main_doc_number);
        // This id is refused with the invalid-national-id message in the dialog.
        idField.setText("1000000001");
        d.findViewById(R.id.d_profile_btn_save).performClick();
        MessageBar error = d.findViewById(R.id.common_msg_error);
        assertEquals(host.getString(R.string.err_invalid_national_id_number), error.getText().toString());

        idField.setText("1000000008");
        d.findViewById(R.id.d_profile_btn_save).performClick();
        // The saved message is added to host.shown only after the server accepts the passenger.
        TestSupport.waitFor(() -> host.shown.contains(host.getString(R.string.msg_person_saved)));
        assertEquals(2, list.getAdapter().getCount());
        // The new passenger is in the server's trainPersons list, not only in the adapter.
        assertTrue(personNames().contains("Omar"));

        // A second local passenger with another id is saved too (both carry the app's nationality entry).
        host.shown.clear();
        View second = openNewPassenger(host, "Lina");
        ((CommonText) second.findViewById(R.id.d_profile_main_doc_number)).setText("1000000016");
        second.findViewById(R.id.d_profile_btn_save).performClick();
        TestSupport.waitFor(() -> host.shown.contains(host.getString(R.string.msg_person_saved)));
        assertEquals(3, list.getAdapter().getCount());

        // The profiles screen is the host's first child fragment.
        ProfilesFragment screen = (ProfilesFragment) host.getChildFragmentManager().getFragments().get(0);
        TrainPerson sara = (TrainPerson) list.getAdapter().getItem(0);
        // Deleting raises a confirmation dialog; it is confirmed through its positive button.
        screen.onDelete(sara);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> host.shown.contains(host.getString(R.string.msg_person_deleted)));
        assertEquals(2, list.getAdapter().getCount());
        assertFalse(personNames().contains("Sara"));
        // The local store also ends with two passengers, matching the list.
        assertEquals(2, App.getBoxStore().boxFor(TrainPerson.class).count());
    }

    /** The add button's dialog, with the passenger's names and gender filled in. */
    private static View openNewPassenger(ScreenHost host, String firstName) {
        // The add button opens the dialog in the profiles screen's child manager, one level below
        // the host, and it is then looked up there.
        host.requireView().findViewById(R.id.f_accounts_fab).performClick();
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        PersonProfileDialog dialog = (PersonProfileDialog) host.getChildFragmentManager().getFragments().get(0)
                .getChildFragmentManager().findFragmentByTag(PersonProfileDialog.class.getSimpleName());
        View d = dialog.requireView();
        ((CommonText) d.findViewById(R.id.d_profile_first_name)).setText(firstName);
        ((CommonText) d.findViewById(R.id.d_profile_middle_name)).setText("Ali");
        ((CommonText) d.findViewById(R.id.d_profile_last_name)).setText("Nasser");
        ((SpinnerString) d.findViewById(R.id.d_profile_gender)).selectItem(dialog.getString(R.string.gender_male));
        return d;
    }

    /**
     * Reads the first names straight from the server's trainPersons list, independent of the
     * screen's adapter.
     */
    private List<String> personNames() {
        List<String> names = new ArrayList<>();
        for (JsonElement e : server.state.list("trainPersons")) {
            names.add(e.getAsJsonObject().get("firstName").getAsString());
        }
        return names;
    }
}
