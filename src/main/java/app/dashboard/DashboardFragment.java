/*
 * Shows a list of stored dashboard charts and, when first displayed, fills the local store with
 * randomly generated demo merchants, routes, buses, clippies and transactions for them to chart.
 * onCreateView builds the header and the list, then starts a worker thread that runs
 * generateDummyData. That method writes the demo data and posts toasts, showDashes and
 * clearHostState back to the main thread through the header. showDashes seeds three default Dash
 * entries when none exist and binds them to a DashAdapter. The adapter and the edit dialog call
 * back into the DashCallback and DashEditListener methods to zoom, edit, save or delete a Dash.
 */
package app.dashboard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.ui.adapter.DashAdapter;
import app.trip.TicketScreenView;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.HeaderBar;
import com.garratro.billet.commonlib.data.dto.Dash;
import com.garratro.billet.commonlib.data.dto.DummyBus;
import com.garratro.billet.commonlib.data.dto.DummyClippie;
import com.garratro.billet.commonlib.data.dto.DummyMerchant;
import com.garratro.billet.commonlib.data.dto.DummyRoute;
import com.garratro.billet.commonlib.data.dto.DummyTransaction;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.saptco.android.afct.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import app.chart.AggregationType;
import app.chart.ChartDiagramType;
import app.chart.ChartField;
import app.chart.LastPeriod;

public class DashboardFragment extends Fragment implements DashAdapter.DashCallback, DashEditDialog.DashSaveListener {

    private ListView dashList;
    /**
     * Screen that owns this fragment, set in onAttach and cleared in onDetach; used for home
     * navigation and for clearing its state.
     */
    private TicketScreenView host;
    private DashAdapter dashAdapter;
    private HeaderBar header;
    /**
     * True once demo transactions have been written; restored from the saved state bundle in
     * onCreate so a recreated fragment reuses the stored data instead of rebuilding it.
     */
    private boolean dataGenerated;

