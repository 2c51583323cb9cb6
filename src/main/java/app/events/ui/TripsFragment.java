/*
 * Shows the user's trip events in a list and lets them narrow it with a panel of date, action,
 * account and tag filters. onCreateView posts initViews 300 ms later, which sets up the list and
 * header and then posts refreshTrips, which requests events through RetrofitClient. onTripsLoaded
 * stores the converted events, redraws them and then calls loadStops, which fetches service stops
 * at most once every three days. The filter panel is inflated on the first toggle, applyFilters
 * copies its widgets into five filter fields, and displayFilteredEvents turns those fields into
 * the query behind the list.
 */
package app.events.ui;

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
import android.view.animation.DecelerateInterpolator;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.CommonButtonImage;
import com.garratro.billet.commonlib.control.CommonSpinner;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.HeaderBar;
import com.garratro.billet.commonlib.data.Paged;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.dto.AccountFields;
import com.garratro.billet.commonlib.data.dto.EventEntry;
import com.garratro.billet.commonlib.data.dto.EventEntryRaw;
import com.garratro.billet.commonlib.data.dto.EventEntryEntityInfo;
import com.garratro.billet.commonlib.data.dto.ServiceStopRaw;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.transport.retrofit.AuthException;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.saptco.android.afct.R;

import comparison.DateComparator;
import prefs.Prefs;
import app.tracking.ScreenTracker;
import app.trip.Dismissable;
import app.trip.TicketScreenView;

import io.objectbox.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Acts as the adapter's row-click callback, the host's back-press hook through Dismissable, and
 * the listener for the details sheet it opens.
 */
public class TripsFragment extends Fragment implements EventAdapter.EventSelectListener, Dismissable, EventDetailsSheet.DetailsListener {

    /**
     * Host for errors, navigation and list notifications, resolved in onAttach and nulled in
     * onDetach, so asynchronous callbacks must check the lifecycle before using it.
     */
    private TicketScreenView listener;

    private EventAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;

    private TextView emptyLabel;

    private CommonButtonImage filterButton;
    private LinearLayout banner;
    private LinearLayout filterContainer;
    /**
     * Natural height of the filter panel, measured once in showFilter; 0 means not measured yet.
     * It is the end value of the expand animation and the start value of the collapse.
     */
    private int filterHeight = 0;

    /**
     * A null filter field means no constraint. Only applyFilters and resetFilters write these
     * fields, and displayFilteredEvents reads them.
     */
    private Date periodStartDate = null;
    private CommonText periodStart;
    private Date periodEndDate = null;
    private CommonText periodEnd;
    private String actionFilter = null;
    private CommonSpinner actionSpinner;
    /**
     * Localized "all" entry, set in showFilter and put into the spinner as its first value;
     * applyFilters treats a spinner showing exactly this string as no filter.
     */
    private String allActionValue;
    private String accountFilter = null;
    private CommonSpinner accountSpinner;
    private String allAccountValue;
    private String tagFilter = null;
    private CommonSpinner tagSpinner;
    private String allTagValue;

    private HeaderBar header;

    /**
     * Bound once; the clicked view is passed on as the holder whose tag keeps the chosen Date, so
     * the picker reopens on the last pick.
     */
    private final View.OnClickListener startClickListener = this::showStartDatePicker;
    private final View.OnClickListener endClickListener = this::showEndDatePicker;

