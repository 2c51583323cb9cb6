/*
 * Runs a train ticket search screen, from loading reference data through seat choice to payment.
 * When the view is restored, six startup requests (config, external parameters, passengers,
 * support fields, stations, coaches) run in parallel. Each callback sets its own flag, and the
 * screen unlocks once every flag is set. A search fetches the outbound leg and, for a round trip,
 * the return leg. The chosen trip then goes step by step through the seat dialogs until tickets
 * are locked, reviewed, sent to check3ds, paid in a web dialog and confirmed by order number. The
 * host must implement TicketScreenView, which shows progress, messages and navigation.
 */
package app.search;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.core.util.Predicate;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

import app.dashboard.PaymentWebDialog;
import app.dashboard.ReviewTicketsDialog;
import app.trip.TicketScreenView;
import app.ui.adapter.SavedSearchAdapter;
import binding.FragmentTrainStoreBinding;

import com.garratro.billet.clientv2.PersonProfileDialog;
import com.garratro.billet.clientv2.SeatPickerDialog;
import com.garratro.billet.clientv2.control.ActvStation;
import com.garratro.billet.clientv2.control.TagList;
import com.garratro.billet.clientv2.control.navigation.ItemType;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.calendar.CalendarDialog;
import com.garratro.billet.commonlib.control.CommonButtonRightIcon;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.HeaderBar;
import com.garratro.billet.commonlib.control.TextViewPrimaryDark;
import com.garratro.billet.commonlib.data.Check3dsRequestENR;
import com.garratro.billet.commonlib.data.Paged;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.data.dto.CoachPlaceRaw;
import com.garratro.billet.commonlib.data.dto.CoachRaw;
import com.garratro.billet.commonlib.data.dto.ExternalParameter;
import com.garratro.billet.commonlib.data.dto.SupportField;
import com.garratro.billet.commonlib.data.dto.TrainSavedSearch;
import com.garratro.billet.commonlib.data.dto.UserProfile;
import com.garratro.billet.commonlib.data.dtotrain.Check3dsResponse;
import com.garratro.billet.commonlib.data.dtotrain.LockedTicket;
import com.garratro.billet.commonlib.data.dtotrain.Station;
import com.garratro.billet.commonlib.data.dtotrain.TicketsConfirmRequest;
import com.garratro.billet.commonlib.data.dtotrain.TicketsConfirmResponse;
import com.garratro.billet.commonlib.data.dtotrain.Trip;
import com.garratro.billet.commonlib.data.dtotrain.TripResult;
import com.garratro.billet.commonlib.data.dtotrain.TrainInstanceConfig;
import com.garratro.billet.commonlib.data.dtotrain.TrainPerson;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.transport.retrofit.AuthException;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.garratro.billet.commonlib.utils.Pair;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.saptco.android.afct.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Listens to every dialog in the booking chain, so each dialog reports back here and the fragment
 * opens the next one from that callback.
 */
public class TripSearchFragment extends Fragment implements ReviewTicketsDialog.ReviewListener, SeatPickerDialog.SeatPickerListener, SeatSelectDialog.SeatDialogListener, TripReviewDialog.TripReviewListener, SavedSearchAdapter.SearchListener, PaymentWebDialog.PaymentListener, CalendarDialog.CalendarListener, PersonProfileDialog.PersonProfileListener {

    private final boolean searchEnabled = false;

    /**
     * The API callbacks are kept as fields so registerCallbacks always passes these same method
     * references, and each response lands in its matching handler.
     */
    private final RetrofitClient.ApiCallback<List<CoachRaw>> coachesCallback = this::storeCoaches;

    private final RetrofitClient.ApiCallback<List<SupportField>> supportFieldsCallback = this::storeSupportFields;

    private final RetrofitClient.ApiCallback<Paged<TrainPerson>> passengersCallback = this::handlePassengers;

    /**
     * One flag per startup request; tryFinishLoading goes on only when all six are true, and
     * nothing in this class sets any of them back to false.
     */
    private boolean configLoaded = false;

    private final RetrofitClient.ApiCallback<TrainInstanceConfig> configCallback = this::handleConfig;

    private boolean parametersLoaded = false;

    private final RetrofitClient.ApiCallback<List<Station>> stationsCallback = this::handleStations;

