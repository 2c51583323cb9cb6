/*
 * Stores 25 numbered stops, shows the directory fragment and checks that its table pages them 20
 * at a time. The test waits for the pager text to read page 1 of 2, checks the rows, presses next,
 * then checks page 2.
 */
package app.dashboard;

import static org.junit.Assert.assertEquals;

import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.dto.ServiceStopRaw;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.saptco.android.afct.R;
import com.saptco.android.afct.ScreenHost;
import com.saptco.android.afct.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The directory screen pages through the stops the app keeps, 20 a page. */
@RunWith(RobolectricTestRunner.class)
public class DirectoryTest {

    @Test
    public void theStopsArePaged() throws Exception {
        SettingsManager.getInstance().selectCity("SA", "Riyadh");
        List<ServiceStopRaw> stops = new ArrayList<>();
        for (int i = 1; i <= 25; i++) {
            ServiceStopRaw stop = new ServiceStopRaw();
            stop.id = i;
            stop.name = "Stop " + i;
            stops.add(stop);
        }
        // The box is emptied before the put, so the pages rest on exactly these 25 stops: 25 / 20
        // rounded up gives 2 pages.
        App.getBoxStore().boxFor(ServiceStopRaw.class).removeAll();
        App.getBoxStore().boxFor(ServiceStopRaw.class).put(stops);

        DirectoryFragment screen = DirectoryFragment.newInstance();
        ScreenHost.showing(screen);
        TextView pager = screen.requireView().findViewById(R.id.c_directory_view_text);
        TableLayout table = screen.requireView().findViewById(R.id.c_directory_view_table);
        // Loading is asynchronous, so the pager text is polled instead of checked right away.
        TestSupport.waitFor(() -> "Page 1 of 2".equals(pager.getText().toString()));
        // The table has one more row than the stops it shows, and that extra row sits at index 0,
        // so 20 stops make 21 children and the first stop is read from row 1.
        assertEquals(21, table.getChildCount());
        // Column 1 of a row holds the stop name.
        assertEquals("Stop 1", cell(table, 1, 1));

        screen.requireView().findViewById(R.id.c_directory_view_next).performClick();
        TestSupport.waitFor(() -> "Page 2 of 2".equals(pager.getText().toString()));
        // Page 2 holds stops 21 to 25: five rows plus the one at index 0 give 6.
        assertEquals(6, table.getChildCount());
        assertEquals("Stop 21", cell(table, 1, 1));
    }

    /**
     * Casts the child at the given row to TableRow and the cell to TextView, throwing if either
     * cast fails.
     */
    private static String cell(TableLayout table, int row, int column) {
        return ((TextView) ((TableRow) table.getChildAt(row)).getChildAt(column)).getText().toString();
    }
}