    /**
     * Runs only from the panel's Apply button, so the widgets built in showFilter always exist
     * here. A date counts only while its field shows text; a spinner counts only when it is
     * non-empty and not on its "all" entry.
     */
    private void applyFilters() {
        if (!TextUtils.isEmpty(periodStart.getText()) && periodStart.getEditTextTag() != null) {
            periodStartDate = (Date) periodStart.getEditTextTag();
        } else {
            periodStartDate = null;
        }

        if (!TextUtils.isEmpty(periodEnd.getText()) && periodEnd.getEditTextTag() != null) {
            periodEndDate = (Date) periodEnd.getEditTextTag();
        } else {
            periodEndDate = null;
        }

        String action = actionSpinner.getText();
        if (!TextUtils.isEmpty(action) && !allActionValue.equals(action)) {
            actionFilter = action;
        } else {
            actionFilter = null;
        }

        String tag = tagSpinner.getText();
        if (!TextUtils.isEmpty(tag) && !allTagValue.equals(tag)) {
            tagFilter = tag;
        } else {
            tagFilter = null;
        }

        String account = accountSpinner.getText();
        if (!TextUtils.isEmpty(account) && !allAccountValue.equals(account)) {
            accountFilter = account;
        } else {
            accountFilter = null;
        }

        // Applying with nothing selected behaves exactly like Clear. Otherwise unchecking the
        // button collapses the panel through onFilterToggled, and the filtered list is drawn 100
        // ms later.
        if (periodStartDate == null && periodEndDate == null && actionFilter == null && tagFilter == null && accountFilter == null) {
            resetFilters();
        } else {
            ViewUtils.runOnMainThread(this::uncheckFilterButton);
            ViewUtils.postDelayedOnMain(this::displayFilteredEvents, 100L);
        }
    }

    /**
     * setText(null) leaves the holders' Date tags in place, but applyFilters ignores a tag once
     * its field is empty. That keeps a later Apply from silently reusing a cleared date.
     */
    private void resetFilters() {
        periodStartDate = null;
        periodEndDate = null;
        actionFilter = null;
        accountFilter = null;
        tagFilter = null;
        periodStart.setText(null);
        periodEnd.setText(null);
        actionSpinner.setSelectedValue(allActionValue);
        accountSpinner.setSelectedValue(allAccountValue);
        tagSpinner.setSelectedValue(allTagValue);
        ViewUtils.runOnMainThread(this::resetFilterButton);
        ViewUtils.runOnMainThread(this::displayFilteredEvents);
    }

    /**
     * Runs 300 ms after onCreateView and quits if the view is already gone. filterButton stays
     * null until the header stub is inflated here, which is why canDismiss and onResume check it
     * for null.
     */
    private void initViews() {
        if (getView() == null) {
            return;
        }
        swipeRefresh = getView().findViewById(R.id.f_trips_list_container);
        swipeRefresh.setColorSchemeColors(SettingsManager.getInstance().getPrimaryDarkColor(), SettingsManager.getInstance().getAccentColor());
        swipeRefresh.setOnRefreshListener(this::loadTrips);

        ListView lvPayments = getView().findViewById(R.id.f_trips_list);
        adapter = new EventAdapter(lvPayments.getContext(), this, new ArrayList<>());
        lvPayments.setAdapter(adapter);
        emptyLabel = getView().findViewById(R.id.f_trips_label);
        // The label only shows while the adapter is empty; displayFilteredEvents picks its text.
        lvPayments.setEmptyView(emptyLabel);

        banner = getView().findViewById(R.id.f_trips_banner);
        banner.setOnClickListener(this::onBannerClicked);

        //Header
        ViewStub headerStub = getView().findViewById(R.id.f_trips_header);
        LinearLayout headerLayout = (LinearLayout) headerStub.inflate();
        filterButton = headerLayout.findViewById(R.id.f_trips_btn_filter);

        filterButton.setColorFore(SettingsManager.getInstance().getAccentColor());
        filterButton.setColorBg(Color.TRANSPARENT);
        filterButton.setOnCheckedChangeListener(this::onFilterToggled);

        // A further 100 ms delay, so the first load starts about 400 ms after the view is created.
        ViewUtils.postDelayedOnMain(this::refreshTrips, 100L);
    }

    /**
     * Collapses the panel from filterHeight to 0 over 250 ms with acceleration while the banner
     * fades out, then clears the container's tag.
     */
    private void hideFilter() {
        ViewUtils.fadeToVisibility(banner, View.INVISIBLE);

        ValueAnimator animation = ValueAnimator.ofInt(filterHeight, 0);
        animation.setDuration(250L);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.addUpdateListener(this::updateFilterHeight);
        animation.start();
        ViewUtils.runOnMainThread(this::clearBannerTag);
    }