    private final RetrofitClient.ApiCallback<List<ExternalParameter>> parametersCallback = this::handleParameters;
    private boolean passengersLoaded = false;
    private boolean supportFieldsLoaded = false;
    private boolean stationsLoaded = false;
    private boolean coachesLoaded = false;
    /**
     * Set in onAttach and cleared in onDetach; asynchronous handlers check getContext() before
     * they use it.
     */
    private TicketScreenView navigator;
    private ActvStation departureStation;
    private ActvStation destinationStation;
    private CommonText departureDateField;
    private CommonText returnDateField;
    private CheckBox returnCheckBox;
    private CommonButtonRightIcon searchButton;
    private TagList passengerTags;
    private ListView resultsList;
    private final View.OnClickListener searchClickListener = this::onSearchClicked;
    private final View.OnClickListener departureDateClickListener = this::showDepartureDatePicker;
    private final View.OnClickListener returnDateClickListener = this::showReturnDatePicker;
    private final CompoundButton.OnCheckedChangeListener returnToggleListener = this::onReturnToggled;
    /**
     * Stays null while the outbound leg is being picked. It holds the first chosen route, and the
     * return route is appended to it. It is kept across recreation under the key "keyTrip".
     */
    private TripResult selectedTrip = null;
    /**
     * Filled by handleStations, keyed by station id; used to drop stale saved searches, to apply a
     * saved search and by findStation.
     */
    private final Map<String, Station> stationsById = new HashMap<>();
    /**
     * Comes from the 3DS check response and is sent back by onPaymentRedirect to confirm the
     * purchase.
     */
    private String orderNumber;
    /**
     * Both dates are kept at start of day, and onDateSelected and onReturnToggled keep returnDate
     * no earlier than departureDate.
     */
    private Date departureDate;
    private Date returnDate;
    private List<TripResult> outboundTrips;
    private List<TripResult> returnTrips;
    /**
     * Number of selectable days in the calendars, counting today; 15 allows today plus 14 more
     * days. handleConfig replaces it when the config value parses as an integer.
     */
    private int daysAhead = 15;

    /**
     * Ends the loading phase: clears the progress banner, enables the station pickers, prunes
     * saved searches against the loaded stations and lists them. Called from tryFinishLoading and
     * again after the first passenger is created.
     */
    private void finishLoading() {

        if (getContext() == null) {
            return;
        }

        navigator.showProgress(null);

        departureStation.setEnabled(true);
        destinationStation.setEnabled(true);
        TrainSavedSearch.removeInvalid(stationsById);

        resultsList.setAdapter(new SavedSearchAdapter(getContext(), this));

        // A null result means no usable stored lock; onConfirmed treats the same null as an
        // expired lock. Otherwise the user is offered to resume the stored tickets.
        Pair<TripResult, ArrayList<LockedTicket>> lockedTicket = TripResult.loadLockedTickets(getContext());

        if (lockedTicket != null) {
            Runnable callback = () -> showLockedTicketsDialog(lockedTicket);
            navigator.showMessage(R.string.f_train_store_locked_found, callback);
        }
    }

    /**
     * Searches one leg. True means departure to destination on departureDate; false swaps the two
     * stations and uses returnDate. The filter and the no-seat setting are captured now, so the
     * results are parsed with the values used in the request.
     */
    private void performSearch(final boolean outbound) {

        final Predicate<TripResult> filter = TripSearchFragment::isFutureTrip;
        final boolean allowNoSeats = ExternalParameter.isAllowNoSeats();
        RetrofitClient.ApiCallback<List<com.garratro.billet.commonlib.data.dtotrain.TrainResult>> callback = (result, exception) -> handleSearchResults(filter, allowNoSeats, outbound, result, exception);

        searchButton.showLoading();
        passengerTags.setTagsEnabled(false);

        Station departure = (Station) (outbound ? departureStation.getItem() : destinationStation.getItem());
        Station destination = (Station) (outbound ? destinationStation.getItem() : departureStation.getItem());
        // Locale.US keeps the yyyy-MM-dd digits in ASCII even when the device locale would format
        // them otherwise.
        String departureDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(outbound ? this.departureDate : returnDate);

        RetrofitClient.getInstance()
                .searchTrainsDetailed(departure.id, destination.id, departureDate, false, true, allowNoSeats, callback);
        // Always records the search in the outbound direction with the original stations. The
        // return date is included only for a round trip, so both legs of a round trip store the
        // same saved search.
        TrainSavedSearch.replaceSearch(((Station) departureStation.getItem()).id, ((Station) destinationStation.getItem()).id,
                this.departureDate, returnCheckBox.isChecked() ? returnDate : null);
    }

    /**
     * Only the language code "ar" selects the slash format; every other value, including null,
     * uses the local format.
     */
    public static String formatDate(Date date, String lang) {

        return "ar".equals(lang)
                ? DateFormatter.formatSlashDate(date)
                : DateFormatter.formatLocalDate(date);
    }

