/*
 * Hosts a Google Maps MapView and a bottom-sheet list for browsing transit data: all routes, one
 * route's stops or buses, and a stop's or a bus's schedule. It also has a panel where the user
 * picks two stops and journeys are computed on a background thread. Map setup is gated:
 * onMapReady, onResume, the route load in loadCityData and the permission result each set a flag
 * and call scheduleInitialize, which posts initializeMap only once every condition holds.
 * initializeMap then posts staggered steps that wire the navigation controls, draw routes and
 * start bus polling. Bus polling repeats through busTimerCallback's Timer. The mode field records
 * which adapter the list shows, and each show method also sets the header text, the empty text and
 * the action button's back target.
 */
package com.garratro.billet.clientv2.maps;

import android.Manifest;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BaseInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RawRes;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import binding.MapFragmentBinding;

import com.garratro.billet.clientv2.control.navigation.ItemType;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.ChoiceDialogFragment;
import com.garratro.billet.commonlib.control.BottomSheetListView;
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.HeaderBar;
import com.garratro.billet.commonlib.control.ImageButtonAccent;
import com.garratro.billet.commonlib.control.SwitchAccent;
import com.garratro.billet.commonlib.control.TextViewPrimaryDark;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.utils.MapLocation;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import app.route.JourneyList;
import prefs.Prefs;
import app.trip.leg.StopInfo;
import app.trip.leg.GeoUtils;
import app.trip.leg.RouteFinder;
import app.trip.leg.RouteHost;
import app.trip.leg.RouteLeg;
import app.trip.leg.Stop3;
import trip.StopEntries;
import app.trip.leg.Trip;
import app.trip.NfcSupportChecker;
import app.trip.TicketScreenView;

import com.saptco.android.afct.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the adapters' listener interfaces so that list rows call back into this fragment, and
 * ChoiceListener so it receives the result of the one-time map notice dialog.
 */
