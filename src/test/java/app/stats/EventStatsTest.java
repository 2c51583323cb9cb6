/*
 * Checks EventStatsFragment's table, built from events the host hands it, with no server involved.
 * EventHost answers every events-page request with a copy of its fixed list. The test clears the
 * local EventEntry box, adds the fragment under the host and idles the looper. It then reads rows
 * straight from the list adapter: one row per action kind, followed by a total row.
 */
package app.stats;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import androidx.core.util.Consumer;
import androidx.core.util.Predicate;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.dto.EventEntry;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.saptco.android.afct.R;
import com.saptco.android.afct.ScreenHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The driver's statistics: the events the host loads, grouped by kind over their date range, and their total. */
@RunWith(RobolectricTestRunner.class)
public class EventStatsTest {

    @Test
    public void theLoadedEventsAreGroupedByKindAndTotalled() {
        SettingsManager.getInstance().selectCity("SA", "Riyadh");
        App.getBoxStore().boxFor(EventEntry.class).removeAll();
        // Two top-ups and one withdrawal give per-kind counts of 2 and 1.
        EventHost host = new EventHost(Arrays.asList(
                event(1, EventEntry.ACTION_TOPUP, 10), event(2, EventEntry.ACTION_TOPUP, 5), event(3, EventEntry.ACTION_WITHDRAW, 4)));
        ScreenHost.showing(host);
        EventStatsFragment screen = new EventStatsFragment();
        host.getChildFragmentManager().beginTransaction().add(ScreenHost.CONTAINER, screen).commitNow();
        // Idles 400 ms of main-looper time so the load callback and list setup run before the
        // adapter is read.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);

        ListView list = screen.requireView().findViewById(R.id.list_events);
        // Three rows: two kinds plus the total row.
        assertEquals(3, list.getAdapter().getCount());
        List<String> counts = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            counts.add(((android.widget.TextView) row.findViewById(R.id.text_count)).getText().toString());
        }
        // The order of the two kind rows isn't fixed here, so their counts are sorted naturally
        // before comparing.
        counts.sort(null);
        assertEquals(Arrays.asList("1", "2"), counts);
        // the table ends with the total of all three events
        android.view.View total = list.getAdapter().getView(2, null, list);
        assertEquals(screen.getString(R.string.lbl_yemen_stats_total),
                ((android.widget.TextView) total.findViewById(R.id.text_title)).getText().toString());
        // The total row counts events (3), not the summed amounts (10 + 5 + 4 = 19).
        assertEquals("3", ((android.widget.TextView) total.findViewById(R.id.text_count)).getText().toString());
    }

    private static EventEntry event(long id, String action, double amount) {
        EventEntry entry = new EventEntry();
        entry.id = id;
        entry.action = action;
        entry.amount = amount;
        // Both dates are set to now, so all three events fall in the same date range.
        entry.sortDate = new Date();
        entry.eventDate = entry.sortDate;
        return entry;
    }

    /** A host whose event request answers with the given events, as MainFragment's does from the server. */
    public static class EventHost extends ScreenHost {
        /**
         * Fixed events returned for every request, whatever its filters.
         */
        private final List<EventEntry> events;

        public EventHost() {
            this(new ArrayList<>());
        }

        EventHost(List<EventEntry> events) {
            this.events = events;
        }

        @Override
        public void loadEventsPage(String a, boolean b, String c, List<String> d, List<Long> e, int f,
                                   Predicate<EventEntry> g, Consumer<List<EventEntry>> callback) {
            // A fresh copy is passed each time, so changes the fragment makes to the list never
            // reach the test's list.
            callback.accept(new ArrayList<>(events));
        }
    }
}
