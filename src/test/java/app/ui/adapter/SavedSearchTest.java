/*
 * Checks saved train searches end to end. Stations are loaded through RetrofitClient into a map
 * keyed by id, three searches are saved, invalid ones are pruned against that map, and the one
 * left is shown and run again through SavedSearchAdapter. The same map feeds removeInvalid and the
 * adapter listener's findStation, so pruning and display judge stations by the same data. Before
 * each test, setUp selects Riyadh and installs an access token that the test server issued for
 * TestSupport.USER.
 */
package app.ui.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.FrameLayout;

import com.garratro.billet.clientv2.control.LabeledTextView;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.dto.TrainSavedSearch;
import com.garratro.billet.commonlib.data.dtotrain.Station;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.saptco.android.afct.R;
import com.saptco.android.afct.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Saved searches (TrainSavedSearch, SavedSearchAdapter), as TripSearchFragment keeps and offers them:
 * a search is saved once per route, searches with unknown stations are dropped, and a saved one runs again.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedSearchTest {

    @Before
    public void setUp() throws Exception {
        SettingsManager.getInstance().selectCity("SA", "Riyadh");
        // issueTokens returns an array, and element 0 is the one used as the access token.
        App.setAccessToken(TestSupport.server().state.issueTokens(TestSupport.USER)[0]);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aSearchIsSavedOncePerRouteStaleOnesAreDroppedAndASavedOneRunsAgain() throws Exception {
        Map<String, Station> stations = new HashMap<>();
        // await turns the callback call into an array: index 0 holds the result and index 1 must
        // be null, so a failed request fails here rather than as an empty map later.
        Object[] loaded = TestSupport.<List<Station>>await(cb -> RetrofitClient.getInstance().getStationsWithPrefix(cb));
        assertNull(loaded[1]);
        // Keyed by station id, because saved searches store ids and both removeInvalid and
        // findStation look stations up by them.
        for (Station s : (List<Station>) loaded[0]) {
            stations.put(s.id, s);
        }
        // Two days ahead of now (2 × 86 400 000 ms), so it differs from the date of the first
        // save.
        Date day = new Date(System.currentTimeMillis() + 2 * 86_400_000L);
        TrainSavedSearch.replaceSearch("1", "2", new Date(), null);
        // A second save for route 1→2 replaces the first instead of adding a row, which is why
        // three saves give a count of 2.
        TrainSavedSearch.replaceSearch("1", "2", day, null);
        // This route uses station 99, and it is the one removeInvalid drops, taking the count from
        // 2 to 1.
        TrainSavedSearch.replaceSearch("1", "99", day, null);
        assertEquals(2, App.getBoxStore().boxFor(TrainSavedSearch.class).count());
        TrainSavedSearch.removeInvalid(stations);
        assertEquals(1, App.getBoxStore().boxFor(TrainSavedSearch.class).count());

        // Receives what onSearch is given, in order: departure id, destination id, departure date,
        // return date.
        Object[] ran = new Object[4];
        SavedSearchAdapter adapter = new SavedSearchAdapter(RuntimeEnvironment.getApplication(), new SavedSearchAdapter.SearchListener() {
            public void onSearch(String departureId, String destinationId, Date departureDate, Date backdate) {
                ran[0] = departureId;
                ran[1] = destinationId;
                ran[2] = departureDate;
                ran[3] = backdate;
            }

            public Station findStation(String id) {
                return stations.get(id);
            }
        });
        assertEquals(1, adapter.getCount());
        // With no view to recycle, getView inflates a new row, and the FrameLayout only serves as
        // its parent.
        View row = adapter.getView(0, null, new FrameLayout(RuntimeEnvironment.getApplication()));
        // The row shows station names resolved through findStation, not the stored ids.
        assertEquals("Riyadh", ((LabeledTextView) row.findViewById(R.id.item_tss_departure)).getText().toString());
        assertEquals("Al Majmaah", ((LabeledTextView) row.findViewById(R.id.item_tss_destination)).getText().toString());

        row.findViewById(R.id.item_tss_btn_date).performClick();
        assertEquals("1", ran[0]);
        assertEquals("2", ran[1]);
        // The date passed on is the stored one, which is the later date from the second save.
        assertEquals(App.getBoxStore().boxFor(TrainSavedSearch.class).getAll().get(0).departureDate, ran[2]);
        // No return date was saved (null), so none is passed on.
        assertNull(ran[3]);
    }
}