public class MapFragment extends Fragment
        implements
        RouteSelectAdapter.RouteSelectListener,
        StopSequenceAdapter.StopListener,
        RouteItemAdapter.RouteItemListener,
        ScheduleAdapter.ScheduleClickListener,
        StopScheduleAdapter.ScheduleListener,
        NfcSupportChecker, ChoiceDialogFragment.ChoiceListener {

    /**
     * Set once the location prompt has been answered, whatever the answer, and kept in saved
     * state. Together with hasLocationPermission it decides whether scheduleInitialize may go on.
     */
    private boolean permissionRequested = false;
    /**
     * Set only when loadCityData's callback reports no error, so a failed route load keeps
     * initialization blocked.
     */
    private boolean routesLoaded = false;
    /**
     * True between onResume and onPause; scheduleInitialize refuses to run while it is false.
     */
    private boolean resumed = false;
    /**
     * Set at the end of onMapReady; until then googleMap is null.
     */
    private boolean mapReady = false;
    /**
     * Limits the notice dialog to once per fragment instance, even when bus loads repeat.
     */
    private boolean noticeShown = false;

    private LinearLayout sheetHeader;
    private ImageView expandArrow;

    private MapView mapView;
    /**
     * Null until onMapReady runs. The switch handlers check it for null; the other methods depend
     * on scheduleInitialize having waited for mapReady.
     */
    private GoogleMap googleMap;
    private BottomSheetListView listView;
    private View progressView;
    private TextView headerText;
    private TextViewPrimaryDark emptyText;
    private ImageButtonAccent actionButton;
    private SwitchAccent busLabelSwitch, busesSwitch, routesSwitch, stopsSwitch;

    private RelativeLayout bottomSheetView;
    private BottomSheetBehavior<RelativeLayout> sheetBehavior;

    private PathStopEditEx startStopEdit;
    private PathStopEditEx endStopEdit;

    private LinearLayout navigationPanel;

    /**
     * Taken from the host activity or the parent fragment in onAttach and cleared in onDetach, so
     * async callbacks must check for detachment before they use it.
     */
    private TicketScreenView listener;

    /**
     * Null when the stored id is not a parseable long. It is passed unchanged to loadRoutes and
     * loadBuses.
     */
    private Long cityId;
    private String language;
    /**
     * Only ROUTES mode lets onItemRowClicked toggle the multi-route selection.
     */
    private ListMode mode;
    private RouteHost busData;
    /**
     * Holds the pending refresh poll. loadBusData cancels it, and each completed bus load creates
     * a new one.
     */
    private Timer busTimer;

    /**
     * Restored from saved state, otherwise filled in initializeMap, then replaced on every camera
     * idle, so rotation restores the last viewed camera spot.
     */
    private MapLocation lastLocation = null;

    /**
     * The trip and the stop whose info windows were opened last. They are kept so that the
     * previous window can be hidden when a different item is opened.
     */
    private Trip selectedTrip;
    private Stop3 selectedStop;
    /**
     * The route whose stops or buses were shown last. The header back handlers and the bus
     * visibility filters use it, and showRoutes leaves it unchanged.
     */
    private GeoUtils selectedRoute;

    /**
     * The routes toggled by row taps in ROUTES mode. When it is empty, the drawn set falls back to
     * all routes if the routes switch is on, and to none otherwise.
     */
    private final List<GeoUtils> selectedRoutes = new ArrayList<>();

    /** The legs of the journey the planner drew last, taken off the map when the next result is shown. */
    private final List<RouteLeg> shownLegs = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        // Starts as the context, so when the activity implements the interface no reassignment is
        // needed.
        Object host = context;
        super.onAttach(context);
        // the host activity or, failing that, the parent fragment must implement the listener
        if (!(context instanceof TicketScreenView)) {

            if (getParentFragment() instanceof TicketScreenView) {
                host = getParentFragment();
            } else {
                throw new RuntimeException(this.getClass().getSimpleName()
                        + " can be attached only to "
                        + TicketScreenView.class.getSimpleName() + " implementation.");
            }
        }
        listener = (TicketScreenView) host;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onItemRowClicked(GeoUtils route) {
        // Toggles the tapped route in or out of the multi-selection and then redraws. For example,
        // with an empty selection and the routes switch on, tapping A gives [A]: every other route
        // is deselected, A is drawn, and the camera fits A's bounds. Tapping A again empties the
        // list, so all routes are redrawn.
        if (listView.getAdapter() instanceof RouteSelectAdapter && mode == ListMode.ROUTES) {
            List<GeoUtils> selected = new ArrayList<>();
            if (selectedRoutes.contains(route)) {
                selectedRoutes.remove(route);
            } else {
                selectedRoutes.add(route);
            }
            if (selectedRoutes.size() > 0) {
                // This aliases the field rather than copying it, so the drawn set always mirrors
                // selectedRoutes.
                selected = selectedRoutes;
            } else {
                if (routesSwitch.isChecked()) {
                    selected = busData.getRoutes();
                }
            }
            // Deselection runs before selection so that a stop shared with a removed route is
            // re-added by the selected route's pass rather than left removed.
            for (GeoUtils r : busData.getRoutes()) {
                if (!selected.contains(r)) {
                    setRouteSelected(r, false);
                }
            }
            for (GeoUtils r : selected) {
                setRouteSelected(r, true);
            }
            if (selected.size() > 0) {
                // Builds one bounds box from the two points of each selected route's getBounds(),
                // with 29 dp converted to pixels passed alongside.
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (GeoUtils r : selected) {
                    builder.include(r.getBounds().northeast);
                    builder.include(r.getBounds().southwest);
                }
                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), ViewUtils.dpToPx(App.getContext(), 29)), 500, null);
            }
        }
    }

    @Override
    public boolean isItemHighlighted(GeoUtils route) {
        // The route adapter uses this to highlight the rows that are in the multi-selection.
        return selectedRoutes.contains(route);
    }

    @Override
    public void onRouteSelected(Stop3 stop, GeoUtils route) {
        // Hides the previous stop's info window only when a different stop is chosen. The route is
        // set on the stop before its window is shown with the route name and the localized stop
        // name.
        if (getContext() == null) return;
        if (selectedStop != null && !stop.equals(selectedStop)) {
            selectedStop.hideInfoBubble();
        }
        googleMap.animateCamera(CameraUpdateFactory.newLatLng(stop.getPosition()), 300, null);
        selectedStop = stop;
        stop.setSelectedLine(route);
        stop.showInfoBubble(getContext(), googleMap, route.getName(), stop.getLocalizedName(language), null);
    }

    @Override
    public void onStopSelected(Stop3 stop, GeoUtils route) {
        showStopSchedule(stop, route);
    } // open stop schedule

    @Override
    public void onItemOpened(Trip item) {
        // Same pattern as onRouteSelected, but for trips: the old trip's window is hidden and the
        // new trip's window shows its route name and trip name.
        if (getContext() == null) return;
        if (selectedTrip != null && !item.equals(selectedTrip)) {
            selectedTrip.hideInfo();
        }
        googleMap.animateCamera(CameraUpdateFactory.newLatLng(item.getPosition()), 300, null);
        selectedTrip = item;
        item.showInfo(getContext(), googleMap, item.getRoute().getName(), item.getName(), null);
    }

    @Override
    public void onItemSelected(Trip trip) {
        showBusSchedule(trip);
    } // open bus schedule

    @Override
    public void onItemClicked(GeoUtils route) {
        showRouteStops(route);
    } // show route stops and bus positions

    @Override
    public void onBusClicked(GeoUtils route) {
        showRouteBuses(route);
    }

    @Override
    public void onChoiceMade(int id, int value, boolean checkboxValue) {
        // The dialog checkbox is stored as "mapNoticeSkip", which onBusesLoaded reads before
        // showing the notice again. Cancelling leaves the preference untouched.
        Prefs.putBoolean("mapNoticeSkip", checkboxValue);
    }

    @Override
    public void onCancelled(int id, boolean checkboxValue) {

    }

    /**
     * Records which list the sheet shows. The action button walks back through it: BUS_SCHEDULE
     * goes to ROUTE_BUSES, STOP_SCHEDULE to ROUTE_STOPS (or ROUTES when no route is selected), and
     * both route modes go to ROUTES.
     */
    private enum ListMode {
        ROUTES,
        ROUTE_BUSES,
        ROUTE_STOPS,
        STOP_SCHEDULE,
        BUS_SCHEDULE
    }

    public MapFragment() {
        super();
    }

    /**
     * Posted to the main thread by showRoutes. It builds a fresh adapter over the current busData
     * each time.
     */
    private void setRouteAdapter() {
        listView.setAdapter(
                new RouteSelectAdapter(
                        headerText.getContext(),
                        this,
                        busData
                )
        );
    }

    /**
     * Back action from a stop schedule: it reopens the selected route's stop list, or the route
     * list if no route was ever chosen.
     */
    private void onRouteHeaderClick(View view) {
        if (selectedRoute == null) {
            showRoutes();
        } else {
            showRouteStops(selectedRoute);
        }
    }

    private void registerCameraIdle() {
        googleMap.setOnCameraIdleListener(cameraIdleListener);
    }

    /**
     * Runs through runOnMainThread after the toggle is shown, and reads sheetHeader's measured
     * height, so it needs the layout to have been done.
     */
    private void adjustMapPadding() {
        if (getContext() == null) return;
        sheetBehavior.setPeekHeight(sheetHeader.getHeight(), true);
        googleMap.setPadding(0, 0, 0, sheetBehavior.getPeekHeight());
    }

    private void moveCameraToLocation() {
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(lastLocation.getLocation(), lastLocation.getZoom()));
    }

    /**
     * Drives the panel height from the animated int. The arrow rotates 0 to 180 degrees while
     * opening and 180 back to 0 while closing; for example, closing at fraction 0.25 gives 135
     * degrees.
     */
    private void onExpandAnimationUpdate(boolean closing, ValueAnimator animation) {
        navigationPanel.getLayoutParams().height = (Integer) animation.getAnimatedValue();
        navigationPanel.requestLayout();
        if (closing) {
            expandArrow.setRotation(180 * (1f - animation.getAnimatedFraction()));
        } else {
            expandArrow.setRotation(180 * animation.getAnimatedFraction());
        }
    }

    private void hideKeyboard() {
        ViewUtils.hideKeyboard(expandArrow);
    }

    /**
     * Shows the progress view and requests bus positions with busTimerCallback. Any pending Timer
     * is cancelled here, and the callback schedules a new one, so only one poll is outstanding.
     */
    private void loadBusData() {
        ViewUtils.fadeToVisibility(progressView, View.VISIBLE);
        busData.loadBuses(cityId, busTimerCallback);
        if (busTimer != null) {
            busTimer.cancel();
            busTimer = null;
        }
    }

    /**
     * Takes the RouteHost singleton lazily and loads the routes for cityId. A successful load sets
     * routesLoaded and retries scheduleInitialize; an error is reported and initialization stays
     * blocked.
     */
    private void loadCityData() {
        if (getContext() == null) return;
        ViewUtils.fadeToVisibility(progressView, View.VISIBLE);
        if (busData == null) {
            busData = RouteHost.getInstance();
        }
        RouteHost.BusLoadListener callback = new RouteHost.BusLoadListener() {
            @Override
            public Context getHostContext() {
                return getContext();
            }

            @Override
            public void onRoutesLoaded(RouteHost routeData, String error) {
                // The load may finish after the fragment has detached, so the callback returns
                // early once the context is gone.
                if (getContext() == null) return;
                ViewUtils.fadeToVisibility(progressView, View.INVISIBLE);
                if (!TextUtils.isEmpty(error)) {
                    listener.showError(error);
                } else {
                    routesLoaded = true;
                    scheduleInitialize();
                }
            }
        };
        ViewUtils.fadeToVisibility(progressView, View.VISIBLE);
        busData.loadRoutes(cityId, callback);
    }

    public static MapFragment newInstance() {
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Checks only fine location, using the application context so the check also works before the
     * fragment is attached.
     */
    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(App.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A null result is treated as an empty JourneyList, and long walks are dropped before the
     * journeys are counted. Either way the search ends: the start button is re-enabled and the
     * cancel button says clear again. An empty result shows a message; otherwise each best journey
     * is laid out in the results container and drawn on the map (the previous one is taken off),
     * and walking directions are loaded only when the setting allows, with noOp as the callback.
     */
    private void showTripResults(JourneyList result) {
        if (getContext() == null || getView() == null) return;
        LinearLayout resultContainer = getView().findViewById(R.id.f_trip_plan_search_result_container);
        resultContainer.removeAllViews();
        for (RouteLeg leg : shownLegs) leg.removeFromMap();
        shownLegs.clear();
        JourneyList tripData;
        if (result != null) {
            tripData = result;
        } else {
            tripData = new JourneyList();
        }
        tripData.removeLongJourneys();
        CommonButtonLight btn = getView().findViewById(R.id.f_maps_navigation_btn_start);
        btn.setEnabled(true);
        CommonButtonLightAccent btnClear = getView().findViewById(R.id.f_maps_navigation_btn_cancel);
        btnClear.setText(getString(R.string.f_maps_navigation_btn_clear));
        btnClear.setOnClickListener(this::onClearNavigation);
        if (tripData.journeys.size() == 0) {
            listener.showMessage(getString(R.string.f_maps_err_no_route));
        } else {
            List<List<RouteLeg>> boardingInfo = tripData.getBestJourneys();
            for (List<RouteLeg> journey : boardingInfo) {
                tripData.createJourneyView(getContext(), journey, resultContainer);
                for (RouteLeg leg : journey) leg.drawOnMap(googleMap, true);
                shownLegs.addAll(journey);
            }
            if (SettingsManager.getInstance().isAllowWalkDirections()) {
                tripData.fetchWalkLegsAsync(boardingInfo, MapFragment::noOp);
            }
        }
    }

    /**
     * Maps camera zoom to a factor for RouteHost with exclusive thresholds. The default zoom 13.7
     * falls in the greater-than-12 band, giving 0.6, while exactly 16 gives 0.8 and anything at or
     * below 10 gives 0.2.
     */
    private void updateZoomFilter(float zoom) {
        float k;
        if (zoom > 16) {
            k = 1;
        } else if (zoom > 14) {
            k = 0.8f;
        } else if (zoom > 12) {
            k = 0.6f;
        } else if (zoom > 11) {
            k = 0.4f;
        } else if (zoom > 10) {
            k = 0.3f;
        } else {
            k = 0.2f;
        }
        busData.setZoomFactor(k);
    }

    /**
     * Draws only the given route, its stops and its trips, and removes everything else. With a
     * null route, nothing is kept: the stop list is empty, and no trip's route equals null.
     */
    private void updateSelection(GeoUtils route) {
        for (GeoUtils r : busData.getRoutes()) {
            if (r.equals(route)) {
                r.drawOnMap(googleMap);
            } else {
                r.removeFromMap();
            }
        }

        List<Stop3> allStops = busData.getStops();
        // Copies the route's stops into a list so that each stop can be tested for membership
        // while all stops are walked.
        List<Stop3> selectedStops = route == null ? new ArrayList<>() : new ArrayList<>(busData.getRouteStops(route));
        for (Stop3 stop : allStops) {
            if (selectedStops.contains(stop)) {
                stop.addToMap(googleMap);
            } else {
                stop.removeMarkers();
            }
        }

        for (Trip trip : busData.getTrips()) {
            if (trip.getRoute().equals(route)) {
                trip.addMarkers(googleMap);
            } else {
                trip.removeMarkers();
            }
        }
    }

    /**
     * Narrows the map to the trip's route and then removes every other trip, leaving only the
     * chosen bus. A missing schedule falls back to an empty RouteItemAdapter so the empty view
     * shows.
     */
    private void showBusSchedule(Trip trip) {
        if (getContext() == null) return;
        updateSelection(trip.getRoute());
        List<Trip> allBuses = busData.getTrips();
        for (Trip t : allBuses) {
            if (!t.equals(trip)) {
                t.removeMarkers();
            }
        }
        StopInfo schedule = trip.getStopInfo();
        if (schedule == null) {
            listView.setAdapter(new RouteItemAdapter(getContext(), this, new ArrayList<>()));
        } else {
            listView.setAdapter(new ScheduleAdapter(getContext(), this, schedule, language));
        }
        mode = ListMode.BUS_SCHEDULE;
        ViewUtils.fadeToVisibility(actionButton, View.VISIBLE);
        actionButton.setOnClickListener(this::onBusScheduleHeaderClick);
        emptyText.setText(R.string.msg_no_stops_found);
        headerText.setText(getString(R.string.txt_header_bus_schedule, trip.getName()));
    }

    /**
     * Filters all trips to those on the route before building the list, and stores the route so
     * that the back handlers and bus filters can find it later.
     */
    private void showRouteBuses(GeoUtils route) {
        List<Trip> buses = new ArrayList<>();
        List<Trip> allBuses = busData.getTrips();
        for (Trip b : allBuses) {
            if (b.getRoute().equals(route)) {
                buses.add(b);
            }
        }
        listView.setAdapter(new RouteItemAdapter(listView.getContext(), this, buses));
        mode = ListMode.ROUTE_BUSES;
        selectedRoute = route;
        updateSelection(route);
        ViewUtils.fadeToVisibility(actionButton, View.VISIBLE);
        actionButton.setOnClickListener(this::onRouteBusesHeaderClick);
        emptyText.setText(R.string.msg_no_buses_for_route);
        headerText.setText(getString(R.string.txt_header_route_buses, route.getName()));
    }

    /**
     * Lists the route's stop sequence, draws only that route, and makes the action button return
     * to the full route list.
     */
    private void showRouteStops(GeoUtils route) {
        listView.setAdapter(new StopSequenceAdapter(listView.getContext(), this, route, language));
        mode = ListMode.ROUTE_STOPS;
        updateSelection(route);
        selectedRoute = route;
        ViewUtils.fadeToVisibility(actionButton, View.VISIBLE);
        actionButton.setOnClickListener(this::onRouteStopsHeaderClick);
        emptyText.setText(R.string.msg_no_stops_found);
        headerText.setText(getString(R.string.txt_header_route_stops, route.getName()));
    }

    /**
     * Resets to the overview. updateSelection(null) clears the map first, then routes are drawn
     * per selection or switch, all stops are drawn with labels per the stops switch, and trips
     * follow the buses switch. The local list shadows the selectedRoutes field.
     */
    private void showRoutes() {
        if (getContext() == null) return;
        mode = ListMode.ROUTES;
        updateSelection(null);
        List<GeoUtils> allRoutes = busData.getRoutes();
        List<GeoUtils> selectedRoutes = new ArrayList<>();
        if (this.selectedRoutes.size() > 0) {
            selectedRoutes = this.selectedRoutes;
        } else {
            if (routesSwitch.isChecked()) {
                selectedRoutes = busData.getRoutes();
            }
        }

        for (GeoUtils r : allRoutes) {
            if (selectedRoutes.contains(r)) {
                r.drawOnMap(googleMap);
            } else {
                r.removeFromMap();
            }
        }
        List<Stop3> stops = busData.getStops();
        for (Stop3 stop : stops) {
            stop.addToMap(googleMap);
            if (stopsSwitch.isChecked()) {
                stop.showInfoBubble(getContext(), googleMap, null, stop.getLocalizedName(language), null);
            } else {
                stop.hideInfoBubble();
            }
        }
        List<Trip> buses = busData.getTrips();
        for (Trip trip : buses) {
            if (busesSwitch.isChecked()) {
                trip.addMarkers(googleMap);
                if (busLabelSwitch.isChecked()) {
                    trip.showInfo(getContext(), googleMap, trip.getRoute().getName(), trip.getName(), null);
                } else {
                    trip.hideInfo();
                }
            } else {
                trip.removeMarkers();
            }
        }
        headerText.setText(R.string.f_maps_title);
        ViewUtils.fadeToVisibility(actionButton, View.INVISIBLE);
        ViewUtils.runOnMainThread(this::setRouteAdapter);
        emptyText.setText(R.string.msg_no_routes_loaded);
    }

    /**
     * Keeps the route drawn but removes every stop except the chosen one. The back button returns
     * through onRouteHeaderClick to the route's stop list.
     */
    private void showStopSchedule(Stop3 stop, GeoUtils route) {
        if (getContext() == null) return;
        updateSelection(route);
        List<Stop3> allStops = busData.getStops();
        for (Stop3 s : allStops) {
            if (!stop.equals(s)) {
                s.removeMarkers();
            }
        }
        StopEntries stopSchedule = stop.getSortedEntries(route);
        listView.setAdapter(new StopScheduleAdapter(getContext(), this, stopSchedule, language));
        mode = ListMode.STOP_SCHEDULE;
        ViewUtils.fadeToVisibility(actionButton, View.VISIBLE);
        actionButton.setOnClickListener(this::onRouteHeaderClick);
        emptyText.setText(R.string.msg_no_buses_for_route);
        headerText.setText(getString(R.string.txt_header_stop_schedule, stop.getLocalizedName(language)));
    }

    /**
     * Each event source calls this, so whichever of map ready, resume, route load or permission
     * answer comes last triggers setup. Once all the flags hold, every later resume posts
     * initializeMap again, 400 ms later.
     */
    private void scheduleInitialize() {
        if (getContext() == null) return;
        if (!mapReady) return;
        if (!resumed) return;
        if (busData == null) return;
        if (!routesLoaded) return;
        if (!permissionRequested && !hasLocationPermission()) return;
        ViewUtils.postDelayedOnMain(this::initializeMap, 400);
    }

    /**
     * Enables the location button only with permission. The camera target comes from lastLocation,
     * else the GPS last-known fix, else the configured default, at zoom 13.7. The route-dependent
     * steps are posted at 200, 250 and 300 ms so they run in that order.
     */
    @SuppressLint("MissingPermission")
    private void initializeMap() {
        // add location button click listener
        if (getContext() == null || getView() == null) return;
        if (hasLocationPermission()) {
            googleMap.setMyLocationEnabled(true);
            ImageButton btn = getView().findViewById(R.id.f_maps_btn_show_location);
            btn.setOnClickListener(locationClickListener);
            ViewUtils.fadeToVisibility(btn, View.VISIBLE);
        } else {
            googleMap.setMyLocationEnabled(false);
        }
        // restore last location or set default
        if (lastLocation == null) {
            if (hasLocationPermission()) {
                LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
                if (lm != null) {
                    Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (loc != null) {
                        lastLocation = new MapLocation(new LatLng(loc.getLatitude(), loc.getLongitude()), 13.7f);
                    }
                }
            }
            if (lastLocation == null) {
                lastLocation = new MapLocation(SettingsManager.getInstance().getLocation(), 13.7f);
            }
        }
        updateZoomFilter(lastLocation.getZoom());
        // register move listener to update location on move end
        ViewUtils.runOnMainThread(this::registerCameraIdle);
        // With no routes loaded, the navigation toggle, the route drawing and bus polling are all
        // skipped, and only the camera moves.
        if (busData.getRoutes().size() > 0) {
            // show the navigation panel toggle
            ViewUtils.fadeToVisibility((View) expandArrow.getParent(), View.VISIBLE);
            // initialize navigation views
            ViewUtils.postDelayedOnMain(this::setupNavigationControls, 200);
            // adjust map padding to the bottom sheet peek height
            ViewUtils.runOnMainThread(this::adjustMapPadding);
            // load route shapes
            ViewUtils.postDelayedOnMain(this::showRoutes, 250);
            // load buses after a small delay
            ViewUtils.postDelayedOnMain(this::loadBusData, 300);
        }
        // move camera to the last location
        ViewUtils.runOnMainThread(this::moveCameraToLocation);
    }

    /**
     * The first call measures the panel's natural height at the map's width and caches it in the
     * panel tag. expandArrow's tag records whether the panel is open. For example, a first call
     * with a null tag opens the panel, animating from 0 to the measured height with deceleration.
     */
    private void toggleNavigationPanel(View navPanelToggle) {
        ValueAnimator animator;
        BaseInterpolator interpolator;
        int panelHeight;
        if (navigationPanel.getTag() == null) {
            final int widthSpec = View.MeasureSpec.makeMeasureSpec(mapView.getWidth(), View.MeasureSpec.EXACTLY);
            final int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            navigationPanel.measure(widthSpec, heightSpec);
            panelHeight = navigationPanel.getMeasuredHeight();
            navigationPanel.setTag(panelHeight);
        } else {
            panelHeight = (Integer) navigationPanel.getTag();
        }
        boolean opening = true;
        // A missing or false tag means the panel is closed, so this call opens it.
        if (expandArrow.getTag() instanceof Boolean && (Boolean) expandArrow.getTag()) {
            opening = false;
        }
        expandArrow.setTag(!opening);
        if (opening) {
            animator = ValueAnimator.ofInt(0, panelHeight);
            interpolator = new DecelerateInterpolator();
        } else {
            animator = ValueAnimator.ofInt(panelHeight, 0);
            interpolator = new AccelerateInterpolator();
        }
        final boolean finalOpening = opening;
        animator.setInterpolator(interpolator);
        animator.setDuration(250);
        animator.addUpdateListener(animation -> onExpandAnimationUpdate(!finalOpening, animation));
        animator.start();
        // Opening hands STATE_COLLAPSED to the sheet behavior; closing runs hideKeyboard on the main
        // thread.
        if (opening) {
            sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else {
            ViewUtils.runOnMainThread(this::hideKeyboard);
        }
        expandArrow.setTag(opening);
    }

    /** Opens the planner panel as its arrow does, unless it is open already. */
    public void openTripPlanner() {
        if (expandArrow != null && !Boolean.TRUE.equals(expandArrow.getTag())) {
            expandArrow.performClick();
        }
    }

    /**
     * Selecting a route draws it with all its stops, labelled if the stops switch is on, and draws
     * its trips only if the buses switch is on, labelled per the bus label switch. Deselecting
     * removes the route, its stops and its trips.
     */
    private void setRouteSelected(GeoUtils route, boolean selected) {
        if (getContext() == null) return;
        if (selected) {
            route.drawOnMap(googleMap);
            Set<Stop3> stops = busData.getRouteStops(route);
            for (Stop3 stop : stops) {
                stop.addToMap(googleMap);
                if (stopsSwitch.isChecked()) {
                    stop.showInfoBubble(getContext(), googleMap, null, stop.getLocalizedName(language), null);
                }
            }
            List<Trip> buses = busData.getTrips();
            for (Trip bus : buses) {
                if (busesSwitch.isChecked() && bus.getRoute().equals(route)) {
                    bus.addMarkers(googleMap);
                    if (busLabelSwitch.isChecked()) {
                        bus.showInfo(getContext(), googleMap, route.getName(), bus.getName(), null);
                    }
                }
            }
        } else {
            route.removeFromMap();
            Set<Stop3> stops = busData.getRouteStops(route);
            for (Stop3 stop : stops) {
                stop.removeMarkers();
            }
            List<Trip> trips = busData.getTrips();
            for (Trip t : trips) {
                if (t.getRoute().equals(route)) {
                    t.removeMarkers();
                }
            }
        }
    }

    /**
     * Runs only when navigation is enabled in settings. Since the arrow's click listener is
     * attached only here, the panel cannot be opened otherwise.
     */
    private void setupNavigationControls() {
        if (getContext() == null || !SettingsManager.getInstance().isAllowPathFind() || getView() == null) return;
        startStopEdit.setOnEditListener(stopEditListener);
        startStopEdit.setValues(busData);
        endStopEdit.setOnEditListener(stopEditListener);
        endStopEdit.setValues(busData);
        CommonButtonLight btn = navigationPanel.findViewById(R.id.f_maps_navigation_btn_start);
        btn.setOnClickListener(view -> onStartTrip(btn, view));
        CommonButtonLightAccent btnClear = navigationPanel.findViewById(R.id.f_maps_navigation_btn_cancel);
        btnClear.setOnClickListener(this::onClearNavigation);
        btnClear.setText(getString(R.string.f_maps_navigation_btn_clear));
        expandArrow.setOnClickListener(this::toggleNavigationPanel);
    }

    private void onTripResultsReady(JourneyList result) {
        showTripResults(result);
    }

    /**
     * Runs on the thread made in onStartTrip and tries every start and end pair, skipping
     * identical stops. Thread.interrupted() clears the flag as it reads it, so cancellation is
     * checked before each pair and once more before results are posted to the main thread.
     */
    private void computeTripRoutes(List<Stop3> startPoints, List<Stop3> endPoints) {
        try {
            RouteFinder helper = new RouteFinder(busData);
            JourneyList tripData = new JourneyList();
            for (Stop3 start : startPoints) {
                for (Stop3 end : endPoints) {
                    if (Thread.interrupted()) return;
                    if (start.equals(end)) continue;
                    List<RouteLeg> legs = helper.findRoute(start, end);
                    if (legs.size() > 0) {
                        tripData.addJourney(legs);
                    }
                }
            }
            if (!Thread.interrupted()) {
                ViewUtils.runOnMainThread(() -> onTripResultsReady(tripData));
            }
        } catch (InterruptedException ignore) {
        }
    }

    /**
     * Restores the start button and the clear label, then interrupts the search thread so
     * computeTripRoutes stops at its next check.
     */
    private void onCancelTrip(CommonButtonLight startBtn, Thread runningThread, View v) {
        startBtn.setEnabled(true);
        ((CommonButtonLightAccent) v).setText(getString(R.string.f_maps_navigation_btn_clear));
        v.setOnClickListener(this::onClearNavigation);
        runningThread.interrupt();
    }

    /**
     * Checks that both stops are set and differ, reporting each failure through the listener. It
     * then turns the clear button into a cancel button bound to the new thread, shows progress,
     * and only then starts the thread.
     */
    private void onStartTrip(CommonButtonLight startBtn, View v) {
        Stop3 startPoint = startStopEdit.getStop();
        if (startPoint == null) {
            listener.showErrorRes(R.string.f_maps_err_no_start_point);
            return;
        }
        Stop3 endPoint = endStopEdit.getStop();
        if (endPoint == null) {
            listener.showErrorRes(R.string.f_maps_err_no_end_point);
            return;
        }
        if (startPoint.equals(endPoint)) {
            listener.showErrorRes(R.string.f_maps_err_equal_points);
            return;
        }
        List<Stop3> s = Collections.singletonList(startPoint);
        List<Stop3> e = Collections.singletonList(endPoint);
        Thread t = new Thread(() -> computeTripRoutes(s, e));
        CommonButtonLightAccent btnClear = navigationPanel.findViewById(R.id.f_maps_navigation_btn_cancel);
        btnClear.setText(getString(R.string.btn_cancel));
        btnClear.setOnClickListener(c -> onCancelTrip(startBtn, t, c));
        startBtn.showProgress();
        t.start();
    }

    /**
     * Triggers whatever back handler the action button currently holds.
     */
    private void onClearNavigation(View v) {
        actionButton.callOnClick();
    }

    /**
     * Held in a field so that the same listener instance is registered each time
     * registerCameraIdle runs.
     */
    private final GoogleMap.OnCameraIdleListener cameraIdleListener = this::setInitialLocation;

    /**
     * Reads the camera position on each idle and stores its two values as location and zoom. It
     * then refreshes the zoom factor, and the stored location is what onSaveInstanceState keeps.
     */
    private void setInitialLocation() {
        lastLocation = new MapLocation(
                googleMap.getCameraPosition().target,
                googleMap.getCameraPosition().zoom);
        updateZoomFilter(lastLocation.getZoom());
    }

    private final GoogleMap.OnMarkerClickListener markerClickListener = this::onMarkerClicked;

    private final OnMapReadyCallback mapReadyCallback = this::onMapReady;

    @SuppressLint("MissingPermission")
    private final View.OnClickListener locationClickListener = this::onLocationButtonClick;

    /**
     * Handles each bus poll result. Trips are drawn when they belong to selectedRoute or when the
     * saved layer setting shows buses. The notice shows once unless it was skipped, and a Timer is
     * scheduled with a 5 s delay and a 5 s period.
     */
    private final RouteHost.BusDataListener busTimerCallback = new RouteHost.BusDataListener() {

        @Override
        public Context getHostContext() {
            return getContext();
        }

        @Override
        public void onBusesLoaded(RouteHost busData, Set<Trip> trips, String error) {
            // Without this guard a late result after detach would touch views and a null listener.
            if (getContext() == null || listener == null) return;
            ViewUtils.fadeToVisibility(progressView, View.INVISIBLE);
            if (error != null) {
                listener.showError(error);
            }
            if (error == null && trips != null) {
                for (Trip trip : trips) {
                    if ((selectedRoute != null && trip.getRoute().equals(selectedRoute)) || SettingsManager.getInstance().getMapLayers().showBuses) {
                        trip.addMarkers(googleMap);
                    } else {
                        trip.removeMarkers();
                    }
                }
            }
            if (error == null && !Prefs.getBoolean("mapNoticeSkip") && !noticeShown) {
                ChoiceDialogFragment.newInstance(1,
                        getString(R.string.f_map_notice_header),
                        getString(R.string.f_map_notice_message),
                        getString(R.string.f_map_notice_checkbox),
                        true,
                        new String[]{getString(R.string.btn_close)},
                        0).show(getChildFragmentManager(), ChoiceDialogFragment.class.getSimpleName());
                noticeShown = true;
            }
            // Any previous Timer is cancelled before a new one is created, so repeated results
            // never stack polls.
            if (busTimer != null) {
                busTimer.cancel();
            }
            busTimer = new Timer();
            busTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Timer tasks run on the Timer's own thread, so the fragment state is checked
                    // on the main thread. When detached, the Timer is cancelled; otherwise
                    // loadBusData starts the next load and cancels this Timer, making each Timer
                    // effectively fire once per cycle.
                    ViewUtils.runOnMainThread(() -> {
                        if (getContext() == null) {
                            if (busTimer != null) {
                                busTimer.cancel();
                            }
                        } else {
                            ViewUtils.runOnMainThread(MapFragment.this::loadBusData);
                        }
                    });
                }
            }, 5000, 5000);
            ViewUtils.debugPrint("----- BUS TIMER FIRED");
        }
    };

    /**
     * Reads the GPS last-known fix only when permission is held, and does nothing when there is no
     * fix.
     */
    @SuppressLint("MissingPermission")
    private void onLocationButtonClick(View v) {
        if (hasLocationPermission() && getContext() != null) {
            LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            if (lm != null) {
                Location l = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (l != null) {
                    LatLng latlng = new LatLng(l.getLatitude(), l.getLongitude());
                    int duration = 500;
                    googleMap.animateCamera(CameraUpdateFactory.newLatLng(latlng), duration, null);
                }
            }
        }
    }

    private final BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
        }

        // In expanded or half-expanded state, the list height is set to map height minus sheet top
        // minus header height; for example 1800 − 600 − 120 = 1080. An open navigation panel is
        // closed first.
        @Override
        public void onStateChanged(View view, int newState) {
            switch (newState) {
                case BottomSheetBehavior.STATE_EXPANDED:
                case BottomSheetBehavior.STATE_HALF_EXPANDED: {
                    int headerHeight = sheetHeader.getHeight();
                    int h1 = mapView.getHeight() - bottomSheetView.getTop() - headerHeight;
                    int h = mapView.getHeight() - bottomSheetView.getTop();
                    listView.getLayoutParams().height = h1;
                    listView.requestLayout();
                    // close the navigation panel
                    if (expandArrow.getTag() != null && (Boolean) expandArrow.getTag()) {
                        toggleNavigationPanel(expandArrow);
                    }
                    // Only the half-expanded state passes h, the space below the sheet top (1200
                    // in the example), to the map. The collapsed state passes the behavior's own
                    // value instead.
                    if (newState == BottomSheetBehavior.STATE_HALF_EXPANDED) {
                        googleMap.setPadding(0, 0, 0, h);
                    }
                    break;
                }
                case BottomSheetBehavior.STATE_COLLAPSED: {
                    googleMap.setPadding(0, 0, 0, sheetBehavior.getPeekHeight());
                    break;
                }
            }
        }
    };

    /**
     * Choosing a stop in either stop field animates the camera to that stop over 500 ms; clearing
     * a field does nothing.
     */
    private final PathStopEditEx.StopEditListener stopEditListener = new PathStopEditEx.StopEditListener() {
        @Override
        public void onTextCleared() {
        }

        @Override
        public void onStopSelected(Stop3 stop) {
            int duration = 500;
            googleMap.animateCamera(CameraUpdateFactory.newLatLng(stop.getPosition()), duration, null);
        }
    };

    private void onRouteBusesHeaderClick(View v) {
        showRoutes();
    }

    private void onRouteStopsHeaderClick(View v) {
        showRoutes();
    }

    /**
     * Back from a bus schedule goes to the selected route's bus list, or to all routes when no
     * route is set.
     */
    private void onBusScheduleHeaderClick(View v) {
        if (selectedRoute == null) {
            showRoutes();
        } else {
            showRouteBuses(selectedRoute);
        }
    }

    private static void noOp() {
        return;
    }

    /**
     * Only trips already on the map are touched, so toggling labels never adds or removes bus
     * markers.
     */
    private void setBusLabelsVisible(CompoundButton on, boolean checked) {
        if (busData == null || googleMap == null) return;
        if (getContext() == null) return;
        List<Trip> buses = busData.getTrips();
        for (Trip trip : buses) {
            if (checked && trip.hasMarkers()) {
                trip.showInfo(getContext(), googleMap, trip.getRoute().getName(), trip.getName(), null);
            } else {
                if (trip.hasMarkers()) {
                    trip.hideInfo();
                }
            }
        }
    }

    /**
     * With a selected route, switching buses on shows only that route's trips; without one it
     * shows all trips. Switching off removes every trip.
     */
    private void setBusesVisible(CompoundButton on, boolean checked) {
        if (busData == null || googleMap == null) return;
        if (getContext() == null) return;
        List<Trip> buses = busData.getTrips();
        for (Trip trip : buses) {
            if (checked && selectedRoute != null && trip.getRoute().equals(selectedRoute)) {
                trip.addMarkers(googleMap);
            } else if (checked && selectedRoute == null) {
                trip.addMarkers(googleMap);
            } else {
                trip.removeMarkers();
            }
        }
    }

    /**
     * Switching routes off keeps selectedRoute drawn so that the currently browsed route stays
     * visible.
     */
    private void setRoutesVisible(CompoundButton on, boolean checked) {
        if (busData == null || googleMap == null) return;
        if (getContext() == null) return;
        for (GeoUtils route : busData.getRoutes()) {
            if (checked) {
                route.drawOnMap(googleMap);
            } else {
                if (!route.equals(selectedRoute)) {
                    route.removeFromMap();
                }
            }
        }
    }

    /**
     * Like the bus labels, this changes info windows only for stops already on the map.
     */
    private void setStopsVisible(CompoundButton on, boolean checked) {
        if (busData == null || googleMap == null) return;
        if (getContext() == null) return;
        List<Stop3> stops = busData.getStops();
        for (Stop3 stop : stops) {
            if (checked && stop.isOnMap()) {
                stop.showInfoBubble(getContext(), googleMap, null, stop.getLocalizedName(language), null);
            } else {
                if (stop.isOnMap()) {
                    stop.hideInfoBubble();
                }
            }
        }
    }

    private final CompoundButton.OnCheckedChangeListener busLabelListener = this::setBusLabelsVisible;

    private final CompoundButton.OnCheckedChangeListener busesListener = this::setBusesVisible;

    private final CompoundButton.OnCheckedChangeListener routesListener = this::setRoutesVisible;

    private final CompoundButton.OnCheckedChangeListener stopsListener = this::setStopsVisible;

    /**
     * Returning true consumes the marker click, and tagless markers are always consumed. While the
     * panel is open, a stop tap fills the start first, then the end, and tapping a chosen stop
     * clears it. For example, tapping X, then Y, then X gives start X, end Y, then a cleared
     * start. While the panel is closed, false is returned.
     */
    private boolean onMarkerClicked(Marker event) {
        Object tag = event.getTag();
        if (tag == null) return true;
        if (expandArrow != null && expandArrow.getTag() != null && (Boolean) expandArrow.getTag()) {
            if (tag instanceof Stop3) {
                Stop3 stop = (Stop3) tag;
                if (startStopEdit != null && startStopEdit.getStop() == null && !stop.equals(endStopEdit.getStop())) {
                    startStopEdit.setStop(stop);
                } else if (startStopEdit != null && stop.equals(startStopEdit.getStop())) {
                    startStopEdit.setStop(null);
                } else if (endStopEdit != null && endStopEdit.getStop() == null && !stop.equals(startStopEdit.getStop())) {
                    endStopEdit.setStop(stop);
                } else if (endStopEdit != null && endStopEdit.getStop().equals(stop)) {
                    endStopEdit.setStop(null);
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stores the map, applies the settings calls, picks the dark or light raw style from the theme
     * preference, and attaches the marker listener. It then marks the map ready and retries
     * initialization.
     */
    private void onMapReady(GoogleMap map) {
        if (getContext() == null) return;
        googleMap = map;
        googleMap.setPadding(0, 0, 0, 0);
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        googleMap.getUiSettings().setCompassEnabled(false);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setIndoorLevelPickerEnabled(false);
        googleMap.getUiSettings().setRotateGesturesEnabled(false);
        googleMap.getUiSettings().setTiltGesturesEnabled(false);
        googleMap.getUiSettings().setZoomGesturesEnabled(false);
        googleMap.getUiSettings().setScrollGesturesEnabled(true);
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        @RawRes int style;
        if (Prefs.isDarkTheme(getContext())) {
            style = R.raw.gmap_style_dark;
        } else {
            style = R.raw.gmap_style_light;
        }
        googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), style));
        googleMap.setOnMarkerClickListener(markerClickListener);
        mapReady = true;
        scheduleInitialize();
    }

    /**
     * The city id comes from settings, or the "s11" preference when settings have none, and is
     * also saved as "mapLastCityId". Null or unparseable text leaves cityId null, and saved state
     * restores the camera location and the permission flag.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String cityIdStr;
        if (TextUtils.isEmpty(SettingsManager.getInstance().getCityServerId())) {
            cityIdStr = Prefs.getString("s11");
        } else {
            cityIdStr = SettingsManager.getInstance().getCityServerId();
        }
        Prefs.putString("mapLastCityId", cityIdStr);
        if (cityIdStr == null) cityIdStr = "";
        try {
            cityId = Long.parseLong(cityIdStr);
        } catch (Exception ignore) {
            cityId = null;
        }
        language = getString(R.string.app_lang);
        if (savedInstanceState != null) {
            lastLocation = (MapLocation) savedInstanceState.getParcelable("keyLocation");
            permissionRequested = savedInstanceState.getBoolean("keyOnRequestPermissionRequests");
        }
    }

    /**
     * Resets mode to ROUTES and binds the views. The MapView gets onCreate before getMapAsync.
     * Each switch is set to its saved layer value before its listener is attached, so the initial
     * state fires no handler.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mode = ListMode.ROUTES;
        MapFragmentBinding binding = MapFragmentBinding.inflate(inflater);
        new HeaderBar(binding.getRoot().findViewById(R.id.header_inner), getString(R.string.f_maps_title),
                () -> listener.onHomeRequested());
        progressView = binding.progressContainer;
        binding.progressBar.setIndeterminateTintList(ColorStateList.valueOf(SettingsManager.getInstance().getAccentColor()));
        expandArrow = binding.btnShowNavigation;
        actionButton = binding.btnBottomSheetBack;
        mapView = binding.map;
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(mapReadyCallback);
        navigationPanel = binding.containerNav;
        startStopEdit = binding.pointA;
        endStopEdit = binding.pointB;
        bottomSheetView = binding.bottomSheet;
        sheetBehavior = BottomSheetBehavior.from(bottomSheetView);
        sheetBehavior.addBottomSheetCallback(sheetCallback);
        sheetHeader = binding.bottomSheetTitleContainer;
        headerText = binding.bottomSheetHeader;
        emptyText = binding.listViewEmpty;
        listView = binding.listView;
        listView.setDivider(null);

        // attach empty view before setting any data
        listView.setEmptyView(emptyText);

        busLabelSwitch = binding.switchTransportBubbles;
        busLabelSwitch.setChecked(SettingsManager.getInstance().getMapLayers().showBusLabels);
        busLabelSwitch.setOnCheckedChangeListener(busLabelListener);

        busesSwitch = binding.switchTransport;
        busesSwitch.setChecked(SettingsManager.getInstance().getMapLayers().showBuses);
        busesSwitch.setOnCheckedChangeListener(busesListener);

        routesSwitch = binding.switchRoutes;
        routesSwitch.setChecked(SettingsManager.getInstance().getMapLayers().showRoutes);
        routesSwitch.setOnCheckedChangeListener(routesListener);

        stopsSwitch = binding.switchStopBubbles;
        stopsSwitch.setChecked(SettingsManager.getInstance().getMapLayers().showStopLabels);
        stopsSwitch.setOnCheckedChangeListener(stopsListener);

        binding.btnTripPlan.setOnClickListener(v -> listener.navigateToItem(ItemType.TRIP_PLAN, false));
        // Request code 1 must match the check in onRequestPermissionsResult. The prompt is skipped
        // after a restore in which it was already answered.
        if (!permissionRequested && !hasLocationPermission()) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
        // Delays the route load by 400 ms through progressView's handler.
        progressView.postDelayed(this::loadCityData, 400);
        return binding.getRoot();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The flag is set whether or not permission was granted, so setup continues without
        // location features.
        if (requestCode == 1) {
            permissionRequested = true;
            scheduleInitialize();
        }
    }

    /**
     * Forwards the lifecycle event to the MapView, then sets resumed before retrying
     * initialization, which scheduleInitialize requires.
     */
    @Override
    public void onResume() {
        ViewUtils.debugPrint("ON RESUME");
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
        resumed = true;
        scheduleInitialize();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mapView != null) {
            mapView.onStart();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mapView != null) {
            mapView.onStop();
        }
    }

    /**
     * Clearing resumed keeps later scheduleInitialize calls from posting until the next resume.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
        resumed = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    /**
     * The keys match those read in onCreate, so location and the permission state survive
     * recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (mapView != null) {
            mapView.onSaveInstanceState(savedInstanceState);
        }
        savedInstanceState.putParcelable("keyLocation", lastLocation);
        savedInstanceState.putBoolean("keyOnRequestPermissionRequests", permissionRequested);
    }

    /**
     * Returns true when it handled the event, trying in order: an expanded or half-expanded sheet
     * is handed STATE_COLLAPSED, then an open navigation panel is closed, then the event is
     * swallowed while the sheet is dragging or settling.
     */
    @Override
    public boolean consumeBackPress() {
        if (sheetBehavior == null || expandArrow == null) return false;
        int state = sheetBehavior.getState();
        if (state == BottomSheetBehavior.STATE_EXPANDED || state == BottomSheetBehavior.STATE_HALF_EXPANDED) {
            sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            return true;
        } else if (expandArrow.getTag() != null && (Boolean) expandArrow.getTag()) {
            toggleNavigationPanel(expandArrow);
            return true;
        } else if (state == BottomSheetBehavior.STATE_DRAGGING || state == BottomSheetBehavior.STATE_SETTLING) {
            return true;
        }
        return false;
    }
}