    /**
     * Caps how many passengers can book a trip step, using the configured maximum with a default
     * of 4.
     */
    private int calcMaxPassengers(Trip trip) {

        long maxPassengers = ExternalParameter.getMaxPassengers(4L);
        Pair<Boolean, Integer> seats = trip.getSeatCounts();

        // When no-seat sales are allowed and the step's seat-count flag is set, the free seat
        // count is ignored and the full cap applies.
        if (ExternalParameter.isAllowNoSeats() && seats.first) return (int) maxPassengers;

        // Otherwise the smaller value wins: a cap of 4 with 2 free seats gives 2, and 10 free
        // seats give 4.
        return (int) Math.min(maxPassengers, seats.second);
    }

    /**
     * Shows the stored locked tickets for review; confirming the review arrives in onConfirmed.
     */
    private void showLockedTicketsDialog(Pair<TripResult, ArrayList<LockedTicket>> lockedTicket) {

        ReviewTicketsDialog
                .newInstance((ArrayList<LockedTicket>) lockedTicket.second)
                .show(getChildFragmentManager(), ReviewTicketsDialog.class.getSimpleName());
    }

    /**
     * Keeps only trips departing strictly after the current moment, so a train leaving right now
     * is dropped.
     */
    private static boolean isFutureTrip(TripResult trip) {
        return trip.departureTime.getTime() > (new Date()).getTime();
    }

    private void searchReturnTrips() {
        performSearch(false);
    }

