/*
 * Shows a live transit map in a fragment: it loads route data for the configured city into a
 * RouteHost, draws trips, stops and stop groups on a GoogleMap, and fills a list and an info
 * panel with what the user selects. Setup runs in stages. onCreateView schedules loadCities, the
 * map callback sets mapReady, and onResume sets resumed. Each of these calls refreshNearbyStops,
 * which goes on to setupMapView only once all three flags are true. A four-value SelectionState
 * decides which list adapter, panel and marker highlights are shown, and only the four show
 * methods change it. Trip updates are polled through a Timer that each update arms again; onPause
 * cancels it.
 */
package com.garratro.billet.clientv2.maps;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.garratro.billet.clientv2.control.LabeledTextView;
import com.garratro.billet.clientv2.control.navigation.ItemType;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.ChoiceDialogFragment;
import com.garratro.billet.commonlib.control.HeaderBar;
import com.garratro.billet.commonlib.control.ImageButtonAccent;
import com.garratro.billet.commonlib.control.ImageButtonColor;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.utils.AppUtils;
import com.garratro.billet.commonlib.utils.MapLocation;
import com.garratro.billet.commonlib.utils.Pair;
import com.garratro.billet.commonlib.utils.StringPair;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.saptco.android.afct.R;

import routes.RouteOption;
import routes.RouteSnap;

import app.trip.NfcSupportChecker;
import app.trip.TicketScreenView;

import app.trip.leg.GeoUtils;
import app.trip.leg.RouteHost;
import app.trip.leg.Stop2;
import app.trip.leg.Stop3;
import trip.StopEntries;
import app.trip.leg.StopInfo;
import app.trip.leg.Trip;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;

import prefs.Prefs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

/**
 * Acts as the listener for its own list adapters and for the choice dialog, so every row tap comes
 * back into the show methods below.
 */
