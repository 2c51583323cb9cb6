/*
 * Shows the user's trip and payment events as a filterable list, with optional charts, inside a
 * host screen that supplies navigation, errors and busy state. Once the view is built, events are
 * fetched from the server, saved into the local object store, and the list is always rebuilt by
 * querying that store with the current filters. A first successful load also triggers a single
 * check for open authorizations and a refresh of the cached service stops. The filter panel and
 * chart panel are view stubs, inflated on first use and opened or closed by animating their
 * height. The filter and chart header buttons drive both panels, and the back handling in
 * canDismiss reads those buttons.
 */
package app.dashboard;

import debt.DebtDialogFragment;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AccelerateInterpolator;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garratro.billet.clientv2.chart.ChartBuilder;
import com.garratro.billet.clientv2.chart.PeriodSelector;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.CommonButtonImage;
import com.garratro.billet.commonlib.control.CommonSpinner;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.HeaderBar;
import com.garratro.billet.commonlib.data.Paged;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.dto.AccountFields;
import com.garratro.billet.commonlib.data.dto.EventEntry;
import com.garratro.billet.commonlib.data.dto.EventEntryEntityInfo;
import com.garratro.billet.commonlib.data.dto.EventEntryRaw;
import com.garratro.billet.commonlib.data.dto.ServiceStopRaw;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.transport.retrofit.AuthException;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.saptco.android.afct.R;

import app.tracking.ScreenTracker;

import io.objectbox.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import comparison.DateComparator;

import hints.FragmentNavigator;
import hints.HintBuilder;

import trips.EventDetailsDialog;

import app.chart.AggregationType;
import app.chart.ChartDiagramType;
import app.chart.ChartField;
import app.chart.ChartPeriod;

import prefs.Prefs;

import app.trip.Dismissable;
import app.trip.TicketScreenView;

import app.ui.adapter.EventAdapter;

/**
 * The host adapter calls back into this fragment for event selection and appeals, and the debt and
 * event-details dialogs call back for their results.
 */
