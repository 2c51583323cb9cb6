/*
 * Shows a transit map with stop markers, live buses and a bottom-sheet list, and lets the user
 * search a path between two stops. Startup is gated: onCreateView starts the asynchronous map load
 * and a delayed route load, and tryLoadMap runs initMapViews only once the map is ready, the
 * fragment is resumed and a RouteRegistry exists. initMapViews then starts a 20-second bus
 * refresh, and every camera idle recomputes which stop markers and buses are shown for the visible
 * region and zoom. The adapter currently set on listView decides the mode (route list, bus or stop
 * details, dispatch list, route points, path results). The fields mapItems, selectedStop,
 * selectedBus, autoFit and userMoved are state that nearly every handler reads and changes.
 */
package app.map;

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
import android.view.ViewStub;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import com.garratro.billet.clientv2.control.PathStopEdit;
import com.garratro.billet.clientv2.control.SearchMode;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.ChoiceDialogFragment;
import com.garratro.billet.commonlib.control.BottomSheetListView;
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.HeaderBar;
import com.garratro.billet.commonlib.control.ImageButtonAccent;
import com.garratro.billet.commonlib.control.ImageButtonPrimaryDark;
import com.garratro.billet.commonlib.control.TextViewPrimaryDark;
import com.garratro.billet.commonlib.data.Bus;
import com.garratro.billet.commonlib.data.BusRaw;
import com.garratro.billet.commonlib.data.dto.RouteDto;
import com.garratro.billet.commonlib.data.dto.RoutePoint;
import com.garratro.billet.commonlib.data.dto.Stop;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.utils.MapLocation;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.saptco.android.afct.R;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MapStyleOptions;

import app.path.MapItem;
import app.path.RouteItem;
import app.path.StopPairItem;

import app.pathfinder.PathFinder;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

import app.network.BusListRequest;
import app.network.RouteListRequest;
import app.network.RouteRegistry;
import app.network.ServerApi;
import app.network.UserError;

import app.trip.NfcSupportChecker;
import app.trip.PathViewHolder;
import app.trip.StopSelectListener;
import app.trip.TicketScreenView;

import app.ui.adapter.BusAdapter;
import app.ui.adapter.BusDispatchAdapter;
import app.ui.adapter.PathTransitAdapter;
import app.ui.adapter.RouteAdapter;
import app.ui.adapter.RoutePointAdapter;
import app.ui.adapter.StopAdapter;

import app.hint.Hint;

import prefs.Prefs;

/**
 * Implements the listener interfaces of its list adapters and dialogs so that each bottom-sheet
 * mode reports back to this one fragment; the host it reports to in turn is resolved in onAttach.
 */
