/*
 * Drives TripSearchFragment against a freshly seeded StubServer under Robolectric, with the Riyadh
 * city setting and the test user's access token set in setUp before any screen is shown. The
 * search test first checks the departure field's label and the search button's text. It then picks
 * a station by typing part of its name and runs two searches. Each search is set through onSearch
 * and started by the search button. Its outcome is read from the messages the host records, or
 * from the TripReviewDialog added to the fragment's child manager. The second test only checks
 * that the screen still builds its saved list when one seeded trip row is an empty object.
 */
package app.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.CompletionInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garratro.billet.clientv2.control.ActvStation;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.CommonButton;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.saptco.android.afct.R;
import com.saptco.android.afct.TestSupport;
import com.saptco.android.afct.ScreenHost;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;

/** Trip search (TripSearchFragment): stations found by part of their names and a day give the trips found, or the empty-state message. */
@RunWith(RobolectricTestRunner.class)
public class TripSearchTest {

    @Before
    public void setUp() throws Exception {
        // The server is reset and the user signed in before the fragment exists, so every request
        // the screen makes once shown meets the seeded data and a valid token.
        TestSupport.freshServer();
        SettingsManager.getInstance().selectCity("SA", "Riyadh");
        App.setAccessToken(TestSupport.server().state.issueTokens(TestSupport.USER)[0]);
    }

    @Test
    public void searchShowsTheTripsBetweenTwoStationsAndNoTripsGivesTheEmptyMessage() throws Exception {
        TripSearchFragment screen = new TripSearchFragment();
        ScreenHost host = ScreenHost.showing(screen);
        View root = screen.requireView();
        ActvStation departure = root.findViewById(R.id.f_store_departure_station);
        // Typing is only meaningful once the field is enabled and station "1" can already be
        // resolved, so both conditions are awaited together.
        TestSupport.waitFor(() -> departure.isEnabled() && screen.findStation("1") != null);
        // Part of a name finds the station, and the one picked shows by its name under the field's label.
        assertEquals(screen.getString(R.string.f_store_departure_station), ((TextView) departure.getChildAt(0)).getText().toString());
        assertEquals(screen.getString(R.string.f_store_btn_search), ((CommonButton) root.findViewById(R.id.f_store_btn_search)).getText().toString());
        // The station control holds its label TextView at child 0 and the editable
        // AutoCompleteTextView at child 1.
        AutoCompleteTextView input = (AutoCompleteTextView) departure.getChildAt(1);
        input.setText("majm");
        // "majm" narrows the suggestions to exactly one entry, so committing position 0 below can
        // only pick that station.
        TestSupport.waitFor(() -> input.getAdapter().getCount() == 1);
        // The drop-down must be shown and the main looper idled so the popup list exists before a
        // completion is committed into it.
        input.showDropDown();
        ShadowLooper.idleMainLooper();
        // Committing completion 0 acts like tapping the first suggestion; the CompletionInfo text
        // is null because only the position is used here.
        input.onCommitCompletion(new CompletionInfo(0, 0, null));
        assertEquals("Al Majmaah", input.getText().toString());
        // The picked station's id is "2", the same id the second search below uses as its
        // destination.
        assertEquals("2", departure.getItem().id);
        // 86,400,000 ms = 24 × 60 × 60 × 1000, so the search date is exactly one day after the
        // current clock.
        Date tomorrow = new Date(System.currentTimeMillis() + 86_400_000L);

        // Hail to Riyadh: no train runs that way.
        screen.onSearch("4", "1", tomorrow, null);
        // onSearch only fills in the stations and date; the button click is what starts the
        // request.
        root.findViewById(R.id.f_store_btn_search).performClick();
        TestSupport.waitFor(() -> host.shown.contains(host.getString(R.string.msg_no_trains_found)));
        // An empty result shows the message and must not open the review dialog.
        assertNull(screen.getChildFragmentManager().findFragmentByTag(TripReviewDialog.class.getSimpleName()));

        // Riyadh to Al Majmaah: both seeded trains stop there.
        host.shown.clear();
        screen.onSearch("1", "2", tomorrow, null);
        root.findViewById(R.id.f_store_btn_search).performClick();
        TestSupport.waitFor(() -> screen.getChildFragmentManager().findFragmentByTag(TripReviewDialog.class.getSimpleName()) != null);
        Fragment review = screen.getChildFragmentManager().findFragmentByTag(TripReviewDialog.class.getSimpleName());
        ListView trips = findList(review.requireView());
        // Two rows, one for each seeded train.
        assertEquals(2, trips.getAdapter().getCount());
        assertTrue(host.shown.isEmpty());
    }

    @Test
    public void theSearchOpensWhenTheCoachesCannotBeLoaded() throws Exception {
        // A trip without coaches makes the stand-in's coach list fail.
        TestSupport.server().state.list("trainTrips").add(new JsonObject());
        TripSearchFragment screen = new TripSearchFragment();
        ScreenHost.showing(screen);
        ListView saved = screen.requireView().findViewById(R.id.f_store_list);
        // The wait for the saved list's adapter is the test's only check: the screen must finish
        // building the list despite the malformed trip row.
        TestSupport.waitFor(() -> saved.getAdapter() != null);
    }

    /**
     * Depth-first search in child order: the view itself is checked first, then each child's
     * subtree, and the first ListView found wins. Returns null when the tree holds none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
