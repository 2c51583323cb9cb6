/*
 * Robolectric tests for the server counts dashboard DraterelDashFragment. Each test starts a stub
 * server, signs in or sets a bad token, clears DashboardStore's root and adds user events, each
 * with fare, card type and name, status, amount in minor units and age in days. The screen is then
 * shown in ScreenHost, and the tests wait for the summary texts to fill in. They check the
 * per-type counts and money, the by-fare column chart and its drill-down to cards, the switch to
 * paid amounts through the aggregation spinner, and the error path when the server refuses the
 * request.
 */
package app.draterel.dash;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.google.gson.JsonObject;
import com.saptco.android.afct.R;
import com.saptco.android.afct.ScreenHost;
import com.saptco.android.afct.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.draterel.dash.EventChartController.Aggregation;
import lecho.lib.hellocharts.model.SelectedValue;
import lecho.lib.hellocharts.view.ColumnChartView;
import stub.server.StubServer;

/** The server counts dashboard: the summary per payment type and the chart by fare, drilled down to the cards. */
@RunWith(RobolectricTestRunner.class)
public class DraterelDashTest {

    @Test
    public void theServerCountsAreSummedAndDrilledDown() throws Exception {
        StubServer server = TestSupport.freshServer();
        SettingsManager.getInstance().selectCity("SA", "Riyadh");
        App.setAccessToken(server.state.issueTokens(TestSupport.USER)[0]);
        // Resets the root so the screen can't start from data a previous test left in
        // DashboardStore.
        DashboardStore.getInstance().setRoot(null);
        event(server, "10 trips", "transport_card", "Transport card", "OK", 5000, 0);
        event(server, "10 trips", "transport_card", "Transport card", "DECLINED", 5000, 0);
        event(server, "10 trips", "virtual_card", "Virtual card", "OK", 5000, 0);
        event(server, "Day pass", "bank_card", "Visa", "OK", 1250, 0);
        // before the widest period (ten years): not counted
        event(server, "Day pass", "bank_card", "Visa", "OK", 9900, 4000);

        DraterelDashFragment screen = DraterelDashFragment.newInstance();
        ScreenHost.showing(screen);
        View view = screen.requireView();
        // Worked: transport_card OK and virtual_card OK count as 2 and the DECLINED one as 1.
        // Money is 5000 + 5000 = 10000 minor units, shown as 100.00; the declined 5000 is not
        // added.
        TestSupport.waitFor(() -> text(view, R.id.f_draterel_transport_count).equals("2 / 1"));
        assertEquals("1 / 0", text(view, R.id.f_draterel_bank_count));
        // Only the recent Visa event counts, so 1250 shows as 12.50; the 9900 event from 4000 days
        // ago is left out.
        assertEquals("12.50", text(view, R.id.f_draterel_bank_money));
        assertEquals("100.00", text(view, R.id.f_draterel_transport_money));
        assertEquals("0 / 0", text(view, R.id.f_draterel_cash_count));

        FrameLayout container = view.findViewById(R.id.f_draterel_chart_container);
        // The by-fare chart is the container's last child, with one column for each fare: "10
        // trips" and "Day pass".
        ColumnChartView byFare = (ColumnChartView) container.getChildAt(container.getChildCount() - 1);
        assertEquals(2, byFare.getColumnChartData().getColumns().size());
        assertEquals("Fare", byFare.getColumnChartData().getAxisXBottom().getName());

        // Selecting column 0, the first fare, drills down. The by-card chart then becomes the
        // container's first child, with two columns: Transport card and Virtual card.
        byFare.selectValue(new SelectedValue(0, 0, SelectedValue.SelectedValueType.COLUMN));
        ShadowLooper.idleMainLooper();
        assertEquals("Fare: 10 trips", text(view, R.id.f_draterel_breadcrumb));
        ColumnChartView byCard = (ColumnChartView) container.getChildAt(0);
        assertEquals("Card", byCard.getColumnChartData().getAxisXBottom().getName());
        assertEquals(2, byCard.getColumnChartData().getColumns().size());
    }