    /**
     * Shared handler for both legs; outbound decides which result list is filled, and the
     * round-trip chaining depends on it.
     */
    private void handleSearchResults(Predicate<TripResult> filter, boolean withNoSeat, boolean outbound, List result, AuthException exception) {

        // Results that arrive after the fragment drops below STARTED are discarded, so no dialog
        // is shown once state may have been saved.
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED) || getContext() == null) {
            return;
        }
        // By Java precedence this reads as (server error 500) or (null result). A null result gets
        // the neutral message even when a different exception came with it, and other exceptions
        // with a result fall through to the last branch.
        if (exception != null && exception.code == 500 || result == null) {
            navigator.showErrorMessage(R.string.err_server_neutral);
        } else if (exception == null) {
            String lang = getString(R.string.app_lang);
            List<TripResult> trips = TripResult.parseTrips(result, filter, lang, withNoSeat);
            // Trips in the past have already been filtered out, so a list of only past departures
            // also reports that no trains were found.
            if (trips.size() == 0) {
                navigator.showErrorMessage(R.string.msg_no_trains_found);
                searchButton.setEnabled(true);
                return;
            }
            if (outbound) outboundTrips = trips;
            else returnTrips = trips;
            // for a round trip the return leg is searched right after the outbound one
            if (outbound && returnCheckBox.isChecked()) {
                ViewUtils.runOnMainThread(this::searchReturnTrips);
                return;
            }
            // The last leg is done; showReviewDialog picks the outbound or return list depending
            // on whether selectedTrip is set yet.
            searchButton.setEnabled(true);
            showReviewDialog();
            return;

        } else {
            navigator.showError(exception.toUserMessage(getContext()));
        }

        // Reached only by the two error branches, which lets the user search again.
        searchButton.setEnabled(true);


    }

    /**
     * Clears the stored lock date before checkout starts with the tickets that were loaded from
     * storage.
     */
    private void proceedWithLockedTickets(Pair<TripResult, ArrayList<LockedTicket>> lockedTicket) {
        TripResult.clearLockedDate(getContext());
        startCheckout(lockedTicket.second);
    }

    private void openTicketsHistory() {
        if (getContext() != null) {
            if (navigator != null) {
                navigator.navigateToItem(ItemType.TICKETS_HISTORY, false);
            }
        }
    }

    /**
     * Final purchase step. On success the message's callback opens the ticket history, and the
     * stored lock is cleared only then, so a failure leaves it to be resumed.
     */
    private void handlePurchaseResult(TicketsConfirmResponse response, AuthException exception) {

        if (getContext() == null) return;

        navigator.showProgress(null);
        if (exception != null) {
            navigator.showError(exception.toUserMessage(getContext()));
        } else if (response == null) {
            navigator.showErrorMessage(R.string.err_network);
        } else {
            Runnable callback = this::openTicketsHistory;
            navigator.showMessage(R.string.msg_tickets_purchased, callback);
            TripResult.clearLockedDate(getContext());
        }
    }

    /**
     * Replaces the whole local set of coach places with the fresh list. Each place is stamped with
     * its coach id because places are stored flat, without their parent. A failed request keeps
     * the stored places, and the flag is set either way, so it does not hold up loading.
     */
    private void storeCoaches(List<CoachRaw> result, AuthException exception) {

        if (exception != null) {
            AuditEvent.report(exception);
            ViewUtils.logException(exception);
        } else if (result != null) {

            // Clearing first ensures places of coaches missing from the new list do not linger in
            // the store.
            App.getBoxStore().boxFor(CoachPlaceRaw.class).removeAll();

            for (CoachRaw coach : result) {

                if (coach.places == null) continue;

                for (CoachPlaceRaw place : coach.places) {

                    place.coachId = coach.id;
                }

                App.getBoxStore().boxFor(CoachPlaceRaw.class).put(coach.places);
            }
        }

        if (getContext() != null) {

            coachesLoaded = true;
            tryFinishLoading();
        }
    }

    /**
     * Checks inputs in order (departure set, destination set, the two differ, return not before
     * departure) and shows the first failure.
     */
    private void onSearchClicked(View view) {

        if (departureStation.getItem() == null) {
            navigator.showErrorMessage(R.string.err_departure_not_selected);
            return;
        }
        if (destinationStation.getItem() == null) {
            navigator.showErrorMessage(R.string.err_destination_not_selected);
            return;
        }
        if (departureStation.getItem().equals(destinationStation.getItem())) {
            navigator.showErrorMessage(R.string.err_departure_equals_destination);
            return;
        }

        // Both dates are at start of day, so returning on the same day as departing passes this
        // check.
        if (returnCheckBox.isChecked() && returnDate.getTime() < departureDate.getTime()) {

            navigator.showErrorMessage(R.string.err_back_date_lt_departure_date);
            return;
        }

        // Resets the selection and both result lists so the new search starts again at the
        // outbound leg.
        selectedTrip = null;
        outboundTrips = null;
        returnTrips = null;

        performSearch(true);
    }

    private void showDepartureDatePicker(View view) {

        // The range runs from today to daysAhead - 1 days later; with 15 that is 14 × 86400000 ms
        // ahead. The long literal keeps the product from overflowing int.
        Date fromDate = ViewUtils.startOrEndOfDay(new Date(), true);
        Date endDate = ViewUtils.startOrEndOfDay(new Date(fromDate.getTime() + (daysAhead - 1) * 86400000L), true);

        CalendarDialog dialog = CalendarDialog
                .newInstance(departureDateField.getId(), getString(R.string.f_store_departure_date), fromDate, endDate, departureDate);

        dialog.show(getChildFragmentManager(), CalendarDialog.class.getSimpleName());
    }

    private void showReturnDatePicker(View view) {

        // The return range starts at the chosen departure date and ends on the same last day as
        // the departure picker.
        Date fromDate = this.departureDate;
        Date endDate = ViewUtils.startOrEndOfDay(new Date((new Date()).getTime() + (daysAhead - 1) * 86400000L), true);

        CalendarDialog dialog = CalendarDialog
                .newInstance(returnDateField.getId(), getString(R.string.f_store_departure_date), fromDate, endDate, returnDate);

        dialog.show(getChildFragmentManager(), CalendarDialog.class.getSimpleName());
    }

    /**
     * Checking the box raises returnDate to departureDate if needed, shows it and makes the field
     * clickable. Unchecking blanks the field and disables the picker but keeps the stored
     * returnDate.
     */
    private void onReturnToggled(CompoundButton checkBox, boolean isChecked) {

        if (isChecked) {

            if (returnDate.getTime() < departureDate.getTime()) {
                returnDate = new Date(departureDate.getTime());
            }

            returnDateField.setText(formatDate(returnDate, getString(R.string.app_lang)));
            returnDateField.setOnClickListener(this.returnDateClickListener);
        } else {

            returnDateField.setText("");
            returnDateField.setOnClickListener(null);
        }
    }

    /**
     * Fields are saved only on success, but the flag is set either way, so a failed request does
     * not hold up loading.
     */
    private void storeSupportFields(List<SupportField> result, AuthException exception) {

        if (exception == null) {
            SupportField.saveObsFields(result);
        }
        if (getContext() != null) {

            supportFieldsLoaded = true;
            tryFinishLoading();
        }
    }

    /**
     * Replaces all stored passengers with the page content; the caller runs this in a transaction
     * so the remove and the put commit together.
     */
    private static void storePassengers(Paged<TrainPerson> page) {

        App.getBoxStore().boxFor(TrainPerson.class).removeAll();
        App.getBoxStore().boxFor(TrainPerson.class).put(page.content);
    }

    private void handlePassengers(Paged<TrainPerson> page, AuthException exception) {

        if (getContext() == null) return;
        if (exception != null) {
            navigator.showError(exception.toUserMessage(getContext()));
        }

        // A null page leaves the stored passengers untouched but still counts as loaded.
        if (page != null) {

            App.getBoxStore().runInTx(() -> storePassengers(page));
        }
        if (getContext() != null) {
            passengersLoaded = true;
            tryFinishLoading();
        }
    }

    /**
     * Sets the flag only when the response carries params. A trainsAvailable of "30" gives a
     * 30-day calendar, and a value that does not parse is reported while the current value is
     * kept.
     */
    private void handleConfig(TrainInstanceConfig result, AuthException exception) {

        if (getContext() == null) return;

        if (exception == null && result != null && result.params != null) {

            if (result.params.trainsAvailable != null) {
                try {
                    daysAhead = Integer.parseInt(result.params.trainsAvailable);
                } catch (NumberFormatException nfe) {
                    AuditEvent.report(nfe);
                }
            }
            configLoaded = true;
            tryFinishLoading();
        }
    }

    /**
     * String.compareTo orders by UTF-16 code units, not by locale collation, so the order follows
     * character codes of the localized names.
     */
    private static int compareStations(String lang, Station s1, Station s2) {
        String name1 = s1.getLocalizedName(lang);
        String name2 = s2.getLocalizedName(lang);
        return name1.compareTo(name2);
    }

    /**
     * On success the stations are sorted by localized name, given to both pickers, indexed by id
     * and stored locally before the flag is set. On failure the pickers end up disabled and
     * loading does not complete.
     */
    private void handleStations(List<Station> result, AuthException exception) {

        if (getContext() == null) {
            return;
        }

        if (exception != null || result == null || result.size() == 0) {

            if (exception != null) {
                navigator.showError(exception.toUserMessage(getContext()));
            } else {
                navigator.showErrorMessage(R.string.err_server_neutral);
            }
            departureStation.setEnabled(true);
            departureStation.setEnabled(false);
            destinationStation.setEnabled(true);
            destinationStation.setEnabled(false);
        } else {
            String lang = getContext().getString(R.string.app_lang);
            // The language is read once and captured, so every comparison in the sort uses the
            // same localized names.
            result.sort((s1, s2) -> compareStations(lang, s1, s2));
            departureStation.setItems(result);
            destinationStation.setItems(result);

            stationsById.clear();

            for (Station station : result) {
                stationsById.put(station.id, station);
            }

            Station.storeTrainStations(result);
            stationsLoaded = true;
            tryFinishLoading();
        }
    }

    /**
     * Stored parameters are what ExternalParameter.isAllowNoSeats and getMaxPassengers read later;
     * the flag is set only on success.
     */
    private void handleParameters(List<ExternalParameter> result, AuthException exception) {

        if (exception == null) {

            ExternalParameter.storeLoaded(result);

            if (getContext() != null) {
                parametersLoaded = true;
                tryFinishLoading();
            }
        }
    }

    /**
     * Opens the profile editor on a blank passenger; the saved person comes back through
     * onPersonConfirmed.
     */
    private void addPassenger() {

        if (getContext() != null) {

            PersonProfileDialog dialog = PersonProfileDialog.newInstance(new TrainPerson(), true, null);
            dialog.show(getChildFragmentManager(), PersonProfileDialog.class.getSimpleName());
        }
    }

    /**
     * On success keeps the order number for confirmation and adds LanguageId ("1" for Arabic, "2"
     * otherwise) to the payment parameters. It then opens the payment page with those parameters
     * URL-encoded, and the progress banner stays up behind it.
     */
    private void handle3dsResponse(Check3dsResponse response, AuthException exception) {

        if (getContext() == null) return;

        if (exception != null || response == null) {

            if (exception != null) {
                navigator.showError(exception.toUserMessage(getContext()));
            } else {
                navigator.showErrorMessage(R.string.err_server_neutral);
            }

            navigator.showProgress(null);
            return;
        }

        orderNumber = response.ordernumber;
        response.paymentParams.put("LanguageId", getString(R.string.app_lang).equals("ar") ? "1" : "2");

        PaymentWebDialog paymentWebDialog = PaymentWebDialog.newInstance(response.url,
                response.getParamsUrlEncoded(), getString(R.string.d_webview_enr2_title), ViewUtils.getSuccessUrl());
        paymentWebDialog.show(getChildFragmentManager(), PaymentWebDialog.class.getSimpleName());
    }

    /**
     * Starts all six startup requests at once. They may finish in any order, so each handler sets
     * its flag and calls tryFinishLoading.
     */
    private void registerCallbacks() {

        RetrofitClient.getInstance().getTrainConfig(configCallback);
        RetrofitClient.getInstance().getExternalParameters(parametersCallback);
        RetrofitClient.getInstance().getPersons(passengersCallback);
        RetrofitClient.getInstance().getSupportFields(supportFieldsCallback);
        RetrofitClient.getInstance().getStations(stationsCallback);
        RetrofitClient.getInstance().getCoaches(coachesCallback);
    }

    /**
     * Creates the fragment with an empty arguments bundle, so framework recreation works the same
     * way.
     */
    public static TripSearchFragment newInstance() {

        TripSearchFragment fragment = new TripSearchFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private void tryFinishLoading() {

        // continues only once all six startup requests have completed
        if (!configLoaded || !parametersLoaded || !passengersLoaded || !supportFieldsLoaded || !stationsLoaded || !coachesLoaded || getContext() == null) {
            return;
        }
        // With no stored passenger the user is first asked to create one, and finishLoading is
        // left to onPersonConfirmed.
        if (App.getBoxStore().boxFor(TrainPerson.class).count() == 0L) {

            String title = getString(R.string.dlg_create_passenger_header);
            String text = getString(R.string.dlg_create_passenger_text, getString(R.string.btn_continue));
            String ok = getString(R.string.btn_continue);
            ViewUtils.showAlertDialog(getActivity(), title, text, ok, R.drawable.ic_user_circle_thin_black_24, this::addPassenger);
        } else {

            finishLoading();
        }
    }

    /**
     * Shows the checkout banner and sends the locked tickets to the 3DS check; the reply is
     * handled in handle3dsResponse.
     */
    private void startCheckout(List<LockedTicket> list) {

        RetrofitClient.ApiCallback<Check3dsResponse> callback = this::handle3dsResponse;
        navigator.showProgress(getString(R.string.f_market_banner_checkout));

        Check3dsRequestENR request = new Check3dsRequestENR(list);
        RetrofitClient.getInstance().check3ds(request, callback);
    }

    /**
     * Runs 250 ms after view restore, so the guards cover a view that has already gone. It sets
     * both dates to today and leaves the return field unclickable until the checkbox is checked.
     * It then starts loading.
     */
    private void initControls() {
        if (getContext() == null || departureStation == null || destinationStation == null) {
            return;
        }
        departureDate = ViewUtils.startOrEndOfDay(new Date(), true);
        departureDateField.setText(formatDate(departureDate, getString(R.string.app_lang)));
        departureDateField.setReadonly(true);
        departureDateField.setOnClickListener(this.departureDateClickListener);
        returnDate = ViewUtils.startOrEndOfDay(new Date(), true);
        returnDateField.setReadonly(true);
        returnDateField.setOnClickListener(null);
        returnCheckBox.setOnCheckedChangeListener(returnToggleListener);
        searchButton.setOnClickListener(searchClickListener);
        registerCallbacks();
    }

    /**
     * A null selectedTrip means the outbound leg is under review. Otherwise the stations are
     * swapped and the return date and list are used.
     */
    private void showReviewDialog() {

        String departureName = ((Station) (selectedTrip == null ? departureStation.getItem() : destinationStation.getItem())).name;
        Date date = selectedTrip == null ? this.departureDate : this.returnDate;
        String arrivalName = ((Station) (selectedTrip == null ? destinationStation.getItem() : departureStation.getItem())).name;

        TripReviewDialog dialog = TripReviewDialog.newInstance(selectedTrip == null ? outboundTrips : returnTrips,
                departureName, DateFormatter.formatLocalDate(date), arrivalName);
        dialog.show(getChildFragmentManager(), TripReviewDialog.class.getSimpleName());
    }

    /**
     * Only a true value has an effect; false never disables the button here.
     */
    @Override
    public void setSearchEnabled(boolean isOnline) {

        if (isOnline) searchButton.setEnabled(true);
    }

    /**
     * The id is the view id passed to CalendarDialog.newInstance, which tells the two fields
     * apart. If the departure moves past the return, say to Wednesday with the return on Monday,
     * the return moves to Wednesday as well.
     */
    @Override
    public void onDateSelected(int id, Date date) {

        if (id == departureDateField.getId()) {
            departureDate = ViewUtils.startOrEndOfDay(date, true);

            if (departureDate.getTime() > returnDate.getTime()) {

                returnDate = new Date(departureDate.getTime());

                if (returnCheckBox.isChecked()) {
                    returnDateField.setText(formatDate(returnDate, getString(R.string.app_lang)));
                }
            }

            departureDateField.setText(formatDate(departureDate, getString(R.string.app_lang)));
        } else {
            returnDate = ViewUtils.startOrEndOfDay(date, true);
            returnDateField.setText(formatDate(returnDate, getString(R.string.app_lang)));
        }
    }

    /**
     * Advances selectedStepIndex and opens the seat picker for that step, preset with copies of
     * the given persons.
     */
    @Override
    public void onPersonsAssigned(List<TrainPerson> persons) {
        selectedTrip.selectedStepIndex++;

        List<TrainPerson> assignedTo;
        Trip step;

        assignedTo = TrainPerson.copyList(persons);
        step = selectedTrip.getStepsCopy().get(selectedTrip.selectedStepIndex);
        SeatPickerDialog seatPickerDialog = SeatPickerDialog.newInstance(new ArrayList<>(assignedTo), step, calcMaxPassengers(step));
        seatPickerDialog.show(getChildFragmentManager(), SeatPickerDialog.class.getSimpleName());
    }

    /**
     * Stores the person; if it is now the only stored person, it also fills the user profile and
     * the profile is refreshed.
     */
    @Override
    public void onPersonConfirmed(TrainPerson person, boolean newPerson) {
        App.getBoxStore().boxFor(TrainPerson.class).put(person);

        if (App.getBoxStore().boxFor(TrainPerson.class).count() == 1L) {
            UserProfile.updateFromLinkedPerson(person);
            navigator.refreshProfile();
        }

        finishLoading();
    }

    /**
     * Exposes the booking in progress to the dialogs that ask for it.
     */
    @Override
    public TripResult getBookingState() {
        return selectedTrip;
    }

    /**
     * The first pick becomes selectedTrip; for a round trip the review opens again, and since
     * selectedTrip is now set it shows the return list. A second pick appends its steps. Seat
     * selection then restarts at step 0 with no passengers preset.
     */
    @Override
    public void onTripSelected(TripResult route) {

        if (selectedTrip != null) {

            selectedTrip.appendSteps(route);
        } else {
            selectedTrip = route;
            if (returnCheckBox.isChecked()) {
                this.showReviewDialog();
                return;
            }
        }
        searchButton.setEnabled(true);

        selectedTrip.selectedStepIndex = 0;

        SeatPickerDialog seatPickerDialog = SeatPickerDialog
                .newInstance(new ArrayList<>(), selectedTrip.getStepsCopy().get(0), calcMaxPassengers(selectedTrip.getStepsCopy().get(0)));
        seatPickerDialog.show(getChildFragmentManager(), SeatPickerDialog.class.getSimpleName());
    }

    /**
     * A cancelled payment clears the banner and warns. Otherwise nothing happens here, and
     * completion comes through onPaymentRedirect.
     */
    @Override
    public void onPaymentClosed(boolean isCancelled) {
        if (isCancelled) {
            navigator.showProgress(null);
            navigator.showWarning(R.string.warning_purchase_canceled);
        }
    }

    /**
     * Confirms the purchase with the order number kept from the 3DS step.
     */
    @Override
    public void onPaymentRedirect() {
        RetrofitClient.ApiCallback<TicketsConfirmResponse> callback = this::handlePurchaseResult;

        TicketsConfirmRequest request = new TicketsConfirmRequest(orderNumber);
        RetrofitClient.getInstance().confirmTickets(request, callback);
    }

    /**
     * Manual seat selection opens only when the step allows normal seats only and the user chose
     * normal seats; every other case gets AutoSeatDialog.
     */
    @Override
    public void onPassengersConfirmed(List<TrainPerson> assignees, boolean isNormalSeats) {
        Trip step = selectedTrip.getStepsCopy().get(selectedTrip.selectedStepIndex);

        DialogFragment                  dialog;
        Class<? extends DialogFragment> dialogClass;
        FragmentManager                 fm;

        if (step.isNormalOnly() && isNormalSeats) {

            dialog = SeatSelectDialog.newInstance(step, assignees, false);
            dialogClass = SeatSelectDialog.class;
            fm = getChildFragmentManager();
        } else {
            dialog = AutoSeatDialog.newInstance(step, assignees);
            dialogClass = AutoSeatDialog.class;
            fm = getChildFragmentManager();
        }

        dialog.show(fm, dialogClass.getSimpleName());
    }

    /**
     * The lock is saved together with the trip, so finishLoading can offer to resume it if the
     * screen is reopened before payment.
     */
    @Override
    public void onTicketsLocked(List<LockedTicket> tickets) {

        if (getContext() == null) return;

        TripResult.saveLockedTickets(getContext(), selectedTrip, tickets);

        ArrayList<Trip> steps = new ArrayList<>(selectedTrip.getStepsCopy());
        ArrayList<LockedTicket> locks = new ArrayList<>(tickets);

        ReviewTicketsDialog
                .newInstance(locks)
                .show(getChildFragmentManager(), ReviewTicketsDialog.class.getCanonicalName());
    }

    /**
     * The tickets are reloaded from storage instead of kept in memory, so a lock that is no longer
     * stored gets the expired message.
     */
    @Override
    public void onConfirmed() {
        Pair<TripResult, ArrayList<LockedTicket>> pair = TripResult.loadLockedTickets(getContext());

        if (pair == null) {
            navigator.showErrorMessage(R.string.err_saved_lock_expired);
            return;
        }

        ViewUtils.runOnMainThread(() -> proceedWithLockedTickets(pair));
    }

    /**
     * Shows the payment error only while attached and with a navigator present.
     */
    @Override
    public void onPaymentError(String error) {

        if (getContext() != null) {

            if (navigator != null) {
                navigator.showAlert(error);
            }
        }
    }

    /**
     * Always reports false.
     */
    public boolean isSelectionEnabled() {
        return false;
    }

    /**
     * The host activity is used first, then the parent fragment; any other host fails at once,
     * because every screen update goes through the navigator.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof TicketScreenView) {
            navigator = (TicketScreenView) context;
        } else if (getParentFragment() instanceof TicketScreenView) {
            navigator = (TicketScreenView) getParentFragment();
        } else {
            throw new RuntimeException(getClass().getSimpleName() + " can be attached only to " + TicketScreenView.class.getSimpleName() + " implementation.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments();
    }

    /**
     * The loading banner shown here stays until finishLoading or a failure clears it. The
     * passenger tags are built but hidden.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        FragmentTrainStoreBinding binding = FragmentTrainStoreBinding.inflate(inflater);

        navigator.showProgress(getString(R.string.banner_loading_config));
        new HeaderBar(binding.getRoot().findViewById(R.id.header_inner), getString(R.string.drawer_menu_store), () -> navigator.onHomeRequested());

        departureStation = binding.departureStation;
        departureStation.setLabelGravity(Gravity.START);
        destinationStation = binding.destinationStation;
        destinationStation.setLabelGravity(Gravity.END);
        departureDateField = binding.departureDate;
        returnDateField = binding.returnDate;
        returnCheckBox = binding.returnCheckbox;
        searchButton = binding.btnSearch;
        passengerTags = binding.tagsSearch;
        passengerTags.setSingleValue(false);
        passengerTags.setBgColorSelected(SettingsManager.getInstance().getPrimaryDarkColor());
        passengerTags.setForeColorNormal(SettingsManager.getInstance().getPrimaryDarkColor());
        passengerTags.setBgColorNormal(Color.TRANSPARENT);
        passengerTags.setSpacing(1, 6);
        passengerTags.addTag(getString(R.string.train_tag_seated), false);
        passengerTags.addTag(getString(R.string.train_tag_unseated), false);
        passengerTags.setVisibility(View.GONE);
        resultsList = binding.storeList;
        resultsList.setDivider(null);
        TextViewPrimaryDark emptyTv = binding.listviewEmpty;
        resultsList.setEmptyView(emptyTv);

        return binding.getRoot();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        navigator = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Only the selected trip is saved; the dates, result lists and order number are rebuilt or
     * lost on recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("keyTrip", selectedTrip);
    }

    /**
     * The drop-down width is the screen width minus 32 dp of margins; on a 1080 px screen at
     * density 3 that is 1080 - 96 = 984 px.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {

            selectedTrip = savedInstanceState.getParcelable("keyTrip");
        }

        if (getContext() != null) {
            int width = Resources.getSystem().getDisplayMetrics().widthPixels - ViewUtils.dpToPx(getContext(), 16 + 16);
            departureStation.setDropDownWidth(width);
            destinationStation.setDropDownWidth(width);
        }

        ViewUtils.postDelayedOnMain(this::initControls, 250L);
    }

    /**
     * Applies a saved search; an id not in stationsById leaves its picker unchanged. A null toDate
     * means a one-way search, and setChecked runs onReturnToggled when the state changes.
     */
    @Override
    public void onSearch(String departureId, String destinationId, Date fromDate, Date toDate) {

        Station s = stationsById.get(departureId);

        if (s != null) {

            departureStation.setItem(s);
        }

        s = stationsById.get(destinationId);

        if (s != null) {

            destinationStation.setItem(s);
        }

        departureDate = ViewUtils.startOrEndOfDay(fromDate, true);
        departureDateField.setText(formatDate(departureDate, getString(R.string.app_lang)));

        if (toDate != null) {

            returnDate = ViewUtils.startOrEndOfDay(toDate, true);
            returnDateField.setText(formatDate(returnDate, getString(R.string.app_lang)));
            returnCheckBox.setChecked(true);
        } else {

            returnCheckBox.setChecked(false);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    /**
     * Looks up by station id and returns null for unknown ids or before stations have loaded.
     */
    @Override
    public Station findStation(String code) {
        return stationsById.get(code);
    }
}