public class TripsFragment extends Fragment implements EventAdapter.EventListener,
        Dismissable, DebtDialogFragment.Listener, EventDetailsDialog.FromDialogEventDetails {

    /**
     * Page size for the main events request; the whole history is fetched in one page of up to
     * this many entries.
     */
    private static final int DEFAULT_LIMIT = 1000;

    /**
     * Inflated lazily in showFilter, so it stays null until the filter panel is first opened.
     */
    private LinearLayout filterContainer;
    /**
     * Natural height of the filter panel, measured once in showFilter; 0 means it has not been
     * measured yet.
     */
    private int filterHeight;
    /**
     * Filters that are currently applied to the list, with null meaning no constraint. These are
     * copied from the controls only in applyFilters, so editing a control does nothing until Apply
     * is pressed.
     */
    private Date startDate = null;
    private Date endDate = null;
    private String actionFilter = null;
    private String accountFilter = null;
    private String tagFilter = null;
    private CommonText periodStartField;
    private CommonText periodEndField;
    private CommonSpinner actionSpinner;
    private CommonSpinner accountSpinner;
    private CommonSpinner tagSpinner;

    /**
     * Localized "all" labels placed first in each spinner. applyFilters turns a spinner showing
     * one of them back into a null filter.
     */
    private String allTagValue;
    private String allActionValue;
    private String allAccountValue;

    private LinearLayout bannerLayout;
    /**
     * Ensures the open-authorization check runs at most once per fragment instance, on the first
     * successful events load.
     */
    private boolean authorizationChecked = false;
    private ListView eventList;
    private TextView emptyLabel;
    private EventAdapter eventsAdapter;

    /**
     * Target height for the chart expand animation. captureListHeight sets it to the list
     * container's height, and toggleChart measures the chart only if it is still 0.
     */
    private int chartHeight;
    /**
     * 0 when no chart is shown, 1 for the route chart and 2 for the expense chart; the next and
     * previous buttons use it to switch to the other chart.
     */
    private int chartMode;
    private LinearLayout chartContainer;
    private CommonButtonImage filterButton;
    private CommonButtonImage chartButton;
    private PeriodSelector periodSelector;

    private TicketScreenView host;
    /**
     * Root of the rendered chart. It is null while the chart panel is closed or still expanding,
     * and canDismiss depends on that.
     */
    private ChartBuilder chart;
    private SwipeRefreshLayout refreshLayout;
    private HeaderBar headerDrawer;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Uses the activity as the host when it implements the interface, and otherwise falls back
        // to the parent fragment. Any other container fails fast, because nearly every handler
        // below calls host.
        if (context instanceof TicketScreenView) {
            host = (TicketScreenView) context;
        } else if (getParentFragment() instanceof TicketScreenView) {
            host = (TicketScreenView) getParentFragment();
        } else {
            throw new RuntimeException(getClass().getSimpleName() + " can be attached only to " +
                    TicketScreenView.class.getSimpleName() + " implementation.");
        }

        ScreenTracker.track(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resets the chart so a recreated fragment starts with the panel treated as closed.
        chart = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewUtils.debugPrint("ON CREATE VIEW START");
        View v = inflater.inflate(R.layout.fragment_trips, container, false);
        // A new view has fresh stubs, so panels from an earlier view must be inflated again.
        filterContainer = null;
        chartContainer = null;

        // Only the header bar is built right away. Its action button goes back to the host's home
        // screen.
        headerDrawer = new HeaderBar(v.findViewById(R.id.header_inner), getString(R.string.action_drawer_events), () -> host.onHomeRequested());

        // The rest of the view setup is deferred by 300 ms; fields such as refreshLayout,
        // eventsAdapter and the header buttons stay null until setupViews runs.
        ViewUtils.postDelayedOnMain(this::setupViews, 300);

        ViewUtils.debugPrint("ON CREATE VIEW FINISH");
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        ViewUtils.debugPrint("ON DESTROY");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the host here is why the asynchronous callbacks below check getContext() before
        // they touch host.
        host = null;
    }

    @Override
    public void setActive(boolean active) {
        // Busy state is not tracked here; it is passed straight to the host.
        host.setBusy(active);
    }

    private void showDrawerHint() {
        // Runs from a delayed post, so the fragment may already be detached by then.
        if (getContext() == null) {
            return;
        }

        FragmentNavigator navigator = host.getNavigator();
        // Queues a single non-skippable hint, keyed hsDrawer, on the header's action button. If
        // the header bar is missing, the target is null.
        navigator.add(HintBuilder.create()
                .target(headerDrawer == null ? null : headerDrawer.getActionButton())
                .setCircular(true)
                .setOffset(0)
                .setText(R.string.hint_drawer_text)
                .setSkippable(false)
                .setKey("hsDrawer")
                .build()).start();
    }

    private void showChartHints() {
        if (getContext() == null) {
            return;
        }

        FragmentNavigator navigator = host.getNavigator();
        // Chains three hints that play in order: the period selector, the next-chart button and
        // the chart area. These are looked up inside chartContainer, so this must run only after
        // toggleChart has inflated it.
        navigator.add(HintBuilder.create()
                .target(periodSelector)
                .setCircular(false)
                .setOffset(0)
                .setText(R.string.hint_trip_graph_period_text)
                .setSkippable(false)
                .setKey("hsTripGraphsPeriod")
                .build())
                .add(HintBuilder.create()
                .target(chartContainer.findViewById(R.id.f_trips_chart_btn_next))
                .setCircular(true)
                .setOffset(10)
                .setText(R.string.hint_trip_graph_next_text)
                .setSkippable(true)
                .setKey("hsTripGraphsNext")
                .build())
                .add(HintBuilder.create()
                .target(chartContainer.findViewById(R.id.f_trips_chart_charts))
                .setCircular(false)
                .setOffset(-16)
                .setText(R.string.hint_trip_graph_diagram_text)
                .setSkippable(true)
                .setKey("hsTripGraphsDiagram")
                .build())
                .start();
    }

    // ************* EVENT HANDLERS ****************

    private void onEventsLoaded(final Paged data, final AuthException error) {
        // This network callback can arrive after the fragment has detached, and then it is
        // dropped.
        if (getContext() == null) {
            return;
        }

        // Stops the pull-to-refresh spinner on every outcome, including errors. refreshLayout can
        // still be null if the response lands before setupViews has run.
        if (refreshLayout != null && refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }

        if (error != null) {
            host.showError(error.toUserMessage(getContext()));
            return;
        }

        // A null page or null content is shown as a generic network error, not as an empty list.
        if (data == null || data.content == null) {
            host.showError(getString(R.string.err_network));
            return;
        }

        // Raw entries are converted and written to the local box before the list is rebuilt. The
        // list therefore always comes from the store, with the current filters applied, and not
        // from the response itself.
        ArrayList<EventEntry> events = new ArrayList<>();
        for (Object next : data.content) {
            events.add(EventEntry.fromRaw((EventEntryRaw) next));
        }
        App.getBoxStore().boxFor(EventEntry.class).put(events);

        reloadEvents();

        // The flag is set right after posting the request, so later refreshes do not repeat the
        // open-authorization check.
        if (!authorizationChecked) {
            ViewUtils.runOnMainThread(this::loadOpenAuthorizations);
            authorizationChecked = true;
        }

        loadStops();
    }

    private void onStopsLoaded(final Paged data, final AuthException error) {

        // On failure, a retry action is offered only while the fragment is at least STARTED, so no
        // message pops up for a screen in the background. On success, the stops are replaced on a
        // background transaction.
        if (error != null || data == null) {

            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                host.showActionMessage(R.string.err_load_stops, this::loadStops);
            }
        } else {

            App.getBoxStore().runInTxAsync(() -> storeServiceStops(data), null);
        }
    }

    /**
     * Runs inside runInTxAsync, so the removeAll and the put commit as one transaction and the
     * full stop set is replaced, not merged.
     */
    private static void storeServiceStops(Paged data) {

        App.getBoxStore().boxFor(ServiceStopRaw.class).removeAll();

        App.getBoxStore().boxFor(ServiceStopRaw.class).put(data.content);
    }

    private void onOpenAuthorizationsLoaded(final Paged data, final AuthException error) {

        if (getContext() == null) {
            return;
        }

        // The request asks for at most one OPEN AUTHORIZATION event, so any non-empty result means
        // a debt exists and the user is offered the debt dialog.
        if (error == null && data != null && data.content != null && data.content.size() > 0) {
            if (headerDrawer != null) {
                host.showActionMessage(R.string.msg_debt_found, this::showDebtDialog);
            }
        }
    }

    private void clearFilterTag() {
        filterContainer.setTag(null);
    }

    /**
     * Called on each animation frame; it writes the animated height into the layout params and
     * requests a new layout so the panel shrinks visibly.
     */
    private void onFilterHideUpdate(ValueAnimator animation) {
        int value = (int) animation.getAnimatedValue();
        filterContainer.getLayoutParams().height = value;
        filterContainer.requestLayout();
    }

    private void refreshData() {

        if (getContext() == null) {
            return;
        }

        // When cached events exist, the list is first filled from the store so it shows data at
        // once while the network request runs.
        if (hasEvents()) {

            reloadEvents();
        }

        refreshLayout.setRefreshing(true);

        reloadTrips();
    }

    private void reloadTrips() {

        // Pull-to-refresh calls this directly, which skips the local reload that refreshData does
        // first.
        RetrofitClient.ApiCallback<Paged<EventEntryRaw>> callback = this::onEventsLoaded;
        RetrofitClient.getInstance().getEventsPaged(null, null, null, DEFAULT_LIMIT, callback);
    }

    private void loadStops() {

        // The stops download is throttled: for example, with 2 days since the stored load time,
        // diff is 2 and the method returns; with 3 or more days it fetches again.
        long lastLoadTime = Prefs.getLong("lastStopsLoadTime");

        int diff = DateComparator.daysBetween(lastLoadTime, new Date().getTime());

        if (diff < 3) {

            return;
        }

        RetrofitClient.ApiCallback<Paged<ServiceStopRaw>> callback = this::onStopsLoaded;

        String sCityId;

        // The city id comes from settings, and the Prefs value under s11 is used only when
        // settings has none. A non-empty value must be numeric, or Long.parseLong throws
        // NumberFormatException.
        if (TextUtils.isEmpty(SettingsManager.getInstance().getCityServerId())) {
            sCityId = Prefs.getString("s11");
        } else {

            sCityId = SettingsManager.getInstance().getCityServerId();
        }

        Long cityId = TextUtils.isEmpty(sCityId) ? null : Long.parseLong(sCityId);
        RetrofitClient.getInstance().getServiceStops(cityId, callback);
    }

    private void reloadEvents() {

        if (getContext() == null) {
            return;
        }

        // Builds one local query from whichever filters are set. hasFilters records whether any
        // filter actually changed the query, and that decides both the empty-list message and
        // whether the synthetic entry is added.
        QueryBuilder<EventEntry> sq = App.getBoxStore().boxFor(EventEntry.class).query();

        boolean hasFilters = false;
        if (startDate != null) {

            sq = sq.greaterOrEqual(EventEntryEntityInfo.sortDateProperty, startDate);
            hasFilters = true;
        }
        if (endDate != null) {

            sq = sq.lessOrEqual(EventEntryEntityInfo.sortDateProperty, endDate);
            hasFilters = true;
        }
        if (!TextUtils.isEmpty(accountFilter)) {

            // The account filter holds a display name, so it is matched case-insensitively to an
            // Account. If no account matches, or its id is not positive, the filter is silently
            // ignored and hasFilters stays as it was.
            Account account = App.getBoxStore().boxFor(Account.class).query()
                    .equal(AccountFields.nameProperty, accountFilter, QueryBuilder.StringOrder.CASE_INSENSITIVE).build().findFirst();
            if (account != null && account.getId() > 0) {

                sq = sq.equal(EventEntryEntityInfo.accountIdProperty, account.getId());
                hasFilters = true;
            }
        }
        if (!TextUtils.isEmpty(tagFilter)) {

            sq = sq.equal(EventEntryEntityInfo.fareNameProperty, tagFilter, QueryBuilder.StringOrder.CASE_INSENSITIVE);
            hasFilters = true;
        }
        if (!TextUtils.isEmpty(actionFilter)) {

            // The spinner holds a localized label, which is mapped back to its action code; an
            // unknown label gives null and adds no condition.
            String code = EventEntry.actionCodeForLabel(getContext(), actionFilter);
            if (code != null) {

                sq = sq.equal(EventEntryEntityInfo.actionProperty, code, QueryBuilder.StringOrder.CASE_INSENSITIVE);
                hasFilters = true;
            }
        }

        List<EventEntry> events = sq.order(EventEntryEntityInfo.sortDateProperty, QueryBuilder.DESCENDING | QueryBuilder.NULLS_LAST).build().find();

        // Only on an unfiltered list with extended events enabled: when some TAP event is still
        // OPEN, a synthetic AUTHORIZATION entry marked as the open-tap group is put at the top.
        if (!hasFilters && SettingsManager.getInstance().isExtendedEvents()) {

            EventEntry tap = App.getBoxStore().boxFor(EventEntry.class).query()
                    .equal(EventEntryEntityInfo.actionProperty, "TAP", QueryBuilder.StringOrder.CASE_INSENSITIVE).and()
                    .equal(EventEntryEntityInfo.statusProperty, "OPEN", QueryBuilder.StringOrder.CASE_INSENSITIVE).build().findFirst();

            if (tap != null) {

                EventEntry open = new EventEntry();
                open.isOpenTapGroup = true;
                open.setActionCode("AUTHORIZATION");
                events.add(0, open);
            }
        }

        // The adapter is null until setupViews runs, but the empty-label text is still chosen
        // below.
        if (eventsAdapter != null) {

            eventsAdapter.replaceAllItems(events);
        }

        // The empty text is set only when nothing was found. It tells "no match for the filters"
        // apart from "no events at all", and the ListView shows it through setEmptyView.
        if (events.size() == 0 && hasFilters) {
            emptyLabel.setText(R.string.err_no_events_found);
        } else if (events.size() == 0) {
            emptyLabel.setText(R.string.err_no_events);
        }

    }

    private boolean hasEvents() {
        return App.getBoxStore().boxFor(EventEntry.class).count() > 0;
    }

    /**
     * Frame callback for the chart expand and collapse animation; it drives the container height
     * in the same way as the filter animations.
     */
    private void onChartAnimationUpdate(ValueAnimator animation) {
        int value = (int) animation.getAnimatedValue();
        chartContainer.getLayoutParams().height = value;
        chartContainer.requestLayout();
    }

    private void onChartNext(View v) {

        // Acts as a toggle: on the route chart (mode 1) it switches to the expense chart, and on
        // the expense chart (mode 2) it switches back. Mode 0 does nothing.
        switch (chartMode) {
            case 1:
                showExpenseChart();
                break;
            case 2:
                showRouteChart();
                break;
        }
    }

    private void onChartPrev(View v) {

        // Does the same as onChartNext, because only two charts exist, so going backward and
        // forward both swap them.
        switch (chartMode) {
            case 1:
                showExpenseChart();
                break;
            case 2:
                showRouteChart();
                break;
        }
    }

    private void onBannerClick(View v) {

        // The banner is visible only while the filter is open, so a tap on it closes the filter by
        // unchecking the button, which fires onFilterToggled.
        if (filterButton.isChecked()) {
            filterButton.setChecked(false);
        }
    }

    private void onFilterShowUpdate(ValueAnimator animation) {
        int value = (int) animation.getAnimatedValue();
        filterContainer.getLayoutParams().height = (int) value;
        filterContainer.requestLayout();
    }

    /**
     * DatePicker gives a zero-based month, which Calendar.MONTH also expects, so the value is
     * copied as is. Time-of-day fields keep the current time until startOrEndOfDay moves the date
     * to the start of the day.
     */
    private void onStartDateSet(View v, android.widget.DatePicker datePicker, int year,
                                int month, int day) {

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);

        Date date = ViewUtils.startOrEndOfDay(cal.getTime(), true);
        // The chosen Date is kept as the clicked view's tag, and pickStartDate reopens the picker
        // at that date next time.
        v.setTag(date);
        periodStartField.setText(DateFormatter.formatLocalDate(date));
    }

    private void onEndDateSet(View v, android.widget.DatePicker datePicker, int year,
                              int month, int day) {

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);

        // The end bound uses startOrEndOfDay with false, the opposite flag to the start bound, so
        // the selected end day is counted as a full day.
        Date date = ViewUtils.startOrEndOfDay(cal.getTime(), false);
        v.setTag(date);
        periodEndField.setText(DateFormatter.formatLocalDate(date));
    }

    private void onClearClick(View v) {
        clearFilters();
    }

    @Override
    public void onEventSelected(EventEntry event) {
        // Opens the details dialog as a child fragment, so its results come back through the
        // FromDialogEventDetails callbacks on this fragment.
        EventDetailsDialog.newInstance(event.getEventId(), true).show(getChildFragmentManager(), EventDetailsDialog.class.getSimpleName());
    }

    @Override
    public void onAppeal(long eventIngoingId) {

        host.showFavoriteId(eventIngoingId);
    }

    private void captureListHeight() {

        // Posted from setupViews so it runs after layout, when the list container has a real
        // height. That height becomes the chart's expand height.
        chartHeight = refreshLayout.getHeight();
    }

    private void onFilterToggled(CompoundButton b, boolean checked) {

        if (checked) {

            showFilter();
        } else {

            hideFilter();
        }
    }

    private void onChartToggled(CompoundButton b, boolean checked) {

        toggleChart(checked);
    }

    private void onApplyClick(View v) {

        applyFilters();
    }

    private void applyFilters() {

        // Each filter is first reset to null and then set only from a field that shows text and
        // carries a Date tag, so clearing a field's text removes its bound even if a stale tag
        // remains.
        startDate = null;

        if (!TextUtils.isEmpty(periodStartField.getText())
                && periodStartField.getEditTextTag() != null) {

            startDate = (Date) periodStartField.getEditTextTag();
        }
        endDate = null;
        if (!TextUtils.isEmpty(periodEndField.getText())
                && periodEndField.getEditTextTag() != null) {

            endDate = (Date) periodEndField.getEditTextTag();
        }

        String action = actionSpinner.getText();
        // Empty text or the "all" sentinel both mean "no filter" for each spinner.
        if (TextUtils.isEmpty(action) || allActionValue.equals(action)) {
            action = null;
        }
        actionFilter = action;

        String tag = tagSpinner.getText();
        if (TextUtils.isEmpty(tag) || allTagValue.equals(tag)) {
            tag = null;
        }
        tagFilter = tag;

        String account = accountSpinner.getText();
        if (TextUtils.isEmpty(account) || allAccountValue.equals(account)) {
            account = null;
        }
        accountFilter = account;

        // When nothing is selected, this goes through clearFilters so the controls are reset too.
        // Otherwise the panel is closed and the list is reloaded 100 ms later.
        if (startDate == null && endDate == null && actionFilter == null && tagFilter == null && accountFilter == null) {
            clearFilters();
        } else {

            ViewUtils.runOnMainThread(this::uncheckFilterButton);

            ViewUtils.postDelayedOnMain(this::reloadEvents, 100);
        }
    }

    private void hideFilter() {
        // The banner fades out while the panel collapses from its measured height to 0 over 250
        // ms.
        ViewUtils.fadeToVisibility(bannerLayout, View.INVISIBLE);
        ValueAnimator va = android.animation.ValueAnimator.ofInt(filterHeight, 0);
        va.setDuration(250);
        va.setInterpolator(new android.view.animation.AccelerateInterpolator());
        va.addUpdateListener(this::onFilterHideUpdate);
        va.start();
        // Clears the container's tag once the collapse has started; posting to the main thread
        // keeps it in order with the animation start.
        ViewUtils.runOnMainThread(this::clearFilterTag);

    }

    private void uncheckFilterButton() {
        filterButton.setChecked(false);
    }

    /**
     * Resets both the applied filters and every control, closes the panel and rebuilds the list
     * unfiltered. This is used by the Clear button and by an Apply with nothing selected.
     */
    private void clearFilters() {

        startDate = null;
        endDate = null;
        actionFilter = null;
        accountFilter = null;
        tagFilter = null;

        periodStartField.setText(null);
        periodEndField.setText(null);
        actionSpinner.select(allActionValue);
        accountSpinner.select(allAccountValue);
        tagSpinner.select(allTagValue);

        ViewUtils.runOnMainThread(this::uncheckFilterButton);

        ViewUtils.runOnMainThread(this::reloadEvents);
    }

    private void showFilter() {

        // The stub can be inflated only once, so the whole control setup is guarded by
        // filterContainer being null and runs on the first open only.
        if (getView() == null) {
            return;
        }
        if (filterContainer == null) {
            ViewStub filterStub = getView().findViewById(R.id.f_trips_filter_container);
            filterContainer = (LinearLayout) filterStub.inflate();

            periodStartField = filterContainer.findViewById(R.id.f_trips_filter_period_start);
            periodStartField.setReadonly(true);
            periodStartField.setText(null);
            periodStartField.setLabel(R.string.f_trips_filter_period_start);
            // The date fields are read-only; tapping one opens a date picker through the shared
            // click listeners, not the keyboard.
            periodStartField.setOnClickListener(startClickListener);

            periodEndField = filterContainer.findViewById(R.id.f_trips_filter_period_end);
            periodEndField.setReadonly(true);
            periodEndField.setText(null);
            periodEndField.setLabel(R.string.f_trips_filter_period_end);
            periodEndField.setOnClickListener(endClickListener);

            allActionValue = getString(R.string.f_trips_filter_spinner_action_value_all);
            actionSpinner = filterContainer.findViewById(R.id.f_trips_filter_action);
            actionSpinner.setLabel(R.string.f_trips_filter_action_label);
            // Each spinner starts with only its "all" entry, and populateFilters replaces that
            // list with values taken from stored events.
            actionSpinner.setValues(Collections.singletonList(allActionValue));

            allAccountValue = getString(R.string.f_trips_filter_spinner_account_value_all);
            accountSpinner = filterContainer.findViewById(R.id.f_trips_filter_account);
            accountSpinner.setLabel(R.string.f_trips_filter_account_label);
            accountSpinner.setValues(Collections.singletonList(allAccountValue));

            allTagValue = getString(R.string.f_trips_filter_spinner_tag_value_all);
            tagSpinner = filterContainer.findViewById(R.id.f_trips_filter_tag);
            tagSpinner.setLabel(R.string.f_trips_filter_tag_label);
            tagSpinner.setValues(Collections.singletonList(allTagValue));

            CommonButtonImage btnApply = filterContainer.findViewById(R.id.f_trips_filter_btn_apply);
            btnApply.setColorFore(Color.WHITE);
            btnApply.setColorBg(SettingsManager.getInstance().getPrimaryDarkColor());
            btnApply.setOnClickListener(this::onApplyClick);

            CommonButtonImage btnClear = filterContainer.findViewById(R.id.f_trips_filter_btn_clear);
            btnClear.setColorFore(Color.WHITE);
            btnClear.setColorBg(SettingsManager.getInstance().getPrimaryDarkColor());
            btnClear.setOnClickListener(this::onClearClick);
            populateFilters();
        }

        // Measures the panel once at the list's exact width with unlimited height to get its
        // natural height, which is both the target of the open animation and the start of the
        // close animation.
        if (filterHeight == 0) {
            int wSpec = View.MeasureSpec.makeMeasureSpec(refreshLayout.getWidth(), View.MeasureSpec.EXACTLY);
            int hSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            filterContainer.measure(wSpec, hSpec);
            filterHeight = filterContainer.getMeasuredHeight();
        }
        ViewUtils.fadeToVisibility(bannerLayout, View.VISIBLE);
        ValueAnimator va = ValueAnimator.ofInt(0, filterHeight);
        va.setDuration(250);
        va.setInterpolator(new android.view.animation.DecelerateInterpolator());
        va.addUpdateListener(this::onFilterShowUpdate);
        va.start();

        // Records in Prefs, under hsTripFilter, that the filter panel has been opened.
        Prefs.putBoolean("hsTripFilter", true);
    }

    private void populateFilters() {

        if (getContext() == null) {
            return;
        }

        // Account choices come from account ids that appear on stored events. The matching Account
        // records are loaded by id and sorted by their natural order, and accounts without a name
        // are left out.
        long[] accountIds = App.getBoxStore().boxFor(EventEntry.class).query()
                .notEqual(EventEntryEntityInfo.accountIdProperty, 0L).build().property(EventEntryEntityInfo.accountIdProperty).distinct().findLongs();
        if (accountIds != null && accountIds.length > 0) {

            List<Account> accounts = App.getBoxStore().boxFor(Account.class).get(accountIds);
            if (accounts.size() > 0) {
                Collections.sort(accounts);
                List<String> accountNames = new ArrayList<>();
                accountNames.add(allAccountValue);
                for (Account next : accounts) {
                    if (!TextUtils.isEmpty(next.getName())) {

                        accountNames.add(next.getName());
                    }
                }
                // The "all" entry is added first, so it stays at the top of the sorted account
                // names.
                accountSpinner.setValues(accountNames);
                accountSpinner.select(allAccountValue);
            }
        }

        // Tag choices are the distinct fare names in stored events, with empty names dropped. They
        // are sorted first and then the "all" entry is put at index 0.
        String[] tags = App.getBoxStore().boxFor(EventEntry.class).query()
                .build().property(EventEntryEntityInfo.fareNameProperty).distinct().findStrings();
        if (tags != null && tags.length > 0) {

            List<String> tagNames = new ArrayList<>();
            for (String next : tags) {
                if (!TextUtils.isEmpty(next)) {
                    tagNames.add(next);
                }
            }
            if (tagNames.size() > 0) {

                Collections.sort(tagNames);
                tagNames.add(0, allTagValue);

                tagSpinner.setValues(tagNames);
                tagSpinner.select(allTagValue);
            }
        }

        // Actions are not read from the store. Every known action code is turned into its
        // localized label through a temporary entry, and reloadEvents maps the selected label back
        // to a code.
        List<String> actionNames = new ArrayList<>();
        for (String next : EventEntry.allActionCodes()) {
            EventEntry template = new EventEntry();
            template.setActionCode(next);
            actionNames.add(template.getActionLabel(getContext()));
        }
        Collections.sort(actionNames);
        actionNames.add(0, allActionValue);
        actionSpinner.setValues(actionNames);
        actionSpinner.select(allActionValue);
    }

    /**
     * Initialized with the fragment and shared by every inflation of the start field.
     */
    private final View.OnClickListener startClickListener = v -> pickStartDate(v);

    private void pickStartDate(View v) {

        DatePickerDialog.OnDateSetListener listener = (view, year, month, dayOfMonth) ->
                onStartDateSet(v, view, year, month, dayOfMonth);

        if (getActivity() != null) {

            // The picker opens at the date previously stored on the view's tag; with no tag the
            // cast gives null.
            ViewUtils.showDatePicker(getActivity(), (Date) v.getTag(), listener);
        }
    }

    private final View.OnClickListener endClickListener = v -> pickEndDate(v);

    private void pickEndDate(View v) {

        DatePickerDialog.OnDateSetListener listener = (view, year, month, dayOfMonth) ->
                onEndDateSet(v, view, year, month, dayOfMonth);

        if (getActivity() != null) {

            ViewUtils.showDatePicker(getActivity(), (Date) v.getTag(), listener);
        }
    }

    private void toggleChart(boolean doShow) {

        if (getContext() == null || getView() == null) {
            return;
        }
        // The chart stub is inflated once, on the first toggle, and its controls are wired only
        // then.
        if (chartContainer == null) {
            ViewStub chartStub = getView().findViewById(R.id.f_trips_chart_container);
            chartContainer = (LinearLayout) chartStub.inflate();

            periodSelector = chartContainer.findViewById(R.id.f_trips_chart_period);

            CommonButtonImage btnNext = chartContainer.findViewById(R.id.f_trips_chart_btn_next);
            btnNext.setColorFore(SettingsManager.getInstance().getAccentColor());
            btnNext.setOnClickListener(this::onChartNext);

            CommonButtonImage btnPrev = chartContainer.findViewById(R.id.f_trips_chart_btn_prev);
            btnPrev.setColorFore(SettingsManager.getInstance().getAccentColor());
            btnPrev.setOnClickListener(this::onChartPrev);
        }
        if (doShow) {

            // The name says oldest, but the value is whatever findLatestDebit returns. When such
            // an event exists, the period selector opens on a year view at that event's date; when
            // none exists, the selector is left as it is.
            EventEntry oldest = findLatestDebit();
            if (oldest != null) {

                periodSelector.setPeriod(ChartPeriod.YEAR);
                periodSelector.setExpanded(true);
                periodSelector.setDate(oldest.getEventDate());
            }
        }
        if (chartHeight == 0) {
            int wSpec = View.MeasureSpec.makeMeasureSpec(refreshLayout.getWidth(), View.MeasureSpec.EXACTLY);
            int hSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            chartContainer.measure(wSpec, hSpec);
            chartHeight = chartContainer.getMeasuredHeight();
        }
        final ValueAnimator va;
        if (doShow) {

            va = ValueAnimator.ofInt(0, chartHeight);
        } else {

            va = ValueAnimator.ofInt(chartHeight, 0);
        }
        va.setDuration(300);
        va.setInterpolator(new AccelerateInterpolator());
        va.addUpdateListener(this::onChartAnimationUpdate);
        // Clearing on start of a collapse makes chart null immediately, so canDismiss stops seeing
        // a chart. Rendering on end of an expand means the route chart is built only once the
        // container has its full height, and the hints follow 500 ms later.
        va.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {

                if (!doShow) {

                    ((ViewGroup) chartContainer.findViewById(R.id.f_trips_chart_charts)).removeAllViews();
                    chart = null;
                    chartMode = 0;
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {

                if (doShow) {

                    showRouteChart();
                    ViewUtils.postDelayedOnMain(() -> showChartHints(), 500);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        va.start();
    }

    private void showRouteChart() {

        // Builds a four-level drill-down: a pie by route, then a pie by fare, then monthly columns
        // for the year, then daily columns for a month whose events are sent to showChartEvents.
        chart = ChartBuilder.newBuilder()
                .setChartContainer(chartContainer.findViewById(R.id.f_trips_chart_charts))
                .setTitleView(chartContainer.findViewById(R.id.f_trips_chart_title))
                .setPeriodSelector(periodSelector)
                .setAggregation(AggregationType.SUM)
                .setField(ChartField.ROUTE)
                .setDiagram(ChartDiagramType.PIE)
                .setTitle(getString(R.string.chart_title_trips_by_route))
                .addChild(
                        ChartBuilder.newBuilder()
                                .setAggregation(AggregationType.SUM)
                                .setField(ChartField.FARE)
                                .setDiagram(ChartDiagramType.PIE)
                                .addChild(
                                        ChartBuilder.newBuilder()
                                                .setAggregation(AggregationType.SUM)
                                                .setField(ChartField.MONTH)
                                                .setDiagram(ChartDiagramType.COLUMN)
                                                .setPeriod(ChartPeriod.YEAR)
                                                .addChild(
                                                        ChartBuilder.newBuilder()
                                                                .setAggregation(AggregationType.SUM)
                                                                .setField(ChartField.DAY)
                                                                .setDiagram(ChartDiagramType.COLUMN)
                                                                .setPeriod(ChartPeriod.MONTH)
                                                                .setOnEvents(this::showChartEvents)
                                                                .end()
                                                )
                                                .end()
                                )
                                .end()
                )

                .end()
                .render();
        // Marks the route chart as current, so the next or previous button switches to the expense
        // chart.
        chartMode = 1;
    }

    private void showExpenseChart() {

        // The expense chart reverses the order: monthly columns for the year first, then route and
        // fare pies with totals for a month, and then daily columns whose events go to
        // showChartEvents.
        chart = ChartBuilder.newBuilder()
                .setChartContainer(chartContainer.findViewById(R.id.f_trips_chart_charts))
                .setTitleView(chartContainer.findViewById(R.id.f_trips_chart_title))
                .setPeriodSelector(periodSelector)
                .setAggregation(AggregationType.SUM)
                .setField(ChartField.MONTH)
                .setTotalLabel(getString(R.string.period_month))
                .setPeriod(ChartPeriod.YEAR)
                .setDiagram(ChartDiagramType.COLUMN)
                .setTitle(getString(R.string.chart_title_expenses_by_month))
                .addChild(
                        ChartBuilder.newBuilder()
                                .setAggregation(AggregationType.SUM)
                                .setField(ChartField.ROUTE)
                                .withTotals()
                                .setPeriod(ChartPeriod.MONTH)
                                .setDiagram(ChartDiagramType.PIE)
                                .addChild(
                                        ChartBuilder.newBuilder()
                                                .setAggregation(AggregationType.SUM)
                                                .setField(ChartField.FARE)
                                                .withTotals()
                                                .setDiagram(ChartDiagramType.PIE)
                                                .setPeriod(ChartPeriod.MONTH)
                                                .addChild(
                                                        ChartBuilder.newBuilder()
                                                                .setAggregation(AggregationType.SUM)
                                                                .setField(ChartField.DAY)
                                                                .setDiagram(ChartDiagramType.COLUMN)
                                                                .setPeriod(ChartPeriod.MONTH)
                                                                .withTotals()
                                                                .setOnEvents(this::showChartEvents)
                                                                .end()
                                                )
                                                .end()
                                )
                                .end()
                )
                .end()
                .render();
        // Marks the expense chart as current, so the next or previous button switches back to the
        // route chart.
        chartMode = 2;
    }

    private void showChartEvents(List<EventEntry> events) {

        // Unchecking the chart button collapses the chart panel, and the list then shows exactly
        // the events picked on the chart, ignoring the applied filters, until reloadEvents runs
        // again.
        chartButton.setChecked(false);
        eventsAdapter.replaceAllItems(events);
    }

    /**
     * Returns the first AUTHORIZATION or DEBIT event under the given sort order, or null when the
     * store has none; that null is what keeps the chart button unwired in setupViews.
     */
    private EventEntry findLatestDebit() {
        return App.getBoxStore().boxFor(EventEntry.class).query()
                .equal(EventEntryEntityInfo.actionProperty, "AUTHORIZATION", QueryBuilder.StringOrder.CASE_INSENSITIVE).or()
                .equal(EventEntryEntityInfo.actionProperty, "DEBIT", QueryBuilder.StringOrder.CASE_INSENSITIVE)
                .order(EventEntryEntityInfo.sortDateProperty, QueryBuilder.DESCENDING).build().findFirst();
    }

    private void loadOpenAuthorizations() {

        RetrofitClient.ApiCallback<Paged<EventEntryRaw>> callback = this::onOpenAuthorizationsLoaded;
        // Requests a single OPEN AUTHORIZATION event, because only whether one exists matters in
        // onOpenAuthorizationsLoaded.
        RetrofitClient.getInstance().getEventsPaged("OPEN", Collections.singletonList("AUTHORIZATION"), null, 1, callback);
    }

    private void showDebtDialog() {
        DebtDialogFragment.newInstance(null).show(getChildFragmentManager(), DebtDialogFragment.class.getSimpleName());
    }

    private void showMainMenu() {

        host.showMainMenu(null);
    }

    /**
     * The arguments bundle is empty but attached, so getArguments() returns a bundle and not null.
     */
    public static TripsFragment newInstance() {
        TripsFragment f = new TripsFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    private void setupViews() {

        // Runs from a delayed post, so the view may already be gone.
        if (getView() == null) {
            return;
        }

        refreshLayout = getView().findViewById(R.id.f_trips_list_container);
        refreshLayout.setColorSchemeColors(SettingsManager.getInstance().getPrimaryDarkColor(), SettingsManager.getInstance().getAccentColor());
        // A swipe triggers only the network request; onEventsLoaded then stores the results and
        // rebuilds the list.
        refreshLayout.setOnRefreshListener(this::reloadTrips);

        refreshLayout.post(this::captureListHeight);

        eventList = getView().findViewById(R.id.f_trips_list);
        eventsAdapter = new EventAdapter(eventList.getContext(), this, new ArrayList<>());
        eventList.setAdapter(eventsAdapter);

        emptyLabel = getView().findViewById(R.id.f_trips_label);
        // The empty label is shown by the ListView whenever the adapter is empty, using the text
        // chosen in reloadEvents.
        eventList.setEmptyView(emptyLabel);

        bannerLayout = getView().findViewById(R.id.f_trips_banner);
        bannerLayout.setOnClickListener(this::onBannerClick);

        ViewStub cheaderStub = getView().findViewById(R.id.f_trips_header);
        LinearLayout header = (LinearLayout) cheaderStub.inflate();

        filterButton = header.findViewById(R.id.f_trips_btn_filter);
        filterButton.setColorFore(SettingsManager.getInstance().getAccentColor());
        filterButton.setColorBg(Color.TRANSPARENT);
        filterButton.setOnCheckedChangeListener(this::onFilterToggled);

        chartButton = header.findViewById(R.id.f_trips_btn_chart);
        // The chart toggle is wired only when settings allow charts and at least one authorization
        // or debit event is already stored; otherwise it gets no listener here.
        if (!SettingsManager.getInstance().isHideTripChart() && findLatestDebit() != null) {

            chartButton.setChecked(false);
            chartButton.setVisibility(View.VISIBLE);
            chartButton.setColorFore(SettingsManager.getInstance().getAccentColor());
            chartButton.setColorBg(Color.TRANSPARENT);
            chartButton.setOnCheckedChangeListener(this::onChartToggled);
        }
        // Loading starts 100 ms after setup and the drawer hint 500 ms after, so the hint appears
        // once the header is laid out.
        ViewUtils.postDelayedOnMain(this::refreshData, 100);

        ViewUtils.postDelayedOnMain(this::showDrawerHint, 500);
        headerDrawer.postRunnable(this::showMainMenu);
    }

    @Override
    public void onResume() {
        super.onResume();

        // If the banner was left visible while the filter panel is closed, it is hidden on return.
        if (bannerLayout != null && bannerLayout.getVisibility() == View.VISIBLE) {
            if (filterButton != null && !filterButton.isChecked()) {
                bannerLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public String toString() {

        return getClass().getSimpleName();
    }

    @Override
    public boolean canDismiss() {

        // Back handling: an open filter panel is closed and the back press is consumed.
        if (filterButton != null && filterButton.isChecked()) {
            filterButton.setChecked(false);
            return true;
        }
        if (chartButton != null && chartButton.isChecked()) {

            // While the chart button is checked but the chart is not rendered yet, during the
            // expand animation, the back press is not consumed.
            if (chart == null) {

                return false;
            }
            // A chart showing drill-down details consumes the back press without closing the
            // panel; otherwise the panel is closed by unchecking the chart button.
            if (chart.goBackFromDetails()) {

                return true;
            } else if (chartButton.isChecked()) {
                chartButton.setChecked(false);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDismissed(long requestId) {

    }

    @Override
    public void onDataCleared() {

    }

    @Override
    public void onEventCode(String eventCode) {
        // The event code from the details dialog is shown through the host's error display.
        host.showError(eventCode);
    }

    @Override
    public void onEventClicked(long id) {
        // This dialog callback may arrive after detach or while stopped, so host and lifecycle
        // state are checked before navigating.
        if (host != null && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            host.showFavoriteId(id);
        }
    }
}