    // Runs on a background thread: fills the store with demo data once, then posts UI updates via the header.
    private synchronized void generateDummyData() {
        ViewUtils.debugPrint("GENERATE DATA " + getClass().getSimpleName());
        // The flag is checked on the worker thread; when it is already set, nothing is built or
        // written and only the reuse toast is posted.
        if (!dataGenerated) {
            // These calls run for every demo type before any object is built, so they happen on
            // each generation pass but never on reuse.
            App.getBoxStore().boxFor(DummyTransaction.class).removeAll();
            App.getBoxStore().boxFor(DummyRoute.class).removeAll();
            App.getBoxStore().boxFor(DummyMerchant.class).removeAll();
            App.getBoxStore().boxFor(DummyBus.class).removeAll();
            App.getBoxStore().boxFor(DummyClippie.class).removeAll();

            // Builds two merchants, two routes and six buses in memory: r1 gets b1 to b3 and r2
            // gets b4 to b6; b1 to b4 belong to m1, b5 and b6 to m2. Each bus carries one to three
            // clippies, fourteen in all.
            List<DummyRoute> routes = new ArrayList<>();

            DummyMerchant m1 = new DummyMerchant("ПАТП №1 им. Ленинского шалаша");
            DummyRoute r1 = new DummyRoute("Маршрут #17 Зимний - Смольный");
            routes.add(r1);
            DummyBus b1 = new DummyBus("Авт. 007 большой");
            b1.merchant.setTarget(m1);
            b1.route.setTarget(r1);
            r1.buses.add(b1);
            b1.clippies.add(new DummyClippie("Крупская Н.К."));
            b1.clippies.add(new DummyClippie("Ленин В.И."));
            b1.clippies.add(new DummyClippie("Дзержинский Ф.Э."));
            DummyBus b2 = new DummyBus("Авт. 002 средний");
            b2.merchant.setTarget(m1);
            b2.route.setTarget(r1);
            r1.buses.add(b2);
            b2.clippies.add(new DummyClippie("Горький М.А."));
            b2.clippies.add(new DummyClippie("Троцкий Л.Д."));
            DummyBus b3 = new DummyBus("Авт. 099 маршрутка");
            b3.merchant.setTarget(m1);
            b3.route.setTarget(r1);
            r1.buses.add(b3);
            b3.clippies.add(new DummyClippie("Каменев Х.З."));

            DummyRoute r2 = new DummyRoute("Маршрут №6.К Петроград - Финский залив");
            routes.add(r2);
            DummyBus b4 = new DummyBus("Авт. небольшой 717");
            b4.merchant.setTarget(m1);
            b4.route.setTarget(r2);
            r2.buses.add(b4);
            b4.clippies.add(new DummyClippie("Калинин М.З."));
            b4.clippies.add(new DummyClippie("Фрунзе Х.З."));

            DummyMerchant m2 = new DummyMerchant("АТП №60 \"Солнышко\"");
            DummyBus b5 = new DummyBus("Авт. с гармошкой синий");
            b5.merchant.setTarget(m2);
            b5.route.setTarget(r2);
            r2.buses.add(b5);
            b5.clippies.add(new DummyClippie("Коллонтай А.М."));
            b5.clippies.add(new DummyClippie("Колчак А.В."));
            b5.clippies.add(new DummyClippie("Луначарский А.В."));
            DummyBus b6 = new DummyBus("Авт. с гармошкой красный");
            b6.merchant.setTarget(m2);
            b6.route.setTarget(r2);
            r2.buses.add(b6);
            b6.clippies.add(new DummyClippie("Бонч-Бруевич В.Д."));
            b6.clippies.add(new DummyClippie("Кржижановский А.В."));
            b6.clippies.add(new DummyClippie("Пржевальский Х.З."));

            // Only the routes list is handed to put; the buses, merchants and clippies are reachable
            // from it only through the links set above.
            App.getBoxStore().boxFor(DummyRoute.class).put(routes);

            // Clippies are read back through getAll rather than taken from the local objects; the
            // random pick below calls nextInt(clippies.size()), which throws
            // IllegalArgumentException if this list is empty.
            List<DummyClippie> clippies = App.getBoxStore().boxFor(DummyClippie.class).getAll();
            List<DummyTransaction> tx = new ArrayList<>();

            int days = 30;

            Random rnd = new Random();
            Calendar c = Calendar.getInstance();
            // One batch per day for 30 days, starting with today and moving the calendar back one
            // day after each batch, so the data covers today and the 29 days before it.
            for (int i = 0; i < days; i++) {
                // 200 + nextInt(300) gives 200 to 499 transactions a day, so one run creates
                // between 6,000 and 14,970 transactions.
                int txInDay = 200 + rnd.nextInt(300);
                for (int j = 0; j < txInDay; j++) {
                    // Hours run from 6 to 21, minutes and seconds from 0 to 59; only these fields
                    // change, so each timestamp keeps the calendar's current day and the
                    // milliseconds from Calendar.getInstance().
                    int h = 6 + rnd.nextInt(16);
                    int m = rnd.nextInt(60);
                    int s = rnd.nextInt(60);
                    c.set(Calendar.HOUR_OF_DAY, h);
                    c.set(Calendar.MINUTE, m);
                    c.set(Calendar.SECOND, s);

                    DummyTransaction t = new DummyTransaction();
                    // Bus, merchant and route are all taken through the chosen clippie's bus link,
                    // so the four references on a transaction always agree with the structure
                    // built above.
                    DummyClippie clippie = clippies.get(rnd.nextInt(clippies.size()));
                    t.clippie.setTarget(clippie);
                    t.bus.setTarget(clippie.bus.getTarget());
                    t.merchant.setTarget(clippie.bus.getTarget().merchant.getTarget());
                    t.route.setTarget(clippie.bus.getTarget().route.getTarget());

                    t.date = c.getTime();
                    // Cash is a coin flip; amount is 50 plus ten times nextInt(10), so nextInt
                    // returning 3 gives 80, and values run from 50 to 140.
                    t.cash = rnd.nextBoolean();
                    t.amount = 50 + rnd.nextInt(10) * 10;

                    tx.add(t);
                }
                c.add(Calendar.DATE, -1);
            }

            // All transactions are written in one put call after the loops, and the flag is set only
            // afterwards, so an exception during generation leaves dataGenerated false.
            App.getBoxStore().boxFor(DummyTransaction.class).put(tx);
            dataGenerated = true;

            // Toasts must run on the main thread, so they are posted through the header view; if
            // the header is null, no toast is shown.
            if (header != null) {
                header.postRunnable(() -> showCreatedToast(tx));
            }
        } else {
            if (header != null) {
                header.postRunnable(this::showReusedToast);
            }
        }

        // The dash list and the host-state reset are posted in both branches, but only while a
        // context and a header exist.
        if (getContext() != null && header != null) {
            header.postRunnable(this::showDashes);
            header.postRunnable(this::clearHostState);
        }
    }