@SuppressWarnings({"FieldCanBeLocal", "ConstantConditions"})
public class MapFragment extends Fragment
        implements RouteAdapter.RouteAdapterListener,
                   StopSelectListener,
                   BusAdapter.BusListener,
                   NfcSupportChecker,
                   PathTransitAdapter.SelectionListener, RangeDialog.RangeListener,
                   BusDispatchAdapter.BusDispatchListener,
                   RoutePointAdapter.RoutePointListener,
                   ChoiceDialogFragment.ChoiceListener {

    // Smallest longitude span, in degrees, that expandBounds lets a camera box have; a narrower
    // box is padded by half the shortfall on each side.
    private static final double MIN_BOUNDS_DIST = 0.0036;
    // Camera target and zoom, kept current by onCameraIdle and saved in onSaveInstanceState; null
    // until restored state or initMapViews sets it, and onCameraIdle does nothing while it is
    // null.
    private MapLocation lastLocation = null;
    // Set once onMapReady has configured googleMap; one of the conditions tryLoadMap waits for.
    private boolean mapReady = false;
    // True once the location permission prompt has been answered; saved across recreation so
    // onCreateView does not prompt again.
    private boolean permissionRequested = false;
    // Follows onResume and onPause so that tryLoadMap never starts initMapViews while the fragment
    // is paused.
    private boolean resumed = false;
    // Cleared only when onRoutesChanged's fit animation finishes; while false, collapsing the
    // sheet over the route list refits the camera to the route bounds. A later camera idle without
    // userMoved set turns it back on.
    private boolean autoFit = true;
    // One-shot flag set when the home fit finishes, so that the next camera idle, which that fit
    // itself produces, is swallowed instead of re-enabling autoFit.
    private boolean userMoved = false;

    // Null until routes are loaded from the server or found cached; tryLoadMap refuses to proceed
    // until it is set, and everything from initMapViews onward relies on it being present.
    private RouteRegistry routeRegistry;
    // Inflated from a stub the first time a bus list arrives with at least one bus; its tag holds
    // whether all bus info windows are shown.
    private ImageButton showTipsButton;
    private ImageButtonAccent clearButton;
    private ImageView navButton;
    private LinearLayout navContainer;
    // Start and end fields of the path search; null until setupNavigation inflates the navigation
    // panel, which is why the map code checks them for null.
    private PathStopEdit pointAEdit;
    private PathStopEdit pointBEdit;

    // Stops that currently have a marker on the map; updateStopMarkers diffs each new visible set
    // against it and adds or removes only the changed markers.
    private final List<Stop> visibleStops = new LinkedList<>();
    // items of the found path; null when no path is shown
    private List<MapItem> mapItems;

    // Set in onMapReady; every map operation goes through it, so code must not reach it before the
    // map is ready.
    private GoogleMap googleMap;
    private MapView mapView;

    private ProgressBar progressBar;

    private RouteAdapter routeListAdapter;
    private BottomSheetListView listView;
    private TextViewPrimaryDark emptyView;
    private TextView sheetHeader;

    // Repeating bus refresh; created once by startBusTimer, and cancelled and cleared in onPause
    // so that the next initMapViews creates a fresh one.
    private Timer busTimer;
    // Bus whose info window is open; toggled by showBusDetails and cleared by hideBottomSheet.
    private Bus selectedBus;
    // Stop currently highlighted; showStopDetails and onStopSelected keep at most one stop
    // SELECTED by resetting the previous one before taking a new one.
    private Stop selectedStop;
    private Polyline routePolyline;

    // Activity or parent fragment found in onAttach and cleared in onDetach, which is why
    // asynchronous callbacks check getContext() or this field before using it.
    private TicketScreenView hostListener;

    private ImageView busIcon;
    private ImageView stopIcon;

    private String allRoutesName;
    private String appLang;
    // 5 dp converted to pixels in onCreateView; a third of it is the gap between dots on stop-pair
    // segments of a found path.
    private int itemSpacing;

    private RelativeLayout bottomSheetView;
    private LinearLayout sheetTitleContainer;
    private BottomSheetBehavior<RelativeLayout> sheetBehavior;

    public MapFragment() { }

    // The argument bundle is empty; no arguments are read in this class.
    public static MapFragment newInstance() {
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    // Only fine location is checked; every location feature in this class is gated on this call.
    private boolean hasLocationPermission() {
        return ContextCompat
                .checkSelfPermission(App.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) ==
               PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // The host is taken from the activity first and from the parent fragment second; any other
        // placement throws at once, so while attached hostListener is never null.
        if (context instanceof TicketScreenView) {
            hostListener = (TicketScreenView) context;
        } else if (getParentFragment() instanceof TicketScreenView) {
            hostListener = (TicketScreenView) getParentFragment();
        } else {
            throw new RuntimeException(getClass().getSimpleName() + " can be attached only to " +
                                       TicketScreenView.class.getSimpleName() + " implementation.");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (getContext() == null) {
            return null;
        }

        View result = inflater.inflate(R.layout.fragment_map, container, false);
        itemSpacing = ViewUtils.dpToPx(getContext(), 5);

        // Restores the camera position written in onSaveInstanceState under the same key; when
        // present, initMapViews skips its own location lookup.
        if (savedInstanceState != null) {
            lastLocation = savedInstanceState.getParcelable("keyLocation");
        }

        allRoutesName = getString(R.string.f_maps_all_routes_name);

        // The header's back action hands control to the host's home handling.
        new HeaderBar(result.findViewById(R.id.header_inner),
                getString(R.string.f_maps_title),
                () -> hostListener.onHomeRequested());

        progressBar = result.findViewById(R.id.f_map_progress);
        progressBar.setIndeterminateTintList(
                ColorStateList.valueOf(SettingsManager.getInstance().getAccentColor()));

        // The permission flag is restored before it is used to decide whether to prompt.
        if (savedInstanceState != null) {
            permissionRequested = savedInstanceState.getBoolean("keyOnRequestPermissionRequests");
        }

        // Prompts at most once per fragment lifetime; request code 1 is the one
        // onRequestPermissionsResult matches to mark the prompt answered and retry tryLoadMap.
        if (!permissionRequested && !hasLocationPermission()) {
            requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }

        navButton = result.findViewById(R.id.f_map_btn_show_navigation);
        // navButton's tag stores whether the navigation panel is open; toggleNavPanel flips it and
        // several handlers cast it to a boolean, so it has to be set here before any of them can
        // run.
        navButton.setTag(false);

        mapView = result.findViewById(R.id.f_map_map);
        // MapView needs the fragment's lifecycle calls forwarded, starting here; the lifecycle
        // overrides at the end of the class forward the rest.
        mapView.onCreate(savedInstanceState);
        // Map setup continues asynchronously in onMapReady.
        mapView.getMapAsync(mapReadyCallback);

        // Route loading starts 400 ms later on the progress bar's handler; it runs independently
        // of map readiness, and tryLoadMap waits until both are done.
        progressBar.postDelayed(this::loadRouteData, 400);
        appLang = getString(R.string.app_lang);

        return result;
    }

    // Handles a marker tap; markers without a tag are ignored. While the navigation panel is open
    // and no path is shown, stop taps fill or clear the A and B fields: an empty A takes the stop
    // unless B holds it, tapping the stop already in A or B clears that field, otherwise an empty
    // B takes it. With both fields holding other stops the tap changes nothing. Otherwise bus and
    // stop taps open their details and false is handed back to the map's listener.
    private boolean onMapItemClicked(Marker marker) {
        if (marker.getTag() == null) {
            return true;
        }
        if (navButton != null && navButton.getTag() != null && (Boolean) navButton.getTag() &&
            mapItems == null) { // Adding custom stops
            if (!(marker.getTag() instanceof Stop)) {
                return true;
            }
            Stop stop = (Stop) marker.getTag();
            PathStopEdit selected = null;
            // Example: A empty, B holding stop S, tap on S: the first branch fails because B holds
            // S, the second fails because A is empty, the third fails because B is filled, and the
            // fourth clears B.
            if (pointAEdit != null && pointAEdit.getStop() == null &&
                !stop.equals(pointBEdit.getStop())) {
                selected = pointAEdit;
            } else if (pointAEdit != null && stop.equals(pointAEdit.getStop())) {
                selected = pointAEdit;
                selected.setStop(null);
                return true;
            } else if (pointBEdit != null && pointBEdit.getStop() == null &&
                       !stop.equals(pointAEdit.getStop())) {
                selected = pointBEdit;
            } else if (pointBEdit != null && pointBEdit.getStop().equals(stop)) {
                selected = pointBEdit;
                selected.setStop(null);
                return true;
            }
            if (selected != null) {
                selected.setStop(stop);
            }
            return true;
        }
        if (marker.getTag() instanceof Bus) {
            showBusDetails((Bus) marker.getTag());
        } else if (marker.getTag() instanceof Stop) {
            showStopDetails((Stop) marker.getTag());
        }
        return false;
    }

    // Kept as fields so the same listener instances are used every time they are registered.
    private final GoogleMap.OnCameraIdleListener cameraIdleListener = this::onCameraIdle;
    private final GoogleMap.OnMarkerClickListener markerClickListener = this::onMapItemClicked;

    // Registers onCameraIdle with the map; initMapViews posts this after queuing the initial
    // camera move.
    private void unbindCameraListener() {
        googleMap.setOnCameraIdleListener(cameraIdleListener);
    }

    // Runs whenever the camera comes to rest. It records the new target and zoom in lastLocation,
    // updates the autoFit and userMoved pair, and refreshes stop markers and bus visibility, since
    // both depend on zoom and the visible region.
    private void onCameraIdle() {
        if (lastLocation == null) {
            return;
        }
        lastLocation.setLocationAndZoom(googleMap.getCameraPosition().target,
                googleMap.getCameraPosition().zoom);

        // Example: onRoutesChanged's fit ends with userMoved true and autoFit false; the idle that
        // follows only clears userMoved, and the next idle after a pan sets autoFit back to true.
        if (userMoved) {
            userMoved = false;
        } else {
            autoFit = true;
        }

        updateStopMarkers();
        updateBusVisibility();
    }

    // Returns the sheet to the all-routes list: removes any path polylines, empties both
    // navigation fields and closes the navigation panel if its tag says it is open.
    // hideBottomSheet runs this when its list fade-out finishes.
    private void resetBottomSheet() {
        listView.setAdapter(routeListAdapter);
        sheetHeader.setText(allRoutesName);
        ViewUtils.fadeToVisibility(listView, View.VISIBLE);
        setMapItems(null);

        if (pointAEdit != null) {
            pointAEdit.setStop(null);
        }
        if (pointBEdit != null) {
            pointBEdit.setStop(null);
        }
        if (navButton.getTag() != null && (boolean) navButton.getTag()) {
            toggleNavPanel(navButton);
        }
        if (selectedStop != null) {
            selectedStop.setState(Stop.SelectionState.NORMAL);
        }
    }

    // Without a context the map is not stored and mapReady stays false, so tryLoadMap will not
    // proceed.
    private void onMapReady(GoogleMap map) {
        if (getContext() == null) {
            return;
        }

        googleMap = map;
        // Bottom padding starts at zero and is replaced with the sheet's peek height in
        // updateSheetPeek.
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

        googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), Prefs.isNightMode(getContext()) ? R.raw.gmap_style_dark : R.raw.gmap_style_light));
        googleMap.setOnMarkerClickListener(markerClickListener);

        // mapReady must be set before tryLoadMap, which returns early while it is false.
        mapReady = true;
        tryLoadMap();
    }

    // ---------------------------------------------------------------------------------------------

    private void animateNavPanel(boolean hiding, ValueAnimator valueAnimator) {
        // Per animation frame: sets the panel height to the animated value and turns the arrow
        // between 0 and 180 degrees. At fraction 0.25 a hiding arrow is at 180 × 0.75 = 135
        // degrees, a showing one at 45.
        navContainer.getLayoutParams().height = (int) valueAnimator.getAnimatedValue();
        navContainer.requestLayout();
        if (hiding) {
            navButton.setRotation(180f * (1f - valueAnimator.getAnimatedFraction()));
        } else {
            navButton.setRotation(180f * (valueAnimator.getAnimatedFraction()));
        }
    }

    private void resetArrow() {
        ViewUtils.fadeToVisibility(navButton, View.VISIBLE);
    }

    @SuppressLint("MissingPermission")
    private void initMapViews() {
        // Builds the map UI and starts live updates. It runs each time tryLoadMap passes,
        // including after every resume, so its one-time parts are guarded by null checks.
        if (getContext() == null || getView() == null) {
            return;
        }

        // The sheet and its views are inflated and wired only on the first run; later runs reuse
        // them.
        if (bottomSheetView == null) {
            bottomSheetView = (RelativeLayout) ((ViewStub) getView()
                                                         .findViewById(R.id.f_maps_bottom_sheet_stub))
                                      .inflate();
            // The sheet stays invisible until the title hint has been seen once; showTitleHint
            // makes it visible.
            if (!Prefs.getBoolean("hsMapBottomTitle")) {
                bottomSheetView.setVisibility(View.INVISIBLE);
            }

            sheetBehavior = BottomSheetBehavior.from(bottomSheetView);
            sheetBehavior.addBottomSheetCallback(bottomSheetCallback);

            sheetTitleContainer = getView().findViewById(R.id.f_maps_bottom_sheet_title_container);
            sheetTitleContainer.setOnClickListener(headerClickListener);
            sheetHeader = sheetTitleContainer.findViewById(R.id.f_maps_bottom_sheet_header);

            emptyView = getView().findViewById(R.id.f_maps_listview_empty);
            emptyView.setText(R.string.f_maps_bottom_sheet_header_initializing);

            listView = getView().findViewById(R.id.f_maps_listview);
            listView.setDivider(null);
            listView.setEmptyView(emptyView);
            // The route adapter receives the map, so googleMap must already be set, which the
            // mapReady check in tryLoadMap ensures.
            routeListAdapter = new RouteAdapter(listView, this, routeRegistry, googleMap, false);

            busIcon = bottomSheetView.findViewById(R.id.f_maps_bottom_sheet_icon_bus);
            stopIcon = bottomSheetView.findViewById(R.id.f_maps_bottom_sheet_icon_stop);
            clearButton = bottomSheetView.findViewById(R.id.f_maps_bottom_sheet_btn_clear);
            clearButton.setColorFilter(SettingsManager.getInstance().getAccentColor());
            clearButton.setOnClickListener(clearButtonListener);

            ImageButtonPrimaryDark settings = bottomSheetView.findViewById(R.id.f_map_btn_settings);
            settings.setOnClickListener(this::showNavigationDialog);
        }

        // A ViewStub leaves the layout once inflated, so on later runs the lookup returns null and
        // the location button is inflated only once.
        if (hasLocationPermission()) {
            googleMap.setMyLocationEnabled(true);
            ViewStub locationButtonStub =
                    getView().findViewById(R.id.f_maps_btn_show_location_stub);
            if (locationButtonStub != null) {
                ImageButton myLocationButton = (ImageButton) locationButtonStub.inflate();
                myLocationButton.setOnClickListener(locationClickListener);
                ViewUtils.fadeToVisibility(myLocationButton, View.VISIBLE);
            }
        } else {
            googleMap.setMyLocationEnabled(false);
        }

        // The route list is restored only when no path is shown, so path results stay in the list
        // when this method runs again.
        if (mapItems == null) {
            listView.setAdapter(routeListAdapter);
        }

        // Starting camera falls back in order: a restored or earlier lastLocation, then the last
        // GPS fix, then the location from settings, the last two at zoom 13.7.
        if (lastLocation == null) {
            if (hasLocationPermission()) {
                @SuppressLint("MissingPermission") LocationManager locationManager =
                        (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
                if (locationManager != null) {
                    Location location =
                            locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (location != null) {
                        lastLocation = new MapLocation(new LatLng(location.getLatitude(),
                                location.getLongitude()), 13.7f);
                    }
                }
            }
            if (lastLocation == null) {
                lastLocation = new MapLocation(SettingsManager.getInstance().getLocation(), 13.7f);
            }
        }

        // These run later on the main thread in posting order: peek height, then the camera jump,
        // and after 500 ms navigation setup; the camera idle listener is registered by the last
        // post, after the camera jump.
        ViewUtils.runOnMainThread(this::updateSheetPeek);
        ViewUtils.runOnMainThread(this::moveCameraToLocation);
        ViewUtils.postDelayedOnMain(this::setupNavigation, 500);

        // Loads buses now and, on the first call after a pause, starts the repeating refresh.
        startBusTimer();
        ViewUtils.fadeToVisibility(progressBar, View.VISIBLE);

        ViewUtils.runOnMainThread(this::unbindCameraListener);
    }

    private void moveCameraToLocation() {
        // Jumps without animation; lastLocation is non-null because initMapViews sets it before
        // posting this.
        googleMap.moveCamera(CameraUpdateFactory
                                     .newLatLngZoom(lastLocation.getLocation(), lastLocation.getZoom()));
    }

    private final BottomSheetBehavior.BottomSheetCallback bottomSheetCallback =
            new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View v, int state) {
                    // On collapse over the route list, the camera fits the route bounds with 29 dp
                    // padding, but only while autoFit is false, i.e. after a home fit the user has
                    // not since moved away from.
                    if (state == BottomSheetBehavior.STATE_COLLAPSED &&
                        listView.getAdapter() instanceof RouteAdapter) {
                        LatLngBounds bounds = routeListAdapter.getBounds(false);
                        if (bounds != null && !autoFit) {
                            googleMap.animateCamera(CameraUpdateFactory
                                                            .newLatLngBounds(bounds,
                                                                    ViewUtils.dpToPx(App.getContext(), 29)),
                                    250, null);
                        }
                    } else if (state == BottomSheetBehavior.STATE_EXPANDED ||
                               state == BottomSheetBehavior.STATE_HALF_EXPANDED) {
                        // The list fills the space from the sheet top to the map bottom below the
                        // title: map 1800 px, sheet top 900 px, title 150 px gives a 750 px list.
                        int iconHeight = sheetTitleContainer.getHeight();
                        listView.getLayoutParams().height =
                                mapView.getHeight() - bottomSheetView.getTop() - iconHeight;
                        listView.requestLayout();
                        ViewUtils.runOnMainThread(MapFragment.this::showBottomHints);
                        // Opening the sheet closes the navigation panel if it is open;
                        // toggleNavPanel collapses the sheet when opening the panel, so the two
                        // are not left open together.
                        if (navButton.getTag() != null && (boolean) navButton.getTag()) {
                            toggleNavPanel(navButton);
                        }
                    }
                }

                @Override
                public void onSlide(@NonNull View v, float offset) { }
            };

    private void updateSheetPeek() {
        // Peek height equals the title height, so a collapsed sheet shows just its title, and the
        // change is animated only once the title hint has been seen. Bottom map padding is then
        // set to the same height so camera fits and map controls stay above it.
        if (getContext() == null) {
            return;
        }
        sheetBehavior.setPeekHeight(sheetTitleContainer.getHeight(),
                Prefs.getBoolean("hsMapBottomTitle"));
        googleMap.setPadding(0, 0, 0, sheetBehavior.getPeekHeight());
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public void onItemSelected(int position, int routeId) {
        // Called from the path results list. Only list rows currently attached are scanned; any
        // row whose path id equals routeId is marked unselected and redrawn. Position -1 stops
        // there; otherwise the camera fits, over 1000 ms, the bounds addRouteBounds stored on that
        // map item after expandBounds.
        if (mapItems == null) {
            return;
        }

        for (int i = 0; i < listView.getChildCount(); i++) {
            View nextView = listView.getChildAt(i);
            PathViewHolder holder = (PathViewHolder) nextView.getTag();
            if (holder.getPath().id == routeId) {
                holder.getPath().selected = false;
                holder.refreshSelection();
            }
        }
        if (position == -1) {
            return;
        }

        googleMap.animateCamera(CameraUpdateFactory
                                        .newLatLngBounds(expandBounds(mapItems.get(position).bounds),
                                                ViewUtils.dpToPx(App.getContext(), 29)), 1000, null);
    }

    @Override
    public void onRoutePointSelected(RoutePoint point) {
        // Pans to the point without changing zoom.
        googleMap.animateCamera(CameraUpdateFactory
                .newLatLng(new LatLng(point.lat, point.lng)), 500, null);
    }

    @Override
    public void showBounds(Bus bus, LatLngBounds bounds) {
        googleMap.animateCamera(CameraUpdateFactory
                .newLatLngBounds(bounds, ViewUtils.dpToPx(App.getContext(), 29)), 500, null);
    }

    @Override
    public void onRouteDetails(RouteDto route) {
        // Switches the sheet to the route's points; the marker and bus refreshes are posted, so
        // they run after the adapter swap and see the new adapter type.
        RoutePointAdapter adapter = new RoutePointAdapter(getContext(), this, route.points, googleMap);
        listView.setAdapter(adapter);
        String title = getString(R.string.route_name_template, route.name) + "\n" +
                       getString(R.string.bus_disp_title);
        sheetHeader.setText(title);
        ViewUtils.fadeToVisibility(clearButton, View.VISIBLE);
        ViewUtils.runOnMainThread(this::updateStopMarkers);
        ViewUtils.runOnMainThread(this::updateBusVisibility);
    }

    @Override
    public void onCancelled(int type, boolean checked) {

    }

    @Override
    public void onStopSelected(Stop stop) {
        // Tapping the already selected stop again clears it. Otherwise the camera zooms to 14.7 on
        // it, and only a stop in NORMAL state becomes the single selected stop; a stop in another
        // state gets the camera move but keeps its state.
        if (stop.equals(selectedStop) && selectedStop.getState() == Stop.SelectionState.SELECTED) {
            stop.setState(Stop.SelectionState.NORMAL);
            selectedStop = null;
        } else {
            googleMap.animateCamera(CameraUpdateFactory
                    .newLatLngZoom(stop.getLatLng(), 14.7f), 500, null);
            if (stop.getState() == Stop.SelectionState.NORMAL) {
                if (selectedStop != null && selectedStop.getState() == Stop.SelectionState.SELECTED) {
                    selectedStop.setState(Stop.SelectionState.NORMAL);
                }
                stop.setState(Stop.SelectionState.SELECTED);
                selectedStop = stop;
            }
        }
    }

    @Override
    public boolean consumeBackPress() {
        // Returns true when it handled the request: an expanded or half-expanded sheet is
        // collapsed first, else an open navigation panel is closed, else it is true only while the
        // sheet is settling or being dragged. Before initMapViews has created the sheet it returns
        // false.
        if (sheetBehavior == null || navButton == null) {
            return false;
        }

        int state = sheetBehavior.getState();
        if (state == BottomSheetBehavior.STATE_EXPANDED ||
            state == BottomSheetBehavior.STATE_HALF_EXPANDED) {
            sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            return true;
        }
        if (navButton.getTag() != null && (boolean) navButton.getTag()) {
            toggleNavPanel(navButton);
            return true;
        }
        return state == BottomSheetBehavior.STATE_SETTLING ||
               state == BottomSheetBehavior.STATE_DRAGGING;
    }

    private void tryLoadMap() {
        // Single gate for map setup, called from onMapReady, onResume, the route loading paths and
        // the permission result. It proceeds only when the map is ready, the fragment is resumed
        // and a registry exists, and the permission is either granted or its prompt answered.
        if (getContext() == null) {
            return;
        }

        if (!mapReady || !resumed || routeRegistry == null) {
            return;
        }
        // While the prompt is pending without a grant nothing runs; onRequestPermissionsResult
        // calls back here once it is answered, and initMapViews is posted 400 ms later.
        if (permissionRequested || hasLocationPermission()) {
            ViewUtils.postDelayedOnMain(this::initMapViews, 400);
        }
    }

    private void loadRouteData() {
        // Decides between cached routes and a server load. The cache is cleared when it is older
        // than the chosen period or the city changed; an empty registry then triggers
        // loadTransitData, otherwise a RouteRegistry is created and tryLoadMap retried.
        if (getContext() == null) {
            return;
        }

        ViewUtils.fadeToVisibility(progressBar, View.VISIBLE);
        int updatePeriod = Prefs.getInt("mapRouteUpdatePeriod");
        long millisPeriod;
        // Period setting: 1 reloads every time (0 ms), 2 after one day (86,400,000 ms), 3 after
        // seven days (604,800,000 ms), 4 after thirty days (2,592,000,000 ms), any other value
        // after fourteen days (1,209,600,000 ms).
        switch (updatePeriod) {
            case 1:
                millisPeriod = 0L;
                break;
            case 2:
                millisPeriod = 24L * 60L * 60L * 1000L;
                break;
            case 3:
                millisPeriod = 7L * 24L * 60L * 60L * 1000L;
                break;
            case 4:
                millisPeriod = 30L * 24L * 60L * 60L * 1000L;
                break;
            default:
                millisPeriod = 14L * 24L * 60L * 60L * 1000L;
        }
        // Example: with setting 2 and a last update at time T, any load after T + 86,400,000 ms
        // clears the cached routes first.
        if (Prefs.getLong("mapLastRouteUpdate") + millisPeriod < new Date().getTime()) {
            RouteRegistry.clearAll();
        }

        // The city id falls back from the settings value to the stored "s11" value and finally to
        // an empty string; a change from the recorded city clears the routes and records the new
        // id.
        String lastCityId = Prefs.getString("mapLastCityId");
        String cityId = SettingsManager.getInstance().getCityServerId();
        if (TextUtils.isEmpty(cityId)) {
            cityId = Prefs.getString("s11");
        }
        if (cityId == null) {
            cityId = "";
        }
        if (!lastCityId.equals(cityId)) {
            RouteRegistry.clearAll();
            Prefs.putString("mapLastCityId", cityId);
        }

        if (RouteRegistry.countRoutes() == 0) {
            loadTransitData();
        } else {
            routeRegistry = new RouteRegistry();
            tryLoadMap();
        }
    }

    private void loadTransitData() {
        // The routes arrive asynchronously in onRoutesLoaded.
        RouteListRequest.RouteListCallback callback = this::onRoutesLoaded;
        ViewUtils.fadeToVisibility(progressBar, View.VISIBLE);
        ServerApi.loadRoutes(callback);
    }

    private void showTitleHint() {
        // Makes the sheet visible if it was still hidden, then queues two hints that are
        // remembered once shown; the first uses the same key that keeps the sheet hidden and that
        // onBusesLoaded checks before calling here.
        if (getContext() == null) {
            return;
        }

        if (!Prefs.getBoolean("hsMapBottomTitle")) {
            bottomSheetView.setVisibility(View.VISIBLE);
        }

        hostListener.getNavigator().add(Hint.builder()
                             .target(sheetHeader)
                             .closeOnTouchOutside(false)
                             .align(0)
                             .text(R.string.f_maps_hint_bottom_title)
                             .rememberShown(true)
                             .key("hsMapBottomTitle")
                             .build())
             .add(Hint.builder()
                          .target(bottomSheetView.findViewById(R.id.f_maps_bottom_sheet_zoom_icons))
                          .align(12)
                          .text(R.string.f_maps_hint_zoom_icons)
                          .rememberShown(true)
                          .key("hsMapZoomIcons")
                          .build())
             .show();
    }

    private void showBottomHints() {
        // Shows at most one list hint, chosen by the adapter currently in the list, and only if
        // that adapter's hint key is not yet set.
        if (getContext() == null) {
            return;
        }

        if (listView.getAdapter() instanceof RouteAdapter &&
            !Prefs.getBoolean("hsMapBottomRouteList")) {
            hostListener.getNavigator().add(Hint.builder()
                                 .target(listView)
                                 .closeOnTouchOutside(false)
                                 .align(0)
                                 .text(R.string.f_maps_hint_bottom_route_list)
                                 .rememberShown(true)
                                 .key("hsMapBottomRouteList")
                                 .build())
                 .show();
        } else if (listView.getAdapter() instanceof StopAdapter &&
                   !Prefs.getBoolean("hsMapBottomStopList")) {
            hostListener.getNavigator().add(Hint.builder()
                                 .target(listView)
                                 .closeOnTouchOutside(false)
                                 .align(0)
                                 .text(R.string.f_maps_hint_bottom_stop_list)
                                 .rememberShown(true)
                                 .key("hsMapBottomStopList")
                                 .build())
                 .show();
        } else if (listView.getAdapter() instanceof BusAdapter &&
                   !Prefs.getBoolean("hsMapBottomBusList")) {
            hostListener.getNavigator().add(Hint.builder()
                                 .target(listView)
                                 .closeOnTouchOutside(false)
                                 .align(0)
                                 .text(R.string.f_maps_hint_bottom_bus_list)
                                 .rememberShown(true)
                                 .key("hsMapBottomBusList")
                                 .build())
                 .show();
        }
    }

    // ---------------------------------------------------------------------------------------------

    private final PathStopEdit.OnEditListener pointEditListener =
            new PathStopEdit.OnEditListener() {
                // Starting an edit needs no reaction; only choosing a stop name in a field does,
                // by panning the camera to that stop.
                @Override
                public void onEditStarted() { }

                @Override
                public void onStopNameSelected(Stop stop) {
                    ViewUtils.debugPrint("onStopNameSelected: " + stop);
                    googleMap.animateCamera(CameraUpdateFactory.newLatLng(stop.getLatLng()), 500, null);
                }
            };

    @Override
    public void onError(int errorId) {
        // Adapter errors reach the host only while the fragment is attached.
        if (getContext() != null) {
            hostListener.showErrorMessage(errorId);
        }
    }

    @Override
    public void onRouteChosen(RouteDto route) {
        // Lists the buses dispatched on the chosen route with their arrival times; as in
        // onRouteDetails, the map refreshes are posted to run after the adapter swap.
        List<Pair<Bus, RouteDto.RouteTime>> pairs = route.getBusArrivals();
        BusDispatchAdapter adapter = new BusDispatchAdapter(listView, this, pairs, googleMap);
        listView.setAdapter(adapter);
        String title =
                getString(R.string.route_name_template, route.name) + "\n" + getString(R.string.bus_disp_title);
        sheetHeader.setText(title);
        ViewUtils.fadeToVisibility(clearButton, View.VISIBLE);
        ViewUtils.runOnMainThread(this::updateStopMarkers);
        ViewUtils.runOnMainThread(this::updateBusVisibility);
    }

    @Override
    public void onRoutesChanged() {
        // Acts only while the route list is shown. Bounds come from the route adapter, asking for
        // the expanded variant when the sheet is half expanded; when the 500 ms fit finishes,
        // userMoved and autoFit are set so that the fit's own camera idle does not switch autoFit
        // back on.
        if (listView.getAdapter() instanceof RouteAdapter) {
            boolean expand = sheetBehavior.getState() == BottomSheetBehavior.STATE_HALF_EXPANDED;
            LatLngBounds bounds = routeListAdapter.getBounds(expand);
            if (bounds != null) {
                googleMap.animateCamera(CameraUpdateFactory
                                .newLatLngBounds(bounds, ViewUtils.dpToPx(App.getContext(), 29)),
                        500, new GoogleMap.CancelableCallback() {
                            @Override
                            public void onFinish() {
                                userMoved = true;
                                autoFit = false;
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
            }
            ViewUtils.runOnMainThread(MapFragment.this::updateStopMarkers);
            ViewUtils.runOnMainThread(MapFragment.this::updateBusVisibility);
        }
    }

    @Override
    public void onChoiceMade(int requestId, int index, boolean checkboxState) {
        // Request id 1 is the notice dialog opened in onBusesLoaded; its checkbox decides whether
        // that notice is shown again.
        if (requestId == 1) {
            Prefs.putBoolean("mapNoticeSkip", checkboxState);
        }
    }

    @Override
    public void onBusSelected(Bus bus) {
        // Centres the tapped bus at zoom 12.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(bus.posCurrent, 12f), 500, null);
    }

    // ---------------------------------------------------------------------------------------------

    private final View.OnClickListener headerClickListener = this::toggleBottomSheet;
    // Method references kept as fields and attached to the sheet title, the clear button and the
    // location button in initMapViews.
    private final View.OnClickListener clearButtonListener = this::hideBottomSheet;
    private final View.OnClickListener locationClickListener = this::moveToMyLocation;

    @SuppressLint("MissingPermission")
    private void moveToMyLocation(View clickedView) {
        // Pans to the last GPS fix without changing zoom; does nothing without permission or
        // without a stored fix.
        if (!hasLocationPermission()) {
            return;
        }
        LocationManager locationManager =
                (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null) {
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                googleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng), 500, null);
            }
        }
    }

    private void toggleBottomSheet(View clickedView) {
        // Tapping the title over the route list with no path shown clears the route selection
        // first. A collapsed sheet then opens to half height, a half or fully expanded one
        // collapses, and while dragging or settling only the selection is cleared.
        if (mapItems == null && listView.getAdapter() instanceof RouteAdapter) {
            routeListAdapter.clearSelection();
            ViewUtils.runOnMainThread(MapFragment.this::updateStopMarkers);
            ViewUtils.runOnMainThread(MapFragment.this::updateBusVisibility);
        }
        if (sheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
            sheetBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
        } else if ((sheetBehavior.getState() == BottomSheetBehavior.STATE_HALF_EXPANDED) ||
                   (sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED)) {
            sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }

    private void hideBottomSheet(View clickedView) {
        // Bound to the sheet's clear button. Closes the open bus info window, deselects the
        // selected stop, removes overlays drawn by the dispatch or route-point adapters, and fades
        // the list out before resetBottomSheet restores the route list.
        ViewUtils.fadeToVisibility(clickedView, View.INVISIBLE);
        if (selectedBus != null) {
            selectedBus.showInfoWindow(null, null, false);
            selectedBus = null;
        }
        if (selectedStop != null) {
            selectedStop.deselect();
            if (selectedStop.getState() == Stop.SelectionState.SELECTED) {
                selectedStop.setState(Stop.SelectionState.NORMAL);
            }
            selectedStop = null;
        }
        if (listView.getAdapter() instanceof BusDispatchAdapter) {
            ((BusDispatchAdapter) listView.getAdapter()).clearMapOverlays();
        }
        if (listView.getAdapter() instanceof RoutePointAdapter) {
            ((RoutePointAdapter) listView.getAdapter()).clearOverlays();
        }
        ViewUtils.fadeToVisibilityLinear(listView, View.INVISIBLE, this::resetBottomSheet);
    }

    private void toggleNavPanel(View clickedView) {
        // Animates the navigation panel open or closed over 250 ms. Its natural height is measured
        // once at the map's width and cached in the panel's tag; the open state lives in
        // navButton's tag and is flipped at the end.
        int navHeight = 0;
        if (navContainer.getTag() == null) {
            int widthSpec = View.MeasureSpec.makeMeasureSpec(mapView.getWidth(), View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            navContainer.measure(widthSpec, heightSpec);
            navHeight = navContainer.getMeasuredHeight();
            navContainer.setTag(navHeight);
        } else {
            navHeight = (int) navContainer.getTag();
        }
        boolean hiding = (boolean) navButton.getTag();
        ValueAnimator valueAnimator;
        if (hiding) {
            valueAnimator = ValueAnimator.ofInt(navHeight, 0);
            valueAnimator.setInterpolator(new AccelerateInterpolator());
        } else {
            valueAnimator = ValueAnimator.ofInt(0, navHeight);
            valueAnimator.setInterpolator(new DecelerateInterpolator());
        }
        valueAnimator.setDuration(250);
        valueAnimator.addUpdateListener(it -> animateNavPanel(hiding, it));
        valueAnimator.start();

        // Opening the panel collapses the sheet; closing it reopens the sheet to half height when
        // a path is shown.
        if (!hiding) {
            sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else {
            ViewUtils.runOnMainThread(this::resetArrow);
            if (mapItems != null) {
                sheetBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
            }
        }

        navButton.setTag(!hiding);
    }

    private void startBusTimer() {
        // Reloads the bus list now and makes sure a repeating timer exists. The timer thread only
        // posts back to the main thread, where this method runs again; since busTimer is then
        // non-null, no second timer is created.
        ViewUtils.fadeToVisibility(progressBar, View.VISIBLE);
        ServerApi.loadBusList(busListCallback);

        if (busTimer == null) {
            busTimer = new Timer();
            busTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    ViewUtils.runOnMainThread(MapFragment.this::startBusTimer);
                    ViewUtils.debugPrint("----- BUS TIMER FIRED");
                }
            }, 20000, 20000);
        }

        // Info window colour is a static on Bus, refreshed from settings on every tick.
        Bus.colorInfoWindow = SettingsManager.getInstance().getPrimaryDarkColor();

        // Redraws the open info window of the selected bus with the refreshed data.
        if (selectedBus != null) {
            selectedBus.showInfoWindow(getContext(), googleMap, true);
            if (listView != null && listView.getAdapter() instanceof StopAdapter) {
            }
        }
    }

    private void showSettingsDialog(View clickedView) {
        // Flips the tips button's tag and shows or hides the info windows of every bus to match;
        // the button background follows the state. A missing tag counts as hidden, so the first
        // tap shows them.
        boolean isVisible = !(clickedView.getTag() != null && (boolean) clickedView.getTag());
        clickedView.setTag(isVisible);
        for (Bus bus : routeRegistry.buses) {
            bus.showInfoWindow(clickedView.getContext(), googleMap, isVisible);
        }
        showTipsButton.setBackgroundResource(
                isVisible ? R.drawable.bg_gmap_btn_dark : R.drawable.bg_gmap_btn);
    }

    private void showNavigationDialog(View clickedCard) {
        // Opens the range dialog preset with Stop's current minimum and maximum; the chosen values
        // come back in onRangeChosen.
        RangeDialog.newInstance(Stop.getMinRange(), Stop.getMaxRange()).show(getChildFragmentManager(),
                RangeDialog.class.getSimpleName());
    }

    @Override
    public void onRangeChosen(int minRange, int maxRange) {
        // Ranges are stored as statics on Stop, after which stop markers are recomputed.
        Stop.setMinRange(minRange);
        Stop.setMaxRange(maxRange);
        updateStopMarkers();
    }

    // ---------------------------------------------------------------------------------------------

    BusListRequest.BusListCallback busListCallback = this::onBusesLoaded;

    // Orders bus and arrival pairs by ascending ETA with Float.compare; ETAs 12, 3 and 40 sort to
    // 3, 12, 40.
    private static int compareByTime(Pair<Bus, RouteDto.RouteTime> first, Pair<Bus, RouteDto.RouteTime> second) {
        RouteDto.RouteTime firstTime = first.second;
        RouteDto.RouteTime secondTime = second.second;
        return Float.compare(firstTime.getEta(), secondTime.getEta());
    }

    private void onRoutesLoaded(RouteRegistry finishedRegistry, UserError error) {
        // Completes the server route load. On error the host shows the message and no timestamp is
        // written, so the next loadRouteData tries again. On success the load time is stored for
        // the expiry check, the registry persisted, navigation setup scheduled and tryLoadMap
        // retried.
        if (getContext() == null) {
            return;
        }

        if (error != null) {
            hostListener.showErrorMessage(error.getMessageResId());
            return;
        }
        Prefs.putLong("mapLastRouteUpdate", new Date().getTime());
        this.routeRegistry = finishedRegistry;
        if (routeRegistry != null) {
            routeRegistry.persist();
        }
        ViewUtils.fadeToVisibility(progressBar, View.INVISIBLE);
        ViewUtils.postDelayedOnMain(this::setupNavigation, 500);
        tryLoadMap();
    }

    @SuppressWarnings("ConstantConditions")
    private void onBusesLoaded(HashMap<Long, BusRaw> rawBuses, UserError error) {
        // Applies a bus list refresh. Buses missing from the response are removed unless frozen,
        // every received entry updates its bus, and visibility is recomputed. The first refresh
        // that leaves at least one bus also inflates the tips button and, unless skipped, shows a
        // one-button notice dialog.
        if (getContext() == null) {
            return;
        }

        if (hostListener == null) {
            return;
        }

        ViewUtils.fadeToVisibility(progressBar, View.INVISIBLE);
        if (error != null) {
            hostListener.showErrorMessage(error.getMessageResId());
            return;
        }
        if (rawBuses == null) {
            return;
        }
        if (!Prefs.getBoolean("hsMapBottomTitle")) {
            ViewUtils.runOnMainThread(this::showTitleHint);
        }
        // Replaces the initializing header text once the first bus data arrives.
        if (sheetHeader != null && sheetHeader.getText().toString().equals(
                getString(R.string.f_maps_bottom_sheet_header_initializing))) {
            sheetHeader.setText(allRoutesName);
        }
        // Missing buses are gathered first and removed afterwards, so routeRegistry.buses is not
        // changed while it is being iterated.
        List<Bus> expired = new LinkedList<>();
        for (Bus bus : routeRegistry.buses) {
            if (!rawBuses.containsKey(bus.getId()) && !bus.isFreeze()) {
                expired.add(bus);
            }
        }
        for (Bus bus : expired) {
            routeRegistry.removeBus(bus);
        }
        for (BusRaw raw : rawBuses.values()) {
            routeRegistry.updateBus(raw, googleMap, 0);
        }
        updateBusVisibility();
        ViewUtils.fadeToVisibility(progressBar, View.INVISIBLE);
        if (showTipsButton == null && getView() != null && routeRegistry.buses.size() > 0) {
            ViewStub stub = getView().findViewById(R.id.f_maps_btn_show_tips);
            showTipsButton = (ImageButton) stub.inflate();
            showTipsButton.setOnClickListener(this::showSettingsDialog);
            ViewUtils.fadeToVisibility(showTipsButton, View.VISIBLE);
            if (!Prefs.getBoolean("mapNoticeSkip")) {
                ChoiceDialogFragment
                        .newInstance(1, getString(R.string.f_map_notice_header),
                                getString(R.string.f_map_notice_message),
                                getString(R.string.f_map_notice_checkbox), true,
                                new String[] {getString(R.string.btn_close)}, 0)
                        .show(getChildFragmentManager(), ChoiceDialogFragment.class.getSimpleName());
            }
        }
    }

    private void setupNavigation() {
        // Shows the path-search controls when the settings allow path finding. It is scheduled
        // from both onRoutesLoaded and initMapViews; the check on the button's parent being
        // INVISIBLE makes every call after the one that reveals it do nothing.
        if (getContext() == null || !SettingsManager.getInstance().isAllowPathFind()) {
            return;
        }

        View parentView = (View) navButton.getParent();
        if (parentView.getVisibility() == View.INVISIBLE) {
            if (navContainer == null && getView() != null) {
                ViewStub stub = getView().findViewById(R.id.f_maps_container_nav);
                navContainer = (LinearLayout) stub.inflate();

                pointAEdit = navContainer.findViewById(R.id.f_maps_navigation_point_a);
                pointAEdit.setOnEditListener(pointEditListener);
                pointBEdit = navContainer.findViewById(R.id.f_maps_navigation_point_b);
                pointBEdit.setOnEditListener(pointEditListener);
            }

            // Both fields are given the current registry each time the panel is revealed.
            pointAEdit.setValues(routeRegistry);
            pointBEdit.setValues(routeRegistry);

            CommonButtonLight startButton =
                    navContainer.findViewById(R.id.f_maps_navigation_btn_start);
            startButton.setOnClickListener((View button) -> startNavigation(startButton, button));
            CommonButtonLightAccent clearButton =
                    navContainer.findViewById(R.id.f_maps_navigation_btn_cancel);
            // The panel's clear button resets everything through the sheet's clear button, via
            // clearNavigation.
            clearButton.setOnClickListener((View v) -> clearNavigation(v));
            clearButton.setText(getString(R.string.f_maps_navigation_btn_clear));

            navButton.setOnClickListener(this::toggleNavPanel);
            parentView.setOnClickListener(this::toggleNavPanel);

            ViewUtils.fadeToVisibility(parentView, View.VISIBLE);
        }
    }

    private void startNavigation(CommonButtonLight startButton, View startButtonClicked) {
        // Resolves both ends, preferring a stop already set in the field and otherwise matching
        // the typed text against stop descriptions; a failed match or equal ends reports an error
        // and stops. The search runs on its own thread, and the panel's second button is rewired
        // to cancel it.
        Stop start = pointAEdit.getStop();
        if (start == null) {
            start = routeRegistry.findStopByDescription(pointAEdit.getText());
            if (start == null) {
                hostListener.showErrorMessage(R.string.f_maps_err_no_start_point);
                return;
            } else {
                pointAEdit.setStop(start);
            }
        }
        Stop end = pointBEdit.getStop();
        if (end == null) {
            end = routeRegistry.findStopByDescription(pointBEdit.getText());
            if (end == null) {
                hostListener.showErrorMessage(R.string.f_maps_err_no_end_point);
                return;
            } else {
                pointBEdit.setStop(end);
            }
        }
        if (start.equals(end)) {
            hostListener.showErrorMessage(R.string.f_maps_err_equal_points);
            return;
        }

        Stop startStop = start;
        Stop endStop = end;
        Thread searchThread = new Thread(() -> fetchRoute(startStop, endStop));

        CommonButtonLightAccent cancelButton =
                navContainer.findViewById(R.id.f_maps_navigation_btn_cancel);
        cancelButton.setText(getString(R.string.btn_cancel));
        cancelButton.setOnClickListener(
                (View cancelButtonClicked) -> cancelRouteSearch(startButton, searchThread,
                        cancelButtonClicked));

        startButton.setLoading();
        searchThread.start();
    }

    private void cancelRouteSearch(CommonButtonLight startButton, Thread searchThread,
                                   View cancelButtonClicked) {
        // Re-enables start, restores the clear label and interrupts the search thread, after which
        // fetchRoute shows nothing.
        startButton.setEnabled(true);
        CommonButtonLightAccent cancelButton = (CommonButtonLightAccent) cancelButtonClicked;
        cancelButton.setOnClickListener((View v) -> clearNavigation(v));
        cancelButton.setText(getString(R.string.f_maps_navigation_btn_clear));
        searchThread.interrupt();
    }

    private void fetchRoute(Stop start, Stop end) {
        // Runs off the main thread. Thread.interrupted() checks and clears the flag, so a cancel
        // arriving after find returns still discards the result; if find throws
        // InterruptedException nothing is shown either.
        try {
            PathFinder pathFinder = new PathFinder(SearchMode.TIME, routeRegistry);
            List<MapItem> result = pathFinder.find(start, end);
            if (!Thread.interrupted()) {
                ViewUtils.runOnMainThread(() -> showNavigationRoute(result));
            }
        } catch (InterruptedException ignored) {
            // search cancelled
        }
    }

    private void showNavigationRoute(List<MapItem> route) {
        showNavigationResults(route);
    }

    private void showNavigationResults(List<MapItem> route) {
        // Runs on the main thread: puts the panel's second button back in its clear role and
        // re-enables start. A null or empty result only reports an error; otherwise the list shows
        // the path, its items are drawn and framed, and toggleNavPanel closes the open panel,
        // which brings the sheet to half height.
        if (getContext() == null) {
            return;
        }

        CommonButtonLightAccent cancelButton =
                navContainer.findViewById(R.id.f_maps_navigation_btn_cancel);
        cancelButton.setOnClickListener((View v) -> clearNavigation(v));
        cancelButton.setText(getString(R.string.f_maps_navigation_btn_clear));
        CommonButtonLight startButton = navContainer.findViewById(R.id.f_maps_navigation_btn_start);
        startButton.setEnabled(true);

        if (route == null || route.size() == 0) {
            hostListener.showErrorMessage(R.string.f_maps_err_no_route);
        } else {
            PathTransitAdapter adapter = new PathTransitAdapter(getContext(), Collections.unmodifiableList(route), this, appLang);
            listView.setAdapter(adapter);
            sheetHeader.setText(R.string.f_maps_nav_search_results);
            setMapItems(route);
            addRouteBounds();
            ViewUtils.fadeToVisibility(clearButton, View.VISIBLE);
            toggleNavPanel(navButton);
            // Resetting both flags makes camera idles after the path fit count as ordinary ones.
            autoFit = true;
            userMoved = false;
        }
    }

    private void setMapItems(List<MapItem> route) {
        // Removes the polylines of the previous path before replacing it; null simply clears the
        // path, which every path-dependent branch treats as no path shown.
        if (mapItems != null) {
            for (MapItem item : mapItems) {
                item.polyline.remove();
            }
            mapItems.clear();
            mapItems = null;
        }
        mapItems = route;
    }

    // Draws every item of the found path and moves the camera to show all of them.
    private void addRouteBounds() {
        if (getContext() == null) {
            return;
        }

        // Drops any earlier route polyline and the route list selection so only the path is
        // highlighted.
        if (routePolyline != null) {
            routePolyline.remove();
            routePolyline = null;
        }
        routeListAdapter.clearSelection();
        int lineWidth = ViewUtils.dpToPx(getContext(), 8);
        LatLngBounds.Builder allBounds = new LatLngBounds.Builder();
        // Each item gets its own polyline and bounds; the bounds stay on the item for
        // onItemSelected, and their corners feed the overall box.
        for (MapItem item : mapItems) {
            PolylineOptions options = new PolylineOptions();
            options.clickable(false);
            options.color(item.color);
            options.jointType(2);
            options.width(lineWidth);
            options.zIndex(1.1f);
            options.geodesic(true);
            LatLngBounds.Builder itemBounds = new LatLngBounds.Builder();
            if (item instanceof RouteItem) {
                addRoutePoints(options, (RouteItem) item, itemBounds);
            } else if (item instanceof StopPairItem) {
                // Stop-pair items are drawn as dots separated by a third of itemSpacing, so 15 px
                // spacing gives 5 px gaps; route items stay solid.
                options.pattern(Arrays.asList(new PatternItem[] {new Dot(), new Gap(itemSpacing / 3)}));
                addStopPairPoints(options, (StopPairItem) item, itemBounds);
            }
            // Both item kinds include at least their two end stops in itemBounds, which build()
            // needs to produce a box.
            item.bounds = itemBounds.build();
            item.polyline = googleMap.addPolyline(options);
            allBounds.include(item.bounds.northeast);
            allBounds.include(item.bounds.southwest);
        }
        googleMap.animateCamera(CameraUpdateFactory
                                        .newLatLngBounds(expandBounds(allBounds.build()),
                                                ViewUtils.dpToPx(App.getContext(), 29)), 1000, null);
    }

    private void addStopPairPoints(PolylineOptions options, StopPairItem item, LatLngBounds.Builder bounds) {
        // A straight two-point segment between the stops; when bounds is null only the line is
        // filled.
        options.add(item.startStop.getLatLng());
        options.add(item.endStop.getLatLng());
        if (bounds != null) {
            bounds.include(item.startStop.getLatLng());
            bounds.include(item.endStop.getLatLng());
        }
    }

    private void addRoutePoints(PolylineOptions options, RouteItem item, LatLngBounds.Builder bounds) {
        // Follows the route's own shape: the start stop, the route points between the two stops on
        // the start stop's route, then the end stop.
        List<RoutePoint> points = routeRegistry.getRoute(item.startStop.routeId)
                                               .getPointsBetween(item.startStop, item.endStop);
        options.add(item.startStop.getLatLng());
        for (RoutePoint point : points) {
            options.add(point.getLatLng());
            if (bounds != null) {
                bounds.include(point.getLatLng());
            }
        }
        options.add(item.endStop.getLatLng());
        if (bounds != null) {
            bounds.include(item.startStop.getLatLng());
            bounds.include(item.endStop.getLatLng());
        }
    }

    // Extends the bounds south by their own height and widens them to at least MIN_BOUNDS_DIST of longitude.
    private LatLngBounds expandBounds(LatLngBounds bounds) {
        // Example: south-west (10.000, 20.000) and north-east (10.002, 20.001) have height 0.002,
        // so (9.998, 20.000) is added; width 0.001 is short by 0.0026, so 0.0013 is added on each
        // side, giving longitudes 19.9987 to 20.0023, a span of 0.0036.
        double height = bounds.northeast.latitude - bounds.southwest.latitude;
        LatLngBounds result = bounds.including(
                new LatLng(bounds.southwest.latitude - height, bounds.southwest.longitude));
        double missingWidth =
                MIN_BOUNDS_DIST - Math.abs(result.northeast.longitude - result.southwest.longitude);
        if (missingWidth > 0.0) {
            double halfWidth = missingWidth / 2.0;
            LatLngBounds widened = result.including(
                    new LatLng(result.southwest.latitude, result.southwest.longitude - halfWidth));
            result = widened.including(
                    new LatLng(widened.northeast.latitude, widened.northeast.longitude + halfWidth));
        }
        return result;
    }

    private void clearNavigation(View button) {
        // clearButton here is the field, the sheet's clear button, not the panel button of the
        // same local name in setupNavigation.
        clearButton.callOnClick();
    }

    /**
     * Selects or deselects the tapped stop and lists the buses of its route arriving there soon.
     *
     * @param stop - a stop on which user has tapped
     */
    private void showStopDetails(Stop stop) {
        // Every stop tap turns autoFit back on.
        autoFit = true;
        userMoved = false;

        RouteDto route = routeRegistry.getRoute(stop.routeId);
        if (route == null) {
            return;
        }
        // Collects buses of the stop's route whose ETA is below 60, at most three, taken in the
        // route's bus order and sorted afterwards: ETAs 50, 5, 40 and 2 give 50, 5, 40, sorted to
        // 5, 40, 50.
        List<Pair<Bus, RouteDto.RouteTime>> selectedETAs = new LinkedList<>();
        RouteDto.RouteTime nextTime;
        for (Bus nextBus : route.buses) {
            nextTime = nextBus.getTimeToStop(stop);
            if (nextTime.getEta() < 60f && selectedETAs.size() < 3) {
                selectedETAs.add(Pair.create(nextBus, nextTime));
            }
        }
        // noinspection ComparatorCombinators
        Collections.sort(selectedETAs, (first, second) -> compareByTime(first, second));

        // Tapping the selected stop again deselects it, and if its bus list is open the whole
        // sheet is cleared.
        if (stop.equals(selectedStop)) {
            stop.deselect();
            if (stop.getState() == Stop.SelectionState.SELECTED) {
                stop.setState(Stop.SelectionState.NORMAL);
            }
            selectedStop = null;
            if (listView != null && listView.getAdapter() instanceof BusAdapter) {
                clearButton.callOnClick();
                return;
            }
        } else {
            if (selectedStop == null) {
                selectedStop = stop;
                if (stop.getState() == Stop.SelectionState.NORMAL) {
                    stop.setState(Stop.SelectionState.SELECTED);
                }
            } else {
                selectedStop.deselect();
                if (selectedStop.getState() == Stop.SelectionState.SELECTED) {
                    selectedStop.setState(Stop.SelectionState.NORMAL);
                }
                selectedStop = stop;
                if (stop.getState() == Stop.SelectionState.NORMAL) {
                    stop.setState(Stop.SelectionState.SELECTED);
                }
            }
            stop.showBuses(googleMap, getContext(), routeRegistry, selectedETAs);
        }

        // The bus list replaces the sheet only in plain map mode; with a path, route points or a
        // dispatch list shown, the tap only changes the selection and the buses drawn at the stop.
        if (mapItems != null) {
            return;
        }
        if (listView.getAdapter() instanceof RoutePointAdapter) {
            return;
        }
        if (listView.getAdapter() instanceof BusDispatchAdapter) {
            return;
        }

        emptyView.setText(R.string.f_maps_no_buses_data);
        BusAdapter adapter = new BusAdapter(getContext(), this, selectedETAs);
        listView.setAdapter(adapter);

        String busName = getString(R.string.route_name_template, route.name);
        String stopName = getString(R.string.stop_name_template, stop.description);
        String header = busName + "\n" + stopName;
        sheetHeader.setText(header);

        // The sheet opens to half height only while a stop remains selected.
        if (sheetBehavior.getState() != BottomSheetBehavior.STATE_HALF_EXPANDED &&
            selectedStop != null) {
            sheetBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
        }
        ViewUtils.fadeToVisibility(clearButton, View.VISIBLE);
    }

    private void showBusDetails(Bus bus) {
        // Mirrors showStopDetails for buses: toggles the bus's info window and, in plain map mode,
        // lists its next ten stops with arrival times. Tapping the selected bus again while its
        // stop list is open clears the sheet.
        if (getContext() == null) {
            return;
        }

        ViewUtils.debugPrint("\n----- CURRENT SEQNO: " + bus.pointQueue.getFirst().seqno +
                             "\n----- LAST SEQNO: " + bus.pointQueue.getLast().seqno +
                             "\n----- QUEUE SIZE: " + bus.pointQueue.size() + "\n----- POS: " +
                             bus.posCurrent.latitude + ", " + bus.posCurrent.longitude + "\n");

        autoFit = true;
        userMoved = false;
        if (bus.equals(selectedBus) && listView.getAdapter() instanceof StopAdapter) {
            clearButton.callOnClick();
            return;
        }

        // When all info windows are on, the tips button is clicked to turn them off so only the
        // tapped bus keeps one.
        if (showTipsButton != null && showTipsButton.getTag() != null &&
            (boolean) showTipsButton.getTag()) {
            showTipsButton.callOnClick();
        }
        if (selectedBus != null) {
            selectedBus.showInfoWindow(null, null, false);
        }
        if (!bus.equals(selectedBus)) {
            bus.showInfoWindow(getContext(), googleMap, true);
            selectedBus = bus;
        } else {
            selectedBus = null;
        }

        if (mapItems != null) {
            return;
        }
        if (listView.getAdapter() instanceof BusDispatchAdapter) {
            return;
        }
        if (listView.getAdapter() instanceof RoutePointAdapter) {
            return;
        }

        List<Pair<Stop, RouteDto.RouteTime>> arrivals =
                bus.route.getNextStops(bus.getCurrentRoutePoint(), 10);
        StopAdapter adapter = new StopAdapter(getContext(), this, arrivals, appLang);
        emptyView.setText(R.string.f_maps_no_stops_data);
        listView.setAdapter(adapter);

        // A route missing from the registry yields the not-set name in the header.
        RouteDto route = routeRegistry.getRoute(bus.getRouteId());
        String busName = route == null ? getString(R.string.route_name_not_set) :
                         getString(R.string.route_name_template, route.name);
        String busNumber =
                getString(R.string.bus_name_template, getBusTypeName(getContext(), bus.getType()),
                        bus.getNumber());
        String header = busName + "\n" + busNumber;
        sheetHeader.setText(header);

        // The sheet is opened only from collapsed or moving states, and only when a bus stayed
        // selected.
        if (sheetBehavior != null && sheetBehavior.getState() != BottomSheetBehavior.STATE_HALF_EXPANDED &&
            sheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED && selectedBus != null) {
            sheetBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
        }
        ViewUtils.fadeToVisibility(clearButton, View.VISIBLE);
    }

    public static String getBusTypeName(Context context, String type) {
        // Trolleybus is checked before tram, and any other type is named as a bus.
        return context.getString(SettingsManager.getInstance().isTrolleybusType(type) ?
                                 R.string.name_template_trolley :
                                 (SettingsManager.getInstance().isTramType(type) ?
                                  R.string.name_template_tram : R.string.name_template_bus));
    }

    private void updateStopMarkers() {
        // Recomputes which stop markers exist. Navigation endpoints are always candidates; above
        // zoom 12.7 the mode adds stops along the path, of the selected routes, of the dispatch
        // list, none for route points, or all stops. Candidates outside the visible region are
        // dropped, and only the differences from visibleStops are removed from or added to the
        // map.
        Set<Stop> stops = new HashSet<>();
        if (pointAEdit != null && pointAEdit.getStop() != null) {
            stops.add(pointAEdit.getStop());
        }
        if (pointBEdit != null && pointBEdit.getStop() != null) {
            stops.add(pointBEdit.getStop());
        }

        if (googleMap.getCameraPosition().zoom > 12.7f) {
            if (mapItems != null) {
                for (MapItem nextItem : mapItems) {
                    if (nextItem instanceof RouteItem) {
                        RouteItem ri = (RouteItem) nextItem;
                        RouteDto route = routeRegistry.getRoute(ri.startStop.routeId);
                        stops.addAll(route.getStopsBetween(ri.startStop, ri.endStop));
                    } else {
                        StopPairItem spi = (StopPairItem) nextItem;
                        stops.add(spi.startStop);
                        stops.add(spi.endStop);
                    }
                }
            } else {
                if ((listView.getAdapter() instanceof RouteAdapter) &&
                    (routeListAdapter.hasSelection())) {
                    stops.addAll(routeListAdapter.getStops());
                } else if (listView.getAdapter() instanceof BusDispatchAdapter) {
                    // Dispatch and route-point modes clear the set first, so the navigation
                    // endpoints are not drawn there either.
                    stops.clear();
                    stops.addAll(((BusDispatchAdapter) listView.getAdapter()).getStops());
                } else if (listView.getAdapter() instanceof RoutePointAdapter) {
                    stops.clear();
                } else {
                    // Replaces the set with the registry's stops, so the endpoint entries gathered
                    // above are not carried over.
                    stops = routeRegistry.getStops();
                }
            }
            ViewUtils.fadeToVisibility(stopIcon, View.VISIBLE);
        } else {
            ViewUtils.fadeToVisibility(stopIcon, View.INVISIBLE);
        }

        LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
        List<Stop> result = new LinkedList<>();
        List<Stop> deleteList = new LinkedList<>();
        // Both collectors return the given lists, so result and deleteList are filled in place.
        stops.stream()
             .filter(it -> isInBounds(bounds, it))
             .collect(Collectors.toCollection(() -> wrapList(result)));
        visibleStops.stream()
                    .filter(it -> isNotInList(result, it))
                    .collect(Collectors.toCollection(() -> unwrapList(deleteList)));
        // Unwanted markers are removed before new ones are added; the contains check keeps an
        // already drawn stop from getting a second marker.
        for (Stop nextStop : deleteList) {
            nextStop.removeMarker();
            visibleStops.remove(nextStop);
        }
        for (Stop nextStop : result) {
            if (!visibleStops.contains(nextStop)) {
                visibleStops.add(nextStop);
                nextStop.addMarker(googleMap);
            }
        }
    }

    private static boolean isInBounds(LatLngBounds bounds, Stop it) {
        return bounds.contains(it.getLatLng());
    }

    private static List<Stop> wrapList(List<Stop> result) {
        return result;
    }

    private static boolean isNotInList(List<Stop> result, Stop it) {
        return !result.contains(it);
    }

    private static List<Stop> unwrapList(List<Stop> result) {
        return result;
    }

    private void updateBusVisibility() {
        // Every bus in the registry is shown or hidden on each call. With a path, buses of any
        // route in it, including the anchor routes of stop pairs, show at any zoom; in dispatch or
        // route-list mode buses show only above zoom 10, taken from that adapter.
        Set<Bus> result = new HashSet<>();

        if (mapItems != null) {
            Set<Object> routes = new HashSet<>();
            for (MapItem nextItem : mapItems) {
                RouteDto nextRoute;
                if (nextItem instanceof RouteItem) {
                    nextRoute = ((RouteItem) nextItem).route;
                } else {
                    StopPairItem spi = (StopPairItem) nextItem;
                    routes.add(spi.anchor.id);
                    nextRoute = spi.route;
                }
                routes.add(nextRoute.id);
            }
            for (Bus nextBus : routeRegistry.buses) {
                if (routes.contains(nextBus.getRouteId())) {
                    result.add(nextBus);
                }
            }
        } else if (listView.getAdapter() instanceof BusDispatchAdapter) {
            if (googleMap.getCameraPosition().zoom > 10) {
                result.addAll(((BusDispatchAdapter) listView.getAdapter()).getBuses());
            }
        } else {
            if (googleMap.getCameraPosition().zoom > 10) {
                result.addAll(routeListAdapter.getBuses(routeRegistry.buses, true));
            }
        }
        for (Bus nextBus : routeRegistry.buses) {
            nextBus.setVisible(result.contains(nextBus));
        }

        ViewUtils.fadeToVisibility(busIcon, googleMap.getCameraPosition().zoom > 10 ?
                                            View.VISIBLE : View.INVISIBLE);
    }

    // Passed to getMapAsync in onCreateView.
    private final OnMapReadyCallback mapReadyCallback = this::onMapReady;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Any answer, granted or not, marks the prompt as handled so tryLoadMap can continue;
        // initMapViews then enables location features only if permission was granted.
        if (requestCode == 1) {
            permissionRequested = true;
            tryLoadMap();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            // The MapView lifecycle forwards below mirror the fragment's own lifecycle.
            mapView.onDestroy();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Asynchronous callbacks arriving after this see a null host, which onBusesLoaded checks
        // for.
        hostListener = null;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }

        // Marks the fragment paused and stops the refresh timer; after resume, tryLoadMap reruns
        // initMapViews, which starts a new timer.
        resumed = false;

        if (busTimer != null) {
            busTimer.cancel();
            busTimer = null;
        }
    }

    @Override
    public void onResume() {
        ViewUtils.debugPrint("ON RESUME");

        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }

        resumed = true;

        // Resuming reruns the setup gate, repeating initMapViews with its guarded one-time parts.
        tryLoadMap();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outBundle) {
        super.onSaveInstanceState(outBundle);
        if (mapView != null) {
            mapView.onSaveInstanceState(outBundle);
        }

        // These keys must match the ones read in onCreateView.
        outBundle.putParcelable("keyLocation", lastLocation);
        outBundle.putBoolean("keyOnRequestPermissionRequests", permissionRequested);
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
}
