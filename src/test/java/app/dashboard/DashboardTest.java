/*
 * Drives the dashboard fragment under Robolectric against the app's object store. Setup clears the
 * stored Dash rows, shows the fragment through ScreenHost and waits until the list adapter holds
 * three rows, the default charts. Each test clicks buttons, row menus or dialog buttons, then
 * idles the main looper so posted work and dialog transactions run. It then checks the list
 * adapter and the Dash box count. The private helpers build a fresh row view from the adapter,
 * find the edit dialog by its fragment tag, read a TextView, sum a pie's slices and take a frame's
 * first child as the chart.
 */
package app.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.data.dto.Dash;
import com.garratro.billet.commonlib.data.dto.DummyTransaction;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.saptco.android.afct.R;
import com.saptco.android.afct.ScreenHost;
import com.saptco.android.afct.TestSupport;

import app.chart.LastPeriod;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.concurrent.TimeUnit;

import lecho.lib.hellocharts.model.SliceValue;
import lecho.lib.hellocharts.view.ColumnChartView;
import lecho.lib.hellocharts.view.PieChartView;

/** The demo dashboard: its default charts over locally generated transactions, the edit dialog and the zoom dialog. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private DashboardFragment screen;
    private ListView list;

    @Before
    public void showDashboard() throws Exception {
        SettingsManager.getInstance().selectCity("SA", "Riyadh");
        // Emptying the Dash box leaves only the rows the dashboard creates itself, so the counts
        // of 4, 2 and 3 asserted later do not depend on earlier tests.
        App.getBoxStore().boxFor(Dash.class).removeAll();
        screen = DashboardFragment.newInstance();
        ScreenHost.showing(screen);
        list = screen.requireView().findViewById(R.id.f_dash_list);
        // The adapter is set asynchronously, so the wait polls for both a non-null adapter and
        // exactly three rows before any test body runs.
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
    }

    @Test
    public void theDefaultChartsAreDrawnAndAChartIsAddedAndZoomed() throws Exception {
        // 30 days of 200 to 499 demo transactions a day
        long transactions = App.getBoxStore().boxFor(DummyTransaction.class).count();
        // The bounds follow from the comment above: at least 30 × 200 = 6000 and at most 30 × 499
        // = 14970.
        assertTrue(transactions >= 6000 && transactions <= 14970);
        // listed by position: the 7-day revenue pie (1), the 30-day column chart (2), the 7-day count pie (3)
        View first = row(0);
        // The row view built above is kept in first and compared with the zoomed chart at the end
        // of the test.
        assertEquals(screen.getString(R.string.f_dash_chart_name_2), text(first, R.id.item_dash_text));
        assertTrue(chart(first, R.id.item_dash_diagram) instanceof PieChartView);
        assertEquals(screen.getString(R.string.f_dash_chart_name_1), text(row(1), R.id.item_dash_text));
        assertTrue(chart(row(1), R.id.item_dash_diagram) instanceof ColumnChartView);

        screen.requireView().findViewById(R.id.f_dash_btn_add).performClick();
        // The 300 ms idle lets the dialog fragment transaction and any delayed posts run before
        // the dialog's view is looked up.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        View dialog = editDialog();
        ((CommonText) dialog.findViewById(R.id.d_edit_dash_desc)).setText("Revenue by route");
        ((CommonText) dialog.findViewById(R.id.d_edit_dash_order)).setText("4");
        // Saving with a description and order 4 adds a fourth Dash, so the adapter count, the row
        // at position 3 and the stored count are checked to agree.
        dialog.findViewById(R.id.d_edit_dash_btn_save).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Revenue by route", text(row(3), R.id.item_dash_text));
        assertEquals(4, App.getBoxStore().boxFor(Dash.class).count());

        row(0).findViewById(R.id.item_dash_zoom).performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // The zoom dialog is found by its "zoom" tag in the fragment's child manager, and
        // assertNotNull fails if the click did not add it.
        DashZoomDialog zoom = (DashZoomDialog) screen.getChildFragmentManager().findFragmentByTag("zoom");
        assertNotNull(zoom);
        assertEquals(screen.getString(R.string.f_dash_chart_name_2), text(zoom.requireView(), R.id.d_dash_zoom_desc));
        // total() casts to PieChartView, so this instanceof check must pass before the slice sums
        // are compared with a 0.01 tolerance for float rounding.
        assertTrue(chart(zoom.requireView(), R.id.d_dash_zoom_container) instanceof PieChartView);
        // the listed 7-day chart counts the same 7 days as its zoom
        assertEquals(total(chart(zoom.requireView(), R.id.d_dash_zoom_container)), total(chart(first, R.id.item_dash_diagram)), 0.01);
    }

    @Test
    public void aChartNeedsADescriptionAndIsDeletedAfterConfirming() throws Exception {
        screen.requireView().findViewById(R.id.f_dash_btn_add).performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // Saving with no description set must leave the dialog open with the field marked invalid
        // and nothing stored, so the box keeps its three defaults.
        editDialog().findViewById(R.id.d_edit_dash_btn_save).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(((CommonText) editDialog().findViewById(R.id.d_edit_dash_desc)).isInvalid());
        assertEquals(3, App.getBoxStore().boxFor(Dash.class).count());
        editDialog().findViewById(R.id.d_edit_dash_btn_cancel).performClick();
        ShadowLooper.idleMainLooper();

        row(0).findViewById(R.id.item_dash_menu).performClick();
        // performIdentifierAction runs the delete item of the popup Robolectric last showed,
        // without drawing the menu.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menu_dash_delete, 0);
        ShadowLooper.idleMainLooper();
        // Delete waits for confirmation in an AlertDialog, taken as the latest dialog Robolectric
        // has shown.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(2, App.getBoxStore().boxFor(Dash.class).count());
        // After the first row is deleted, the former row 1 moves to position 0, hence chart name 1
        // there.
        assertEquals(screen.getString(R.string.f_dash_chart_name_1), text(row(0), R.id.item_dash_text));
    }

    @Test
    public void editingAChartsDescriptionKeepsItsPeriod() throws Exception {
        // the 30-day column chart
        row(1).findViewById(R.id.item_dash_menu).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menu_dash_edit, 0);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        ((CommonText) editDialog().findViewById(R.id.d_edit_dash_desc)).setText("Monthly revenue");
        editDialog().findViewById(R.id.d_edit_dash_btn_save).performClick();
        ShadowLooper.idleMainLooper();

        // The edited Dash is looked up by its new description, and get() throws if no stored row
        // has it.
        Dash edited = App.getBoxStore().boxFor(Dash.class).query().build().find().stream()
                .filter(d -> "Monthly revenue".equals(d.description)).findFirst().get();
        // lastPeriod holds the enum constant's name as a string, so it is compared to
        // LAST_30_DAYS.name().
        assertEquals(LastPeriod.LAST_30_DAYS.name(), edited.lastPeriod);
    }

    /**
     * Passing null for the convert view makes the adapter build a new row from its current data
     * rather than reuse an on-screen view.
     */
    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private View editDialog() {
        // Throws NullPointerException if no fragment tagged DashEditDialog is in the child
        // manager.
        return ((DashEditDialog) screen.getChildFragmentManager().findFragmentByTag("DashEditDialog")).requireView();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Adds up every slice value, and throws ClassCastException if the view is not a PieChartView.
     */
    private static float total(View pie) {
        float total = 0;
        for (SliceValue slice : ((PieChartView) pie).getPieChartData().getValues()) {
            total += slice.getValue();
        }
        return total;
    }

    private static View chart(View parent, int id) {
        FrameLayout frame = parent.findViewById(id);
        // Returns null when the frame holds no chart, so an instanceof check on the result is
        // false rather than throwing.
        return frame.getChildCount() == 0 ? null : frame.getChildAt(0);
    }
}