    /**
     * Runs from the confirm dialog: looks up the Dash by id, passes it to remove, then removes the same
     * object from the adapter so the list is updated without a reload.
     */
    private void deleteDash(long id) {
        Dash next = App.getBoxStore().boxFor(Dash.class).get(id);
        App.getBoxStore().boxFor(Dash.class).remove(next);
        if (dashAdapter != null) {
            dashAdapter.removeDash(next);
        }
    }

    private void showCreatedToast(List<DummyTransaction> tx) {
        Toast toast = Toast.makeText(getContext(), "CREATED DUMMY TRANSACTIONS: " + DateFormatter.formatLong(tx.size()), Toast.LENGTH_LONG);
        toast.show();
    }

    private void showReusedToast() {
        Toast toast = Toast.makeText(getContext(), "USING PREVIOUSLY CREATED TRANSACTIONS", Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Passes null to the host's updateState; posted right after showDashes.
     */
    private void clearHostState() {
        host.updateState(null);
    }

    /**
     * Arguments are an empty Bundle; the fragment reads nothing from them.
     */
    public static DashboardFragment newInstance() {
        ViewUtils.debugPrint("NEW INSTANCE " + DashboardFragment.class.getSimpleName());
        DashboardFragment fragment = new DashboardFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private void showDashes() {
        // Runs on the main thread via header.postRunnable; context and list are checked again
        // because the view may be gone by the time the post runs.
        ViewUtils.debugPrint("SHOW DASHES " + getClass().getSimpleName());
        if (getContext() != null && dashList != null) {
            List<Dash> dbUsers = App.getBoxStore().boxFor(Dash.class).getAll();
            // With no stored Dash, three defaults are saved: a 30-day column chart of summed
            // amounts grouped by day, a 7-day pie of sums and a 7-day pie of counts. Their order
            // values are 2, 1 and 3, which differ from insertion order.
            if (dbUsers.size() < 1) {

                Dash one = new Dash();
                one.aggregation = AggregationType.SUM.name();
                one.description = getString(R.string.f_dash_chart_name_1);
                one.diagramType = ChartDiagramType.COLUMN.name();
                one.grouping = ChartField.DAY.name();
                one.lastPeriod = LastPeriod.LAST_30_DAYS.name();
                one.axisX = "дни";
                // The Y-axis label ends with the currency code read from SettingsManager at the
                // moment the default is seeded.
                one.axisY = "выручка в " + com.garratro.billet.commonlib.model.settings.SettingsManager.getInstance().getCurrencyCode();
                one.order = 2;
                App.getBoxStore().boxFor(Dash.class).put(one);

                Dash two = new Dash();
                two.aggregation = AggregationType.SUM.name();
                two.description = getString(R.string.f_dash_chart_name_2);
                two.diagramType = ChartDiagramType.PIE.name();
                two.lastPeriod = LastPeriod.LAST_7_DAYS.name();
                two.order = 1;
                App.getBoxStore().boxFor(Dash.class).put(two);

                Dash three = new Dash();
                three.aggregation = AggregationType.COUNT.name();
                three.description = getString(R.string.f_dash_chart_name_3);
                three.diagramType = ChartDiagramType.PIE.name();
                three.lastPeriod = LastPeriod.LAST_7_DAYS.name();
                three.order = 3;
                App.getBoxStore().boxFor(Dash.class).put(three);

                // Reads the list again so it holds the stored entries after seeding.
                dbUsers = App.getBoxStore().boxFor(Dash.class).getAll();
            }

            // A new adapter is created on every call and replaces the previous one; deleteDash and
            // onDashSaved act on whichever adapter is current.
            dashAdapter = new DashAdapter(getContext(), this);
            dashList.setAdapter(dashAdapter);
            dashAdapter.setDashes(dbUsers);
        }
    }

    @Override
    public void onAttach(Context context) {
        ViewUtils.debugPrint("ON ATTACH " + getClass().getSimpleName());
        super.onAttach(context);
        // The host is either the activity or a parent fragment, and the activity is checked first;
        // any other attachment fails at once with a RuntimeException.
        Object host = context instanceof TicketScreenView ? context : getParentFragment();
        if (host instanceof TicketScreenView) {
            this.host = (TicketScreenView) host;
        } else {
            throw new RuntimeException(DashboardFragment.this.getClass().getSimpleName() +
                    " can be attached only to " + TicketScreenView.class.getSimpleName() + " implementation.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ViewUtils.debugPrint("ON CREATE " + getClass().getSimpleName());
        super.onCreate(savedInstanceState);
        // Reset first and then overwritten from saved state, so a fresh fragment always starts at
        // false.
        dataGenerated = false;
        if (savedInstanceState != null) {
            dataGenerated = savedInstanceState.getBoolean("key_dataGenerated");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewUtils.debugPrint("ON CREATE VIEW " + getClass().getSimpleName());
        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);
        // The header's home action calls the host, which is set only between onAttach and
        // onDetach.
        header = new HeaderBar(view.findViewById(R.id.header_inner),
                getString(R.string.action_drawer_reports),
                () -> host.onHomeRequested());

        dashList = view.findViewById(R.id.f_dash_list);

        CommonButtonLight btnAdd = view.findViewById(R.id.f_dash_btn_add);
        if (btnAdd != null) {
            // The add button uses the edit path with id 0, which opens the edit dialog on a new
            // Dash.
            btnAdd.setOnClickListener(v -> onDashUpdated(0L));
        }

        // A new generation thread starts every time the view is created; its results reach the UI
        // only through header.postRunnable.
        new Thread(this::generateDummyData).start();
        return view;
    }

    @Override
    public void onDestroy() {
        ViewUtils.debugPrint("ON DESTROY " + getClass().getSimpleName());
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        ViewUtils.debugPrint("ON DETACH " + getClass().getSimpleName());
        super.onDetach();
        this.host = null;
    }

    @Override
    public void onPause() {
        ViewUtils.debugPrint("ON PAUSE " + getClass().getSimpleName());
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that onCreate reads back.
        outState.putBoolean("key_dataGenerated", dataGenerated);
    }

    @Override
    public void onDashSelected(long id) {
        // Loads the Dash by id and shows it in a zoom dialog as a child fragment, passing false as
        // the second argument.
        DashZoomDialog.newInstance(App.getBoxStore().boxFor(Dash.class).get(id), false)
                .show(getChildFragmentManager(), "zoom");
    }

    @Override
    public void onDashRemoved(long id) {
        // The dialog strings need a context, so a detached fragment ignores the request.
        if (getContext() == null) {
            return;
        }

        String title = getString(R.string.f_dash_delete_dash_title);
        String msg = getString(R.string.f_dash_delete_dash_msg);
        String ok = getString(R.string.btn_delete);
        Runnable onConfirm = () -> deleteDash(id);
        int iconRes = R.drawable.ic_warning_yellow_48dp;
        // The delete runs only from the confirm action; null is passed in place of a cancel
        // action.
        ViewUtils.showConfirmDialog(getActivity(), title, msg, ok, iconRes, onConfirm, null);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    @Override
    public void onDashSaved(Dash dash) {
        // The store is written first; the adapter is updated only while attached and after
        // showDashes has created it.
        App.getBoxStore().boxFor(Dash.class).put(dash);
        if (getContext() != null && dashAdapter != null) {
            dashAdapter.upsertDash(dash);
        }
    }

    @Override
    public void onDashUpdated(long id) {
        // Id 0 creates a new Dash for the dialog; any other id loads the stored one. The dialog is
        // shown as a child fragment tagged with its class name.
        DashEditDialog
                .newInstance(id == 0L
                        ? new Dash()
                        : App.getBoxStore().boxFor(Dash.class).get(id))
                .show(getChildFragmentManager(), DashEditDialog.class.getSimpleName());
    }
}