public class TrackMapFragment extends Fragment implements NfcSupportChecker,
		ChoiceDialogFragment.ChoiceListener, RoutePagerAdapter.RoutePagerListener,
		RouteLegAdapter.LegSelectListener, StopListAdapter.StopClickListener,
		BusStopAdapter.StopSelectListener {

	/**
	 * BASE lists nearby routes with the search panel; SELECT_STOP lists the stops of a multi-stop
	 * group; STOP_SELECTED and BUS_SELECTED show stop or trip timings with the home panel and the
	 * colored route panel.
	 */
	private enum SelectionState {
		BASE,
		SELECT_STOP,
		STOP_SELECTED,
		BUS_SELECTED,
	}

	private MapView mapView;
	private GoogleMap googleMap;
	/**
	 * Last known camera target and zoom. It is restored from saved state and rewritten on every
	 * camera idle; when it is still null at setup, the default location at zoom 14 is used.
	 */
	private MapLocation mapLocation = null;
	/**
	 * mapReady, resumed and citiesLoaded are the three gates checked by refreshNearbyStops;
	 * resumed is the only one cleared again, in onPause.
	 */
	private boolean mapReady = false;
	private boolean resumed = false;
	/**
	 * Parsed in onCreate; null when the stored id is missing or not a number, and passed as is to
	 * RouteHost.loadRoutes and loadBuses.
	 */
	private Long cityId;
	private RouteHost transitData;
	private boolean citiesLoaded = false;
	/**
	 * Repeating timer armed after each trip update; loadBusData and onPause cancel and null it.
	 */
	private Timer busTimer;
	/**
	 * selectedBus is the trip whose details are open, selectedStop the stop whose trip, stop and
	 * group markers are highlighted, and selectedGroup the group carrying the SELECTED highlight;
	 * showBaseState clears all three.
	 */
	private Trip selectedBus;
	private GeoUtils selectedStop;
	/**
	 * Read from R.string.app_lang; the value "ar" switches on Arabic digit conversion and changes
	 * the order of timing line pairs.
	 */
	private String language;
	/**
	 * Shown as the location value in BASE and SELECT_STOP; it starts as a resource string and is
	 * replaced by the geocoder result.
	 */
	private String locationText;
	private SelectionState state = SelectionState.BASE;
	private Stop3 selectedGroup;

	// UI
	private TextView routeNameView;
	private LabeledTextView locationLabel;
	private LabeledTextView timingLabel;
	private ImageButtonColor locationButton;
	/**
	 * Created lazily from a ViewStub on the first successful trip update; once it is non-null,
	 * that first-update setup is not repeated.
	 */
	private ImageButton tipsButton;
	private ProgressBar progressBar;
	private ListView resultList;
	/**
	 * Exactly one of the two panels is faded in: searchPanel in BASE, homePanel in every other
	 * state.
	 */
	private View searchPanel;
	private View homePanel;

	// API
	private TicketScreenView callbacks;

	/**
	 * Keeps mapLocation in step with the camera and refreshes marker alpha after each pan or zoom.
	 */
	private final GoogleMap.OnCameraIdleListener cameraIdleListener = () -> saveCameraPosition();

	private final GoogleMap.OnMarkerClickListener markerClickListener = marker -> onMarkerClick(marker);

	private final OnMapReadyCallback mapReadyCallback = map -> onMapReady(map);

	/**
	 * Listener handed to RouteHost.loadBuses; it receives trip sets or an error, redraws
	 * highlights and arms the next poll.
	 */
	private final RouteHost.BusDataListener busDataListener = new RouteHost.BusDataListener() {

		@Override
		public Context getHostContext() {
			return TrackMapFragment.this.getContext();
		}

		@Override
		public void onBusesLoaded(final RouteHost routeData, final Set<Trip> trips, final String error) {
			final Context context = getContext();

			// Returns early once the fragment is detached or has no host, so late callbacks touch
			// no views.
			if (context == null || callbacks == null) {
				return;
			}

			AppUtils.fadeToVisibility(progressBar, View.INVISIBLE);

			// Returning here also skips the Timer setup below, so no further poll is armed by this
			// update.
			if (error != null) {
				callbacks.showError(error);
				return;
			}

			if (trips != null) {
				for (Trip trip : trips) {
					// Parsed as (stop selected and same stop) or nothing selected: with no
					// selection every trip is highlighted, otherwise only trips at the selected
					// stop.
					if (selectedStop != null && trip.getRoute().equals(selectedStop) || selectedStop == null) {
						trip.addMarkers(googleMap);
					}
				}
			}

			// Runs on the first update that arrives with a view, since tipsButton stays non-null
			// afterwards; it builds the nearby route list through showBaseState and enables the
			// location button.
			if (tipsButton == null && getView() != null) {
				ViewStub stub = getView().findViewById(R.id.f_maps_btn_show_tips);
				tipsButton = (ImageButton) stub.inflate();
				tipsButton.setOnClickListener(view -> toggleTrips(view));
				AppUtils.fadeToVisibility(tipsButton, View.VISIBLE);
				showBaseState();
				locationButton.setVisibility(View.VISIBLE);
				locationButton.setOnClickListener(locationClickListener);
			}

			if (!resumed) {
				return;
			}

			// Cancelling first keeps at most one Timer alive when an update arrives before the
			// previous Timer fired.
			if (busTimer != null) {
				busTimer.cancel();
			}

			busTimer = new Timer();
			// Fires after 5 s and then every 5 s. The task switches to the main thread and cancels
			// itself when the fragment has no context. Otherwise it calls loadBusData, which
			// cancels this Timer and restarts the RouteHost timer.
			busTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					AppUtils.runOnMainThread(() -> {
						if (getContext() == null) {
							if (busTimer != null) {
								busTimer.cancel();
							}
						} else {
							AppUtils.runOnMainThread(() -> TrackMapFragment.this.loadBusData());
						}

					});
				}
			}, 5000L, 5000L);

			AppUtils.debugPrint("----- BUS TIMER FIRED");
		}

		// The button's tag records whether details are shown. A null or false tag means this tap
		// shows details for every trip; true means it hides them. The new value is stored after
		// the loop.
		private void toggleTrips(final View view) {

			boolean show = true;
			if (view.getTag() != null && (boolean) view.getTag()) {
				show = false;
			}

			for (Trip trip : transitData.getTrips()) {
				if (show) {
					trip.showInfo(getContext(), googleMap, trip.getRoute().getName(), getString(R.string.bus_name_template_2, trip.getName()), null);
				} else {
					trip.hideInfo();
				}
			}

			view.setTag(show);
		}
	};

	public TrackMapFragment() {
	}

	/**
	 * Enters BUS_SELECTED for a tapped trip or a BusStopAdapter row. It closes any open group or
	 * bus details and fills the list with the trip's stop list. Up to three timing lines go into
	 * the marker details, and only markers tied to the trip's stop stay highlighted.
	 */
	private void showBusDetails(Trip trip) {
		final Context context = getContext();

		if (context == null) {
			return;
		}

		state = SelectionState.BUS_SELECTED;
		AppUtils.fadeToVisibility(this.searchPanel, View.INVISIBLE);
		AppUtils.fadeToVisibility(this.homePanel, View.VISIBLE);

		if (selectedGroup != null) {
			selectedGroup.setState(Stop3.State.NORMAL);
			selectedGroup.hideInfoBubble();
			selectedGroup = null;
		}

		selectedStop = trip.getRoute();

		if (selectedBus != null) {
			selectedBus.hideInfo();
		}

		selectedBus = trip;

		List<StringPair> details = new ArrayList<>();
		StopInfo stopList = trip.getStopInfo();

		if (stopList != null) {
			// Show timings
			for (int i = 0; i < stopList.getStops().size() && i < 3; i++) {
				// At most three lines are shown; with "ar" the pair is reversed and the former
				// first element is converted to Arabic digits.
				StringPair line = stopList.getStopLabel(context, i, language);

				if ("ar".equals(language)) {
					line = StringPair.of(line.second, AppUtils.latinToArabicDigits(line.first));
				}

				details.add(line);
			}

			resultList.setAdapter(new StopListAdapter(context, stopList, this, this.language));
		}

		// The panel uses the first entry of the stop list and its minutes; a null or empty list
		// gives no group and 0, which updateInfoPanel shows as the now label.
		final Stop3 camTarget = stopList != null && stopList.getStops().size() != 0 ? stopList.getStop(0) : null;
		final int camTimeSeconds = camTarget == null ? 0 : stopList.getSecondsAt(0);
		AppUtils.runOnMainThread(() -> TrackMapFragment.this.onStopCameraSet(camTarget, camTimeSeconds));

		trip.showInfo(context, googleMap, trip.getRoute().getName(), getString(R.string.bus_name_template_2, trip.getName()), details);
		googleMap.animateCamera(CameraUpdateFactory.newLatLng(trip.getPosition()), 500, null);

		// Highlight all bus stations in the group
		for (Trip t : transitData.getTrips()) {
			if (t.getRoute().equals(selectedStop)) {
				t.addMarkers(googleMap);
			} else {
				t.removeMarkers();
			}
		}

		for (GeoUtils stop : transitData.getRoutes()) {
			if (stop.equals(selectedStop)) {
				stop.drawOnMap(googleMap);
			} else {
				stop.removeFromMap();
			}
		}

		// A group is highlighted when its stop set contains the selected stop, so a group with
		// several stops lights up for any one of them.
		for (Stop3 group : transitData.getStops()) {
			if (group.getLines().contains(selectedStop)) {
				group.addToMap(googleMap);
			} else {
				group.removeMarkers();
			}
		}
	}

	/**
	 * Used when a tapped group holds more than one stop. It enters SELECT_STOP and lists each stop
	 * paired with its group; a row tap then leads through onLegChosen or onLegSelected to
	 * showStopDetails. Map highlights are left as they are.
	 */
	private void showStopGroup(Stop3 group) {
		final Context context = getContext();

		if (context == null) {
			return;
		}

		state = SelectionState.SELECT_STOP;
		AppUtils.fadeToVisibility(this.searchPanel, View.INVISIBLE);
		AppUtils.fadeToVisibility(this.homePanel, View.VISIBLE);

		List<Pair<Stop3, GeoUtils>> stops = new ArrayList<>();

		for (GeoUtils stop : group.getLines()) {
			stops.add(Pair.of(group, stop));
		}

		resultList.setAdapter(new RouteLegAdapter(context, stops, this, this.language));
		AppUtils.runOnMainThread(() -> TrackMapFragment.this.onStopGroupCameraSet());
	}

	/**
	 * Enters STOP_SELECTED for one stop of a group. A null stop means the first stop in the
	 * group's iteration order, which is the path taken when the tapped group has exactly one stop.
	 */
	private void showStopDetails(Stop3 group, GeoUtils stop) {
		final Context context = getContext();

		if (context == null) {
			return;
		}

		state = SelectionState.STOP_SELECTED;
		AppUtils.fadeToVisibility(searchPanel, View.INVISIBLE);
		AppUtils.fadeToVisibility(homePanel, View.VISIBLE);

		if (this.selectedBus != null) {
			this.selectedBus.hideInfo();
			this.selectedBus = null;
		}

		GeoUtils shownStop = stop;

		if (shownStop == null) {
			shownStop = group.getLines().iterator().next();
		}

		selectedStop = shownStop;

		// detailList feeds both the list adapter and the timing lines; its first minutes value
		// drives the timing label, and 0 is used when it is empty.
		StopEntries detailList = group.getSortedEntries(shownStop);
		resultList.setAdapter(new BusStopAdapter(context, detailList, this));
		List<StringPair> details = new ArrayList<>();

		// Show timings
		for (int i = 0; i < detailList.getTrips().size() && i < 3; i++) {
			StringPair line = detailList.formatTrip(context, i, language);

			if ("ar".equals(language)) {
				// Unlike showBusDetails, the Arabic case here only swaps the pair and converts no
				// digits.
				line = StringPair.of(line.second, line.first);
			}

			details.add(line);
		}

		// The previous group is reset before the new one is stored, so within this class only one
		// group carries the SELECTED highlight at a time.
		if (selectedGroup != null) {
			selectedGroup.setState(Stop3.State.NORMAL);
			selectedGroup.hideInfoBubble();
		}

		selectedGroup = group;
		final int camTime = detailList.getTrips().size() != 0 ? detailList.getSecondsAt(0) : 0;
		AppUtils.runOnMainThread(() -> TrackMapFragment.this.onStopDetailCameraSet(camTime));
		group.setSelectedLine(stop);
		group.setState(Stop3.State.SELECTED);
		String busStopName = group.getLocalizedName(language);
		busStopName = "ar".equals(language) ? AppUtils.latinToArabicDigits(busStopName) : busStopName;
		group.showInfoBubble(context, googleMap, selectedStop.getName(), busStopName, details);
		googleMap.animateCamera(CameraUpdateFactory.newLatLng(group.getLatLng()), 500, null);

		for (Trip trip : transitData.getTrips()) {
			if (trip.getRoute().equals(selectedStop)) {
				trip.addMarkers(googleMap);
			} else {
				trip.removeMarkers();
			}
		}

		for (GeoUtils geoStop : transitData.getRoutes()) {
			if (geoStop.equals(selectedStop)) {
				geoStop.drawOnMap(googleMap);
			} else {
				geoStop.removeFromMap();
			}
		}

		for (Stop3 geoGroup : transitData.getStops()) {
			if (geoGroup.getLines().contains(selectedStop)) {
				geoGroup.addToMap(googleMap);
			} else {
				geoGroup.removeMarkers();
			}
		}
	}

	/**
	 * Called from onMapReady, onRoutesLoaded and onResume. Every call starts an address lookup for
	 * the current location. setupMapView is scheduled 400 ms later only when map, resume and city
	 * load are all done, so the last of the three events triggers it and later resumes trigger it
	 * again.
	 */
	private void refreshNearbyStops() {
		final Context context = getContext();

		if (context == null) {
			return;
		}

		final GeocoderHelper decoder = new GeocoderHelper(context, language);
		// The result lands in onAddressResolved, which refreshes the panel only while in BASE.
		decoder.resolveAddress(currentLocation(), (address, source) -> onAddressResolved(address, source));

		// Check if we fulfilled preconditions and setup component
		if (mapReady && resumed && citiesLoaded) {
			AppUtils.postDelayedOnMain(() -> setupMapView(), 400);
		}
	}

	/**
	 * The suppression covers setMyLocationEnabled, whose argument is the permission check itself.
	 */
	@SuppressLint("MissingPermission")
	private void setupMapView() {
		if (getContext() == null || getView() == null) {
			return;
		}

		googleMap.setMyLocationEnabled(hasLocationPermission());

		// A position restored from saved state or recorded on camera idle is kept; only when none
		// exists does the camera jump to the default location at zoom 14.
		if (mapLocation == null) {
			mapLocation = new MapLocation(SettingsManager.getInstance().getLocation(), 14.0f);
			AppUtils.runOnMainThread(() -> TrackMapFragment.this.moveCameraToLocation());
		}

		AppUtils.fadeToVisibility(progressBar, View.VISIBLE);

		googleMap.setOnCameraIdleListener(cameraIdleListener);
		// Sets marker alpha from the current zoom at setup, before any camera idle event.
		transitData.setZoomFactor(zoomToAlpha(googleMap.getCameraPosition().zoom));

		// Setup panel
		AppUtils.fadeToVisibility(searchPanel, View.VISIBLE);

		// Start
		loadBusData();
	}

	/**
	 * Maps zoom to marker opacity in three bands with strict bounds: 14 gives 1.0 and 12 gives
	 * 0.8; exactly 13 gives 0.8 and exactly 11.5 gives 0.6.
	 */
	private float zoomToAlpha(final float zoom) {
		if (zoom > 13) {
			return 1.0f;
		} else if (zoom > 11.5f) {
			return 0.8f;
		} else {
			return 0.6f;
		}
	}

	/**
	 * Prefers the last known GPS fix when permission is granted; without permission, a
	 * LocationManager or a fix, it falls back to the default location from SettingsManager.
	 */
	private LatLng currentLocation() {
		if (getContext() != null && hasLocationPermission()) {
			final LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);

			if (locationManager != null) {
				final Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

				if (location != null) {
					return new LatLng(location.getLatitude(), location.getLongitude());
				}
			}
		}

		return SettingsManager.getInstance().getLocation();

	}

	/**
	 * Builds one leg for stop2 from the first trip whose direction matches stop2's; with no match
	 * the leg has a null trip and 0 minutes.
	 */
	private RouteSnap addRouteOption(final List<Pair<Trip, Integer>> trips, final Stop2 stop2) {
		Trip leg = null;
		int seconds = 0;

		// Find the right bus leg
		for (Pair<Trip, Integer> time : trips) {
			if (time.first.getDirection() == stop2.getDirection()) {
				leg = time.first;
				seconds = time.second;
				break;
			}
		}

		// Add to buses
		visitedStops.add(stop2);
		// stop2 was just added to visitedStops, so it is skipped for the rest of this build.
		return new RouteSnap(stop2, leg, seconds);
	}

	private static Pair<Stop3, Float> distancePair(final LatLng location, final Stop3 stop) {
		return Pair.of(stop, GeoUtils.distanceBetween(stop.getLatLng(), location));
	}

	/**
	 * Sort key for the stream below; it reads the Float that distancePair stored as the second
	 * element.
	 */
	private static Float distanceOf(final Pair p) {
		return (Float) p.second;
	}

	/**
	 * Returns up to ten RouteOptions, one per stop that has connections, walking groups from
	 * nearest to farthest from location. As a side effect it sets the location label to the
	 * nearest group's title.
	 */
	private List<RouteOption> buildNearbyRoutes(final LatLng location) {
		final List<RouteOption> buses = new ArrayList<>();
		visitedStops.clear();

		// Every group is measured and sorted by ascending distance before the loop, even though at
		// most ten options are kept.
		final List<Pair<Stop3, Float>> closest = transitData.getStops()
				.stream()
				.map(stop -> distancePair(location, stop))
				.sorted(Comparator.comparing(pair -> distanceOf(pair)))
				.collect(Collectors.toList());

		// Choose the closest stop

		if (closest.size() > 0) {
			locationLabel.setText(closest.get(0).first.getLocalizedName(language));
		}

		// Choose the closest stops based on direction
		for (Pair<Stop3, Float> stopDistance : closest) {
			for (GeoUtils stop : stopDistance.first.getLines()) {

				// Do we have some bus for this stop?
				Set<Stop2> connections = stopDistance.first.getStopsFor(stop);

				// A stop with no connections produces no option.
				if (connections.isEmpty()) {
					continue;
				}

				RouteOption option = new RouteOption();
				// Trips serving this stop within the group; addRouteOption picks one per
				// connection by matching direction.
				List<Pair<Trip, Integer>> trips = stop.getTripsForStop(stopDistance.first);

				for (Stop2 stop2 : connections) {
					// Have we visited this stop?
					if (visitedStops.contains(stop2)) {
						continue;
					}

					// Find the right bus leg
					option.add(addRouteOption(trips, stop2));
				}

				// With a single leg, the code looks for an unvisited stop in the opposite
				// direction, where 1 - direction maps 0 to 1 and 1 to 0. That stop is added only
				// if it has a transfer, with trips looked up by its route id.
				if (option.legs.size() == 1) {
					final Stop2 stopLeg = option.legs.get(0).stop;

					// Only one direction here - look for a connection in the opposite direction
					final Stop2 leg = findNextConnection(stopLeg, 1 - stopLeg.getDirection());

					if (leg != null && leg.getHubId() != null) {
						option.add(addRouteOption(leg.getRoute().getTripsForStop(leg.getHub()), leg));
					}
				}

				buses.add(option);

				// The limit is checked after each option and again in the outer loop, so the
				// result never exceeds ten entries.
				if (buses.size() >= 10) {
					break;
				}
			}

			if (buses.size() >= 10) {
				break;
			}
		}

		return buses;
	}

	/**
	 * True when the list's first stop has direction dir; an empty list never matches.
	 */
	private static boolean hasDirection(int dir, List<Stop2> stops) {
		return stops.size() > 0 && stops.get(0).getDirection() == dir;
	}

	private boolean isNotVisited(final Stop2 stop) {
		return !visitedStops.contains(stop);
	}

	private static Pair<Stop2, Float> distancePairTo(final Stop2 stop, final Stop2 location) {
		return Pair.of(location, GeoUtils.distanceBetween(location.getLatLng(), stop.getLatLng()));
	}

	private static Float stopDistanceOf(final Pair p) {
		return (Float) p.second;
	}

	/**
	 * Among the stop lists of from's group, takes the first list whose first entry has the
	 * requested direction. It returns that list's unvisited stop nearest to from. It returns null
	 * when no list matches or every stop in it was visited.
	 */
	private Stop2 findNextConnection(final Stop2 from, int direction) {
		List<Stop2> stops = from.getRoute().getTransferStopGroups().stream()
				// Stops of the requested direction
				.filter(stops2 -> hasDirection(direction, stops2))
				.findFirst()
				.orElse(null);

		if (stops == null) {
			return null;
		}

		List<Pair<Stop2, Float>> candidates = stops.stream()
				// Not visited
				.filter(this::isNotVisited)
				// Get distance
				.map(stop2 -> distancePairTo(from, stop2))
				.sorted(Comparator.comparing(pair -> stopDistanceOf(pair)))
				.collect(Collectors.toList());

		return candidates.size() > 0 ? candidates.get(0).first : null;
	}

	private void startLocationUpdates() {
		final Context context = getContext();

		if (context == null) {
			return;
		}

		AppUtils.fadeToVisibility(progressBar, View.VISIBLE);
		loadCities();
	}

	/**
	 * Every Stop2 used as a route leg, filled by addRouteOption and cleared when buildNearbyRoutes
	 * starts, so a stop used once is excluded from the rest of that build and from
	 * findNextConnection.
	 */
	private final Set<Stop2> visitedStops = new HashSet<>();

	/**
	 * Stores the adapter and allows zoom but not scroll, tilt or rotate. It applies the dark or
	 * light style from Prefs and registers marker clicks before setting mapReady.
	 */
	private void onMapReady(final GoogleMap map) {
		final Context context = getContext();

		if (context == null) {
			return;
		}

		googleMap = map;
		googleMap.setPadding(0, 0, 0, 0);
		googleMap.getUiSettings().setZoomGesturesEnabled(true);
		googleMap.getUiSettings().setScrollGesturesEnabled(false);
		googleMap.getUiSettings().setTiltGesturesEnabled(false);
		googleMap.getUiSettings().setRotateGesturesEnabled(false);
		googleMap.getUiSettings().setMapToolbarEnabled(false);
		googleMap.getUiSettings().setCompassEnabled(false);
		googleMap.getUiSettings().setIndoorLevelPickerEnabled(false);
		googleMap.getUiSettings().setMyLocationButtonEnabled(true);
		googleMap.getUiSettings().setZoomControlsEnabled(true);
		googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(context, Prefs.isDarkTheme(context)
				? R.raw.gmap_style_dark
				: R.raw.gmap_style_light));
		googleMap.setOnMarkerClickListener(markerClickListener);
		mapReady = true;

		refreshNearbyStops();
	}

	@SuppressLint("MissingPermission")
	private final View.OnClickListener locationClickListener = view -> {
		if (!hasLocationPermission()) {
			requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
		} else {
			moveCameraToDevice();
		}
	};

	/**
	 * Records target and zoom in mapLocation, creating it on first use, and updates marker alpha;
	 * onSaveInstanceState persists this value.
	 */
	private void saveCameraPosition() {
		final Context context = getContext();

		if (context == null) {
			return;
		}

		if (mapLocation == null) {
			mapLocation = new MapLocation(googleMap.getCameraPosition().target, googleMap.getCameraPosition().zoom);
		} else {
			mapLocation.setLocationAndZoom(googleMap.getCameraPosition().target, googleMap.getCameraPosition().zoom);
		}

		transitData.setZoomFactor(zoomToAlpha(googleMap.getCameraPosition().zoom));
	}

	/**
	 * Returns true to mark the click handled. Tapping the selected trip or group again returns to
	 * BASE. A group with more than one stop opens the stop list, while a single-stop group opens
	 * its details directly. Other tag types return false.
	 */
	private boolean onMarkerClick(final Marker marker) {
		final Context context = getContext();

		if (marker.getTag() == null || context == null) {
			return true;
		}

		if (marker.getTag() instanceof Trip) {
			final Trip trip = (Trip) marker.getTag();

			if (trip.equals(selectedBus)) {
				showBaseState();
			} else {
				showBusDetails(trip);
			}

			return true;
		}

		if (marker.getTag() instanceof Stop3) {
			final Stop3 group = (Stop3) marker.getTag();

			if (group.equals(selectedGroup)) {
				showBaseState();
			} else {

				if (group.getLines().size() > 1) {
					showStopGroup(group);
				} else {
					showStopDetails(group, null);
				}
			}

			return true;
		}

		return false;
	}

	private void onHomeClick(View view) {
		showBaseState();
	}

	/**
	 * These methods only refresh the panel. onInitialCameraSet forces BASE; the others pass the
	 * current state and, for stop and bus views, the selected stop, group and minutes.
	 */
	private void onInitialCameraSet() {
		updateInfoPanel(SelectionState.BASE, null, null, 0);
	}

	private void onBaseCameraSet() {
		updateInfoPanel(state, null, null, 0);
	}

	private void onStopCameraSet(Stop3 group, int seconds) {
		updateInfoPanel(state, selectedStop, group, seconds);
	}

	private void onStopGroupCameraSet() {
		updateInfoPanel(state, null, null, 0);
	}

	private void onStopDetailCameraSet(int seconds) {
		updateInfoPanel(state, selectedStop, selectedGroup, seconds);
	}

	/**
	 * A null source is ignored. Otherwise the text is stored but shown at once only in BASE;
	 * SELECT_STOP picks it up at its next panel refresh.
	 */
	private void onAddressResolved(final Address address, final String source) {
		final Context context = getContext();

		if (context == null || source == null) {
			return;
		}

		locationText = source;

		if (state == SelectionState.BASE) {
			updateInfoPanel(SelectionState.BASE, null, null, 0);
		}
	}

	/**
	 * Needs mapLocation to be non-null; setupMapView sets it before posting this call.
	 */
	private void moveCameraToLocation() {
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mapLocation.getLocation(), mapLocation.getZoom()));
	}

	/**
	 * Restarts the RouteHost timer for cityId with busDataListener and drops the local Timer, which
	 * onBusesLoaded arms again. It is called from setupMapView, after the city load, and from the
	 * Timer task.
	 */
	private void loadBusData() {
		AppUtils.fadeToVisibility(progressBar, View.VISIBLE);

		transitData.loadBuses(cityId, busDataListener);

		if (busTimer != null) {
			busTimer.cancel();
			busTimer = null;
		}
	}

	/**
	 * Creates the RouteHost once and loads the city. On success it sets citiesLoaded and calls
	 * refreshNearbyStops. On error it shows the message through the host and leaves the flag
	 * false, so setupMapView does not run.
	 */
	private void loadCities() {
		if (transitData == null) {
			transitData = RouteHost.getInstance();
		}

		final RouteHost.BusLoadListener listener = new RouteHost.BusLoadListener() {

			@Override
			public Context getHostContext() {
				return TrackMapFragment.this.getContext();
			}

			@Override
			public void onRoutesLoaded(final RouteHost routeData, final String error) {

				if (getContext() == null) {
					return;
				}

				AppUtils.fadeToVisibility(progressBar, View.INVISIBLE);

				if (!TextUtils.isEmpty(error)) {
					callbacks.showError(error);
					return;
				}

				citiesLoaded = true;
				refreshNearbyStops();
			}
		};

		AppUtils.fadeToVisibility(progressBar, View.VISIBLE);
		transitData.loadRoutes(cityId, listener);
	}

	/**
	 * Animates to the last GPS fix; without a fix the camera stays put. Both callers reach this
	 * only after permission is granted.
	 */
	private void moveCameraToDevice() {
		final Context context = getContext();

		if (context == null) {
			return;
		}

		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		if (locationManager != null) {
			Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

			if (location != null) {
				LatLng loc = new LatLng(location.getLatitude(), location.getLongitude());
				googleMap.animateCamera(CameraUpdateFactory.newLatLng(loc), 500, null);
			}
		}
	}

	/**
	 * Attaches an empty argument bundle; this class reads no arguments.
	 */
	public static TrackMapFragment newInstance() {
		TrackMapFragment f = new TrackMapFragment();

		Bundle args = new Bundle();
		f.setArguments(args);

		return f;
	}

	/**
	 * Uses the application context, so the check also works while the fragment is detached.
	 */
	private boolean hasLocationPermission() {
		return ContextCompat.checkSelfPermission(App.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Rebuilds the colored panel behind the location button for the given state. BASE and
	 * SELECT_STOP show the location text on the primary dark color. The selected states show the
	 * stop's name and color and the group title. When the stop's first connection has a transfer
	 * group, they also show that group's title as the destination.
	 */
	private void updateInfoPanel(final SelectionState state, final GeoUtils stop, Stop3 group, final int seconds) {
		final Context context = getContext();

		if (context == null) {
			return;
		}

		// Make sure the location button reacts to clicks
		if (!locationButton.hasOnClickListeners()) {
			locationButton.setOnClickListener(locationClickListener);
		}

		// A fresh rounded rectangle with a 16 dp radius and a 2 dp white stroke is built on every
		// call and becomes the panel background at the end.
		final GradientDrawable drawable = new GradientDrawable();
		drawable.setShape(GradientDrawable.RECTANGLE);
		drawable.setCornerRadius(AppUtils.dpToPx(getContext(), 16));
		drawable.setStroke(AppUtils.dpToPx(locationButton.getContext(), 2), Color.WHITE);

		if (state == SelectionState.BASE || state == SelectionState.SELECT_STOP) {
			routeNameView.setVisibility(View.GONE);
			locationButton.setVisibility(View.VISIBLE);
			timingLabel.setVisibility(View.GONE);
			locationLabel.setVisibility(View.VISIBLE);

			locationLabel.setLabel(getString(R.string.f_map_txt_location_label));
			locationLabel.setLabelSize(TypedValue.COMPLEX_UNIT_SP, 18);
			locationLabel.setValueSize(TypedValue.COMPLEX_UNIT_SP, 12);
			locationLabel.setText(locationText);
			drawable.setColor(SettingsManager.getInstance().getPrimaryDarkColor());
		} else if (state == SelectionState.STOP_SELECTED || state == SelectionState.BUS_SELECTED) {
			routeNameView.setVisibility(View.VISIBLE);
			locationButton.setVisibility(View.GONE);
			timingLabel.setVisibility(View.VISIBLE);
			locationLabel.setVisibility(View.VISIBLE);

			locationLabel.setLabelSize(TypedValue.COMPLEX_UNIT_SP, 12);
			locationLabel.setValueSize(TypedValue.COMPLEX_UNIT_SP, 16);

			// Route name
			if (stop != null) {
				routeNameView.setText(stop.getName());
				drawable.setColor(stop.getColor());

				// Route direction
				if (group != null) {
					String routeTitle = group.getLocalizedName(language);
					routeTitle = "ar".equals(language) ? AppUtils.latinToArabicDigits(routeTitle) : routeTitle;
					locationLabel.setLabel(routeTitle);

					// Uses the stop's first connection in the group; the group needs at least one
					// connection for this stop, or next() throws.
					Long transferId = stop.getTransferGroupId(group.getStopsFor(stop).iterator().next());

					if (transferId != null) {
						final Stop3 transferGroup = transitData.findHub(transferId);

						if (transferGroup != null) {
							String destination = transferGroup.getLocalizedName(language);
							destination = "ar".equals(language) ? AppUtils.latinToArabicDigits(destination) : destination;
							locationLabel.setText(destination);
						}
					}
				}
			}

			// Timing
			if (seconds < 60) {
				// Values below 60 show the now label, and 5940 or more show 99+. Any other value
				// is divided by 60 with the minutes unit, so 150 shows 2 and 3599 shows 59.
				timingLabel.setLabel(getString(R.string.txt_now_lower_case));
				timingLabel.setText("");
			} else if (seconds >= 60 * 99) {
				timingLabel.setLabel(("ar".equals(language) ? AppUtils.latinToArabicDigits("99+") : "99+"));
				timingLabel.setText(getString(R.string.time_minutes_template, "").trim());
			} else {
				timingLabel.setLabel(("ar".equals(language) ? AppUtils.latinToArabicDigits((seconds / 60) + "") : (seconds / 60) + ""));
				timingLabel.setText(getString(R.string.time_minutes_template, "").trim());
			}
		}

		// The panel is the grandparent of the location button in the layout.
		View panel = (View) locationButton.getParent().getParent();
		panel.setBackground(drawable);
	}

	/**
	 * Returns to BASE: clears every selection and rebuilds the nearby route list from the current
	 * location. It highlights all trips, redraws stop markers and refreshes the panel.
	 */
	private void showBaseState() {
		final Context context = getContext();

		if (context == null) {
			return;
		}

		state = SelectionState.BASE;
		AppUtils.fadeToVisibility(searchPanel, View.VISIBLE);
		AppUtils.fadeToVisibility(homePanel, View.INVISIBLE);

		if (selectedBus != null) {
			selectedBus.hideInfo();
			selectedBus = null;
		}

		if (selectedGroup != null) {
			selectedGroup.setState(Stop3.State.NORMAL);
			selectedGroup.hideInfoBubble();
			selectedGroup = null;
		}

		selectedStop = null;

		resultList.setAdapter(new RoutePagerAdapter(context, buildNearbyRoutes(currentLocation()), this));

		// Highlight all buses again
		for (Trip trip : transitData.getTrips()) {
			trip.addMarkers(googleMap);
		}

		transitData.clearMarkers(transitData.getStops(), googleMap);
		transitData.drawMarkers(transitData.getStops(), googleMap);

		AppUtils.runOnMainThread(() -> TrackMapFragment.this.onBaseCameraSet());
	}

	/**
	 * Ignored outside BASE, so paging the route list does not move the camera away from a selected
	 * stop or trip.
	 */
	@Override
	public void onRouteSnapped(final RouteSnap leg) {

		if (state != SelectionState.BASE) {
			return;
		}

		googleMap.animateCamera(CameraUpdateFactory.newLatLng(leg.trip.getPosition()), 500, null);
	}

	@Override
	public void onChoiceMade(final int requestId, final int choice, final boolean dontAskAgain) {
		// Request 1 stores the dialog's don't-ask-again flag under mapNoticeSkip; other requests
		// are ignored.
		switch (requestId) {
			case 1: {
				Prefs.putBoolean("mapNoticeSkip", dontAskAgain);
				break;
			}
		}
	}

	@Override
	public void onStopSelected(final Trip trip) {
		showBusDetails(trip);
	}

	@Override
	public void onCancelled(final int requestId, final boolean dontAskAgain) {
	}

	/**
	 * These three adapter callbacks all lead to the same stop details view.
	 */
	@Override
	public void onLegChosen(final Stop3 group, final GeoUtils route) {
		showStopDetails(group, route);
	}

	@Override
	public void onLegSelected(final Stop3 group, final GeoUtils stop) {
		showStopDetails(group, stop);
	}

	@Override
	public void onStopSelected(Stop3 group, GeoUtils stop) {
		showStopDetails(group, stop);
	}

	/**
	 * The host is the activity if it implements TicketScreenView, otherwise the parent fragment.
	 * With neither, attaching throws, so callbacks is set for the whole attached period until
	 * onDetach clears it.
	 */
	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);

		Object host = context;

		if (!(context instanceof TicketScreenView)) {
			if (getParentFragment() instanceof TicketScreenView) {
				host = getParentFragment();
			} else {
				throw new RuntimeException(getClass().getSimpleName() + " can be attached only to " + TicketScreenView.class.getSimpleName() + " implementation.");
			}
		}

		callbacks = (TicketScreenView) host;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fetch city ID
		String cid = TextUtils.isEmpty(SettingsManager.getInstance().getCityServerId())
				? Prefs.getString("s11")
				: SettingsManager.getInstance().getCityServerId();
		// The id is stored before parsing, so even an unparsable value is saved under
		// mapLastCityId.
		Prefs.putString("mapLastCityId", cid);

		if (cid == null) {
			cid = "";
		}

		try {
			// A missing or non-numeric id makes parsing fail and leaves cityId null; for example
			// "42" becomes 42L.
			cityId = Long.parseLong(cid);
		} catch (Exception e) {
			cityId = null;
		}

		// Clear stack
		for (int i = 0, count = getChildFragmentManager().getBackStackEntryCount(); i < count; i++) {
			getChildFragmentManager().popBackStackImmediate();
		}

		// Language and default location text are read once per creation.
		this.language = getString(R.string.app_lang);
		this.locationText = getString(R.string.f_map_txt_location_text);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull final LayoutInflater layoutInflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
		final View layout = layoutInflater.inflate(R.layout.fragment_map_track, container, false);

		if (savedInstanceState != null) {
			// Restores the camera saved by onSaveInstanceState, which stops setupMapView from
			// resetting it to the default location.
			mapLocation = savedInstanceState.getParcelable("keyLocation");
		}

		// Header
		new HeaderBar(layout.findViewById(R.id.header_inner),
				getString(R.string.f_maps_title),
				() -> callbacks.onHomeRequested());

		progressBar = layout.findViewById(R.id.f_map_progress);
		progressBar.setIndeterminateTintList(ColorStateList.valueOf(SettingsManager.getInstance().getAccentColor()));

		mapView = layout.findViewById(R.id.f_map_map);
		mapView.onCreate(savedInstanceState);
		mapView.getMapAsync(mapReadyCallback);
		resultList = layout.findViewById(R.id.debug_list);
		resultList.setDivider(null);
		resultList.setDividerHeight(0);
		routeNameView = layout.findViewById(R.id.f_maps_route_name);
		locationLabel = layout.findViewById(R.id.f_maps_text_location);
		timingLabel = layout.findViewById(R.id.f_maps_text_timing);
		locationButton = layout.findViewById(R.id.f_maps_btn_show_location);
		locationButton.setColor(Color.WHITE);

		ImageButtonAccent searchButton = layout.findViewById(R.id.f_map_track_search);
		searchButton.setOnClickListener(view -> callbacks.navigateToItem(ItemType.TRIP_PLAN, false));
		// Each panel is its button's parent and is faded in or out as a whole by the state
		// methods.
		searchPanel = (View) searchButton.getParent();
		ImageButtonAccent homeButton = layout.findViewById(R.id.f_map_track_home);
		homeButton.setOnClickListener(view -> onHomeClick(view));
		homePanel = (View) homeButton.getParent();

		// startLocationUpdates runs 400 ms after the view is created. The BASE panel is filled
		// after 100 ms, before any data has loaded.
		progressBar.postDelayed(() -> {
			startLocationUpdates();
		}, 400);

		AppUtils.postDelayedOnMain(() -> TrackMapFragment.this.onInitialCameraSet(), 100);
		return layout;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mapView != null) {
			mapView.onDestroy();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		callbacks = null;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

		if (mapView != null) {
			mapView.onLowMemory();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (mapView != null) {
			mapView.onPause();
		}

		// Clearing resumed blocks setupMapView until onResume, and cancelling busTimer stops the
		// poll armed by the last update.
		resumed = false;

		if (busTimer != null) {
			busTimer.cancel();
			busTimer = null;
		}
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// Only a single granted result counts; a denial or an empty result moves the
				// camera to the default location instead.
				if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					moveCameraToDevice();
				} else {
					googleMap.animateCamera(CameraUpdateFactory.newLatLng(SettingsManager.getInstance().getLocation()), 500, null);
				}

				return;
			}
		}
	}

	@Override
	public void onResume() {
		AppUtils.debugPrint("ON RESUME");
		super.onResume();

		if (mapView != null) {
			mapView.onResume();
		}

		resumed = true;
		// Being resumed is one of the three setup gates, so a resume after load and map ready sets
		// the map up again.
		refreshNearbyStops();
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);

		if (mapView != null) {
			mapView.onSaveInstanceState(outState);
		}

		// Read back in onCreateView, so the camera position survives recreation.
		outState.putParcelable("keyLocation", mapLocation);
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

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}

	/**
	 * This screen never consumes the back press.
	 */
	@Override
	public boolean consumeBackPress() {
		return false;
	}
}