    @Test
    public void theAggregationPickerRedrawsTheChartInPaidAmounts() throws Exception {
        StubServer server = TestSupport.freshServer();
        SettingsManager.getInstance().selectCity("SA", "Riyadh");
        App.setAccessToken(server.state.issueTokens(TestSupport.USER)[0]);
        DashboardStore.getInstance().setRoot(null);
        event(server, "10 trips", "transport_card", "Transport card", "OK", 5000, 0);
        event(server, "10 trips", "virtual_card", "Virtual card", "OK", 5000, 0);
        event(server, "Day pass", "bank_card", "Visa", "OK", 1250, 0);

        DraterelDashFragment screen = DraterelDashFragment.newInstance();
        ScreenHost.showing(screen);
        View view = screen.requireView();
        TestSupport.waitFor(() -> text(view, R.id.f_draterel_bank_count).equals("1 / 0"));
        FrameLayout container = view.findViewById(R.id.f_draterel_chart_container);

        Spinner picker = spinnerOf(view.findViewById(R.id.f_draterel_aggregation));
        // Selecting by ordinal assumes the spinner lists its items in Aggregation's declaration
        // order.
        picker.setSelection(Aggregation.AMOUNT.ordinal());
        ShadowLooper.idleMainLooper();
        // After the switch, the redrawn chart is the container's first child.
        ColumnChartView byAmount = (ColumnChartView) container.getChildAt(0);
        // the largest fare sum is 10000 cents: shown in tens of the currency unit
        assertEquals(screen.getString(R.string.f_draterel_aggregation_amount) + " x 10",
                byAmount.getColumnChartData().getAxisYLeft().getName());
        // Worked: column 0 adds 5000 + 5000 = 10000 minor units, labelled "100.00" plus the
        // currency code, with two spaces after the colon.
        assertEquals("10 trips:  100.00 " + SettingsManager.getInstance().getCurrencyCode(),
                new String(byAmount.getColumnChartData().getColumns().get(0).getValues().get(0).getLabelAsChars()));
    }

    @Test
    public void aRefusedRequestShowsTheError() throws Exception {
        // No events are added, and the token is not one the server issued, so the dashboard
        // request fails.
        TestSupport.server();
        SettingsManager.getInstance().selectCity("SA", "Riyadh");
        App.setAccessToken("not-a-token");
        DashboardStore.getInstance().setRoot(null);
        DraterelDashFragment screen = DraterelDashFragment.newInstance();
        ScreenHost host = ScreenHost.showing(screen);
        TestSupport.waitFor(() -> host.shown.contains("Transport error"));
        // the loading text shows until the answer; the server answers 401, which Volley reports without a message
        assertEquals(java.util.Arrays.asList(screen.getString(R.string.f_draterel_loading_data), "Transport error", null), host.shown);
        // On failure no chart is added and the bank count stays empty.
        assertEquals(0, ((FrameLayout) screen.requireView().findViewById(R.id.f_draterel_chart_container)).getChildCount());
        assertEquals("", text(screen.requireView(), R.id.f_draterel_bank_count));
    }

    private static Spinner spinnerOf(View control) {
        // The aggregation control is a ViewGroup around a Spinner. Only direct children are
        // searched, and the first Spinner found is used.
        ViewGroup group = (ViewGroup) control;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof Spinner) {
                return (Spinner) group.getChildAt(i);
            }
        }
        throw new AssertionError("no spinner");
    }

    private static void event(StubServer server, String fare, String tagType, String tagName, String status, long amount, int daysAgo) {
        JsonObject e = new JsonObject();
        e.addProperty("owner", TestSupport.USER);
        // nextId gives each event its own id from the stub state.
        e.addProperty("id", server.state.nextId());
        // daysAgo * 86400000L moves the date back by whole days. The long literal keeps 4000 days
        // (345,600,000,000 ms) from overflowing int.
        e.addProperty("eventDate", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)
                .format(new Date(System.currentTimeMillis() - daysAgo * 86400000L)));
        e.addProperty("fareName", fare);
        e.addProperty("idtagType", tagType);
        e.addProperty("idTagName", tagName);
        e.addProperty("status", status);
        // The amount is in minor units, so 1250 shows as 12.50.
        e.addProperty("amount", amount);
        server.state.list("uevents").add(e);
    }

    private static String text(View parent, int id) {
        // Returns the text as a String; a TextView that was never set gives "".
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