    /**
     * Unchecking fires onFilterToggled, which collapses the panel.
     */
    private void uncheckFilterButton() {
        filterButton.setChecked(false);
    }

    private void resetFilterButton() {
        filterButton.setChecked(false);
    }

    /**
     * The banner is visible only while the panel is open, so tapping it closes the panel through
     * the same toggle path.
     */
    private void onBannerClicked(View v) {
        if (filterButton.isChecked()) {
            filterButton.setChecked(false);
        }
    }

    /**
     * Every setChecked call on the filter button ends here, so this is the single point that
     * expands or collapses the panel.
     */
    private void onFilterToggled(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            showFilter();
        } else {
            hideFilter();
        }
    }

    /**
     * When the box check passes, events already held locally are drawn at once. The refresh
     * spinner then shows until onTripsLoaded stops it.
     */
    private void refreshTrips() {
        if (getContext() == null) {
            return;
        }
        if (App.getBoxStore().boxFor(EventEntry.class).count() > 0L) {
            displayFilteredEvents();
        }
        swipeRefresh.setRefreshing(true);
        loadTrips();
    }

    private void clearBannerTag() {
        filterContainer.setTag(null);
    }

    /**
     * Called on every frame of the collapse animation; each frame's value becomes the container
     * height and forces a relayout.
     */
    private void updateFilterHeight(ValueAnimator animation) {
        int value = (Integer) animation.getAnimatedValue();
        filterContainer.getLayoutParams().height = value;
        filterContainer.requestLayout();
    }

    /**
     * Results that arrive after the screen has stopped or lost its context are dropped, so neither
     * listener nor getString is used on a dead screen. An AuthException shows its own message and
     * a missing page shows the generic network error. Both return before loadStops, so stops are
     * only fetched after events load successfully.
     */
    private void onTripsLoaded(Paged<EventEntryRaw> events, AuthException error) {
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED) || getContext() == null) {
            return;
        }
        if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
        if (error != null) {
            listener.showError(error.toUserMessage(getContext()));
            return;
        }

        if (events == null || events.content == null) {
            listener.showError(getString(R.string.err_network));
            return;
        }
        // Raw entries are converted one by one in server order before being handed to the box, and
        // the list is then redrawn from the store rather than from this list.
        List<EventEntry> fullList = new ArrayList<>();
        for (EventEntryRaw evn : events.content) {
            fullList.add(EventEntry.fromRaw(evn));
        }
        App.getBoxStore().boxFor(EventEntry.class).put(fullList);
        displayFilteredEvents();
        loadStops();
    }


    /**
     * Static, so the runnable built in onStopsLoaded captures only the page and no reference to
     * the fragment.
     */
    private static void storeServiceStops(Paged<ServiceStopRaw> stops) {
        App.getBoxStore().boxFor(ServiceStopRaw.class).removeAll();
        App.getBoxStore().boxFor(ServiceStopRaw.class).put(stops.content);
    }

    /**
     * On failure the retry is offered only while the screen is started. A retry runs loadStops
     * again, including its three-day check.
     */
    private void onStopsLoaded(Paged<ServiceStopRaw> stops, AuthException authException) {
        if (authException != null || stops == null) {
            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                listener.showErrorWithRetry(R.string.err_load_stops, this::loadStops);
            }
        } else {
            Runnable doWork = () -> storeServiceStops(stops);

            App.getBoxStore().runInTxAsync(doWork, null);
        }
    }

    /**
     * DatePicker months are zero-based, as Calendar.MONTH expects, so they pass through unchanged;
     * picking month 2, day 5 means March 5. The time of day starts as now and is then normalized
     * with the true flag.
     */
    private void onStartDateSet(View startDateHolder, DatePicker view, int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();

        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        Date date = ViewUtils.startOrEndOfDay(calendar.getTime(), true);

        // The tag carries the real Date for the picker and applyFilters, and the text is only its
        // formatted display.
        startDateHolder.setTag(date);
        periodStart.setText(DateFormatter.formatLocalDate(date));
    }

    /**
     * The first open passes a null initial date because the holder has no tag yet. Nothing opens
     * while the fragment has no activity.
     */
    private void showStartDatePicker(View startDateHolder) {
        DatePickerDialog.OnDateSetListener listener1 = (view, year, month, dayOfMonth) -> onStartDateSet(startDateHolder, view, year, month, dayOfMonth);
        if (getActivity() != null) {
            ViewUtils.showDatePicker(getActivity(), (Date) startDateHolder.getTag(), listener1 );
        }
    }

    private void onEndDateSet(View endDateHolder, DatePicker view, int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        // Same as the start date except for the false flag, so the end bound is normalized
        // differently from the start bound.
        Date date = ViewUtils.startOrEndOfDay(calendar.getTime(), false);
        endDateHolder.setTag(date);
        periodEnd.setText(DateFormatter.formatLocalDate(date));
    }

    private void showEndDatePicker(View endDateHolder) {
        DatePickerDialog.OnDateSetListener listener1 = (view, year, month, dayOfMonth) -> onEndDateSet(endDateHolder, view, year, month, dayOfMonth);
        if (getActivity() != null) {
            ViewUtils.showDatePicker(getActivity(), (Date) endDateHolder.getTag(), listener1);
        }
    }


    /**
     * Posted through the header in onCreateView to tell the host the list changed, with a null
     * argument.
     */
    private void notifyListener() {
        listener.onListChanged(null);
    }

    private void onApplyClick(View v) {
        applyFilters();
    }

    private void onClearClick(View v) {
        resetFilters();
    }

    /**
     * Same per-frame sizing as updateFilterHeight, used by the expand animation in showFilter.
     */
    private void updateFilterHeightOnShow(ValueAnimator animation) {
        int value = (Integer) animation.getAnimatedValue();
        filterContainer.getLayoutParams().height = value;
        filterContainer.requestLayout();
    }


    /**
     * Also the swipe-to-refresh action. It passes three nulls and 1000 in a single request, and
     * the answer always comes back through onTripsLoaded.
     */
    private void loadTrips() {
        RetrofitClient.ApiCallback<Paged<EventEntryRaw>> done = this::onTripsLoaded;
        RetrofitClient.getInstance().getEventsPaged(null, null, null, 1000, done);
    }

    /**
     * Throttle: with a last load two days ago daysBetween gives 2 and nothing is sent; at three
     * days or more the request goes out.
     */
    private void loadStops() {
        final long lastTime = Prefs.getLong("lastStopsLoadTime");
        int diff = DateComparator.daysBetween(lastTime, new Date().getTime());
        if (diff < 3) {
            return;
        }
        RetrofitClient.ApiCallback<Paged<ServiceStopRaw>> done = this::onStopsLoaded;
        // The settings server id comes first, then the "s11" preference. If both are empty, null
        // is passed; otherwise the id must be numeric, because Long.parseLong throws on anything
        // else.
        String serverId = SettingsManager.getInstance().getCityServerId();
        if (TextUtils.isEmpty(serverId)) {
            serverId = Prefs.getString("s11");
        }

        RetrofitClient.getInstance().getServiceStops(
                (TextUtils.isEmpty(serverId) ? null : Long.parseLong(serverId)),
                done
        );
    }


    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public TripsFragment() {
    }

    /**
     * Always attaches an empty Bundle; this fragment reads no arguments.
     */
    public static TripsFragment newInstance() {
        TripsFragment fragment = new TripsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Starts from all stored events and adds one condition per active filter. hasFilter records
     * whether any condition was actually added, and it decides both the empty-list text and
     * whether the open-group row may appear.
     */
    private void displayFilteredEvents() {
        if (getContext() == null) {
            return;
        }
        QueryBuilder<EventEntry> eventQueryBuilder = App.getBoxStore().boxFor(EventEntry.class).query();
        boolean hasFilter = false;
        if (periodStartDate != null) {
            eventQueryBuilder = eventQueryBuilder.greaterOrEqual(EventEntryEntityInfo.sortDateProperty, periodStartDate);
            hasFilter = true;
        }

        if (periodEndDate != null) {
            eventQueryBuilder = eventQueryBuilder.lessOrEqual(EventEntryEntityInfo.sortDateProperty, periodEndDate);
            hasFilter = true;
        }

        // The account filter holds a display name, so it is first resolved to an Account
        // case-insensitively. If no account matches or its id is not positive, the account
        // constraint is dropped and the list stays wider instead of empty.
        if (!TextUtils.isEmpty(accountFilter)) {
            Account obAcc = App.getBoxStore().boxFor(Account.class).query()
                    .equal(AccountFields.nameProperty, accountFilter, QueryBuilder.StringOrder.CASE_INSENSITIVE)
                    .build().findFirst();

            if (obAcc != null && obAcc.getId() > 0L) {
                eventQueryBuilder = eventQueryBuilder.equal(EventEntryEntityInfo.accountIdProperty, obAcc.getId());
                hasFilter = true;
            }
        }

        if (!TextUtils.isEmpty(tagFilter)) {
            hasFilter = true;
            eventQueryBuilder = eventQueryBuilder.equal(EventEntryEntityInfo.idTagNameProperty, tagFilter, QueryBuilder.StringOrder.CASE_INSENSITIVE);
        }

        // The spinner shows action labels, so the label is mapped back to its code here. If no
        // code matches, the action constraint is skipped.
        if (!TextUtils.isEmpty(actionFilter)) {
            String actionCode = EventEntry.toActionCode(getContext(), actionFilter);
            if (actionCode != null) {
                eventQueryBuilder = eventQueryBuilder.equal(EventEntryEntityInfo.actionProperty, actionCode, QueryBuilder.StringOrder.CASE_INSENSITIVE);
                hasFilter = true;
            }
        }

        List<EventEntry> result =
                eventQueryBuilder.order(EventEntryEntityInfo.sortDateProperty, QueryBuilder.DESCENDING | QueryBuilder.NULLS_LAST)
                        .build().find();

        // Only on an unfiltered list with extended events. If a matching event exists, a synthetic
        // entry with no stored data, flagged isOpenTapGroup and given the AUTHORIZATION action, is
        // put first in the list.
        if (!hasFilter && SettingsManager.getInstance().isExtendedEvents()) {
            //Проверим, есть ли открытое событие
            EventEntry opened =
                    App.getBoxStore().boxFor(EventEntry.class).query()
                            .equal(EventEntryEntityInfo.actionProperty, "TAP", QueryBuilder.StringOrder.CASE_INSENSITIVE)
                            .and().equal(EventEntryEntityInfo.statusProperty, "OPEN", QueryBuilder.StringOrder.CASE_INSENSITIVE)
                            .build().findFirst();
            if (opened != null) {
                EventEntry opgr = new EventEntry();
                opgr.isOpenTapGroup = true;
                opgr.setAction("AUTHORIZATION");
                result.add(0, opgr);
            }
        }

        // Null until initViews has run.
        if (adapter != null) {
            adapter.updateEvents(result);
        }

        // The text is only chosen when nothing is shown: one message for a filter that matched
        // nothing and another for no events at all.
        if (result.size() == 0 && hasFilter) {
            emptyLabel.setText(R.string.err_no_events_found);
        } else if (result.size() == 0) {
            emptyLabel.setText(R.string.err_no_events);
        }

    }

    /**
     * Runs once, when the panel is first built, so events loaded later add no new accounts or tags
     * to the spinners. Each spinner keeps only its "all" entry when no values are found.
     */
    private void populateFilterSpinners() {
        if (getContext() == null) {
            return;
        }
        long[] acids = App.getBoxStore().boxFor(EventEntry.class).query()
                .notEqual(EventEntryEntityInfo.accountIdProperty, 0L)
                .build()
                .property(EventEntryEntityInfo.accountIdProperty)
                .distinct().findLongs();

        if (acids != null && acids.length > 0) {
            // Accounts are sorted by their own ordering and those with empty names are skipped.
            // The "all" entry goes first.
            List<Account> accounts = App.getBoxStore().boxFor(Account.class).get(acids);

            if (accounts.size() > 0) {
                Collections.sort(accounts);
                List<String> accountNameList = new ArrayList<>();
                accountNameList.add(allAccountValue);
                for (Account acc : accounts) {
                    if (!TextUtils.isEmpty(acc.getName())) {
                        accountNameList.add(acc.getName());
                    }
                }
                accountSpinner.setValues(accountNameList);
                accountSpinner.setSelectedValue(allAccountValue);
            }
        }

        // Empty tag names are dropped. "All" is inserted after sorting so it always heads the
        // list.
        String[] tids =
                App.getBoxStore().boxFor(EventEntry.class).query()
                        .build()
                        .property(EventEntryEntityInfo.idTagNameProperty)
                        .distinct().findStrings();

        if (tids != null && tids.length > 0) {
            List<String> tidList = new ArrayList<>();
            for (String tid : tids) {
                if (!TextUtils.isEmpty(tid)) {
                    tidList.add(tid);
                }
            }

            if (tidList.size() > 0) {
                Collections.sort(tidList);
                tidList.add(0, allTagValue);
                tagSpinner.setValues(tidList);
                tagSpinner.setSelectedValue(allTagValue);
            }
        }

        // A throwaway EventEntry turns each action code into its visible label. The labels are
        // sorted with "all" first, and displayFilteredEvents maps them back to codes.
        List<String> actionList = new ArrayList<>();
        for (String code : EventEntry.getActionCodes()) {
            EventEntry entr = new EventEntry();
            entr.setAction(code);
            actionList.add(entr.getActionLabel(getContext()));
        }
        Collections.sort(actionList);
        actionList.add(0, allActionValue);
        actionSpinner.setValues(actionList);
        actionSpinner.setSelectedValue(allActionValue);
    }

    /**
     * The first call inflates the stub, which can only be inflated once; from then on a non-null
     * filterContainer means the widgets are already wired.
     */
    private void showFilter() {
        if (getView() == null) {
            return;
        }
        if (filterContainer == null) {
            ViewStub filterStub = getView().findViewById(R.id.f_trips_filter_container);
            filterContainer = (LinearLayout) filterStub.inflate();


            periodStart = filterContainer.findViewById(R.id.f_trips_filter_period_start);
            periodStart.setReadonly(true);
            periodStart.setText(null);
            periodStart.setLabel(R.string.f_trips_filter_period_start);
            periodStart.setOnClickListener(startClickListener);

            periodEnd = filterContainer.findViewById(R.id.f_trips_filter_period_end);
            periodEnd.setReadonly(true);
            periodEnd.setText(null);
            periodEnd.setLabel(R.string.f_trips_filter_period_end);
            periodEnd.setOnClickListener(endClickListener);

            allActionValue = getString(R.string.f_trips_filter_spinner_action_value_all);
            actionSpinner = filterContainer.findViewById(R.id.f_trips_filter_action);
            actionSpinner.setLabel(R.string.f_trips_filter_action_label);
            actionSpinner.setValues(Collections.singletonList(allActionValue));

            allAccountValue = getString(R.string.f_trips_filter_spinner_account_value_all);
            accountSpinner = filterContainer.findViewById(R.id.f_trips_filter_account);
            accountSpinner.setLabel(R.string.f_trips_filter_account_label);
            accountSpinner.setValues(Collections.singletonList(allAccountValue));

            allTagValue = getString(R.string.f_trips_filter_spinner_tag_value_all);
            tagSpinner = filterContainer.findViewById(R.id.f_trips_filter_tag);
            tagSpinner.setLabel(R.string.f_trips_filter_tag_label);
            tagSpinner.setValues(Collections.singletonList(allTagValue));

            CommonButtonImage filterApply = filterContainer.findViewById(R.id.f_trips_filter_btn_apply);
            filterApply.setColorFore(Color.WHITE);
            filterApply.setColorBg(SettingsManager.getInstance().getPrimaryDarkColor());
            filterApply.setOnClickListener(this::onApplyClick);

            CommonButtonImage filterClear = filterContainer.findViewById(R.id.f_trips_filter_btn_clear);
            filterClear.setColorFore(Color.WHITE);
            filterClear.setColorBg(SettingsManager.getInstance().getPrimaryDarkColor());
            filterClear.setOnClickListener(this::onClearClick);

            populateFilterSpinners();
        }

        // The panel is measured at the list's exact width with unbounded height to get its natural
        // height. The result is cached for every later open and close.
        if (filterHeight == 0) {

            int widthSpec = View.MeasureSpec.makeMeasureSpec(swipeRefresh.getWidth(), View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            filterContainer.measure(widthSpec, heightSpec);

            filterHeight = filterContainer.getMeasuredHeight();
        }


        ViewUtils.fadeToVisibility(banner, View.VISIBLE);

        // Expands from 0 to the cached height over 250 ms with deceleration, and sets the
        // "hsTripFilter" preference on every open.
        ValueAnimator animation = ValueAnimator.ofInt(0, filterHeight);
        animation.setDuration(250L);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.addUpdateListener(this::updateFilterHeightOnShow);
        animation.start();
        Prefs.putBoolean("hsTripFilter", true);
    }

    /**
     * Opens the details sheet as a child fragment, tagged with the sheet's class name.
     */
    @Override
    public void onEventSelected(EventEntry event) {
        EventDetailsSheet.newInstance(event.getEventId(), true)
                .show(getChildFragmentManager(), EventDetailsSheet.class.getCanonicalName());
    }

    /**
     * Forwards the event id to the host.
     */
    @Override
    public void onAppeal(long eventId) {
        listener.showFavoriteId(eventId);
    }

    @Override
    public void onSheetDismissed(long eventId) {
    }

    /**
     * While the panel is open, the back press is consumed by closing it and true is returned.
     * Otherwise false lets the host handle the press.
     */
    @Override
    public boolean canDismiss() {
        if (filterButton != null && filterButton.isChecked()) {
            filterButton.setChecked(false);
            return true;
        }
        return false;
    }

    /**
     * The host may be the activity or the parent fragment. Without one the fragment cannot work,
     * so it fails fast here.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof TicketScreenView) {
            listener = (TicketScreenView) context;
        } else if (getParentFragment() instanceof TicketScreenView) {
            listener = (TicketScreenView) getParentFragment();
        } else {
            throw new RuntimeException(getClass().getSimpleName()
                    + " can be attached only to " +
                    TicketScreenView.class.getSimpleName() + " implementation.");
        }
        ScreenTracker.track(context);

    }

    /**
     * getView() stays null until this method returns, which is why initViews is posted rather than
     * called directly.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewUtils.debugPrint("ON CREATE VIEW START");
        View view = inflater.inflate(R.layout.fragment_lipa_trips, container, false);
        // A new view has a fresh stub, so the panel from an earlier view must be inflated again.
        filterContainer = null;
        filterHeight = 0;
        ViewGroup box = view.findViewById(R.id.header_inner);
        header = new HeaderBar(
                box,
                getString(R.string.action_drawer_events),
                () -> listener.onHomeRequested()
        );

        header.postRunnable(this::notifyListener);
        ViewUtils.postDelayedOnMain(this::initViews, 300L);
        ViewUtils.debugPrint("ON CREATE VIEW FINISH");
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ViewUtils.debugPrint("ON DESTROY");
    }

    @Override
    public void onDetach() {
        // Dropping the host here is why onTripsLoaded and onStopsLoaded check the lifecycle before
        // calling listener.
        super.onDetach();
        listener = null;
    }

    /**
     * If the banner is left visible while the button is unchecked, it is hidden at once so no
     * overlay stays over the list.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (banner != null && banner.getVisibility() == View.VISIBLE) {
            if (filterButton != null && !filterButton.isChecked()) {
                banner.setVisibility(View.INVISIBLE);
            }
        }
    }


    /**
     * Returns the simple class name, such as "TripsFragment".
     */
    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
