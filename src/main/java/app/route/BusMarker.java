/*
 * Represents one vehicle on a route map, animating its position and drawing it as a tinted
 * droplet, a bus badge and an optional info window. The caller starts motion in one of two ways.
 * startMoving glides to the segment origin and may then project ahead along the segment.
 * moveAlongStops walks a list of stops with durations. Both fill a queue that a chain of
 * ValueAnimators consumes head-first; each step interpolates from the position captured at its
 * start and moves every attached marker. Markers exist only between addMarkers and removeMarkers,
 * and tinted icon bitmaps are shared across instances through static caches keyed by route colour.
 */
package app.route;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import app.trip.leg.GeoUtils;
import app.trip.leg.Stop2;
import app.trip.leg.Stop3;
import app.trip.leg.StopInfo;
import app.trip.leg.Trip;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.common.TransportItem;
import com.garratro.billet.commonlib.utils.Pair;
import com.garratro.billet.commonlib.utils.StringPair;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.google.android.gms.maps.model.LatLng;
import com.saptco.android.afct.R;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import prefs.Prefs;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Identity is the transport item id; equals and hashCode both rely on it.
 */
public class BusMarker implements Trip {
    private final long itemId;
    private final String name;
    private final GeoUtils route;
    private LatLng origin, destination; // of current segment

    /**
     * Null until addMarkers or showInfo create them and reset to null on removal; every update
     * path checks for null, so animation runs even with no map attached.
     */
    private Marker busMarker, dropletMarker, infoMarker;
    
    /**
     * True after construction or setSegment, false once a movement is started, so callers can tell
     * the segment changed since the last start.
     */
    private boolean dirty;
    private Stop2 stop; // null if in-transit
    /**
     * Index of the stop passed to moveAlongStops; it is not advanced as later stops in the
     * sequence are reached.
     */
    private int stopIndex;
    /**
     * Queue of stops with durations in milliseconds; the head is the current target and is removed
     * only when its animation finishes.
     */
    private final List<Pair<Stop2, Long>> stopSegments;
    /**
     * Same queue shape for plain coordinates, used while the vehicle is in transit.
     */
    private final List<Pair<LatLng, Long>> pointSegments;
    private LatLng position, lastPosition; // interpolated position
    /**
     * Boxed, but the constructor always sets it, so unboxing when it is passed as a default to
     * computeBearing does not fail.
     */
    private Float bearing;  // rotation angle for dropletMarker icon
    /**
     * Icon size multiplier; 1 gives icons at their base dp size.
     */
    private float scale;
    /**
     * Holds only the currently running step; each chained start replaces it, so cancelling it
     * stops the whole chain.
     */
    private ValueAnimator animator;
    /**
     * Maximum width in pixels given to the info window's measure pass.
     */
    private final int infoWidth;

    /**
     * Static caches of recoloured, unscaled bitmaps keyed by route colour and shared by all
     * instances; the scaled copies made on each request are not cached.
     */
    private static final Map<Integer, Bitmap> whiteIconCache = new HashMap<>(), dropletIconCache = new HashMap<>();
    private static final PointF BUS_ANCHOR = new PointF(0.5f, 0.594f); // offset bus icon so that tip of pointer is at position
    private static final PointF CENTER_ANCHOR = new PointF(0.5f, 0.5f);
    private static final double METERS_PER_DEGREE = 111194.92664455873; // meters per degree of latitude

    /**
     * Rows appear in the table in the order this is called, which fixes the card layout top to
     * bottom.
     */
    private TableRow createRow(Context ctx, TableLayout parent) {
        final TableRow row = new TableRow(ctx);
        final TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        row.setLayoutParams(layoutParams);
        parent.addView(row);
        return row;
    }

    /**
     * Moves a point a distance in metres along a compass angle with a flat-earth approximation.
     * The longitude change is divided by cos(latitude) because degrees of longitude shrink toward
     * the poles. Example: at latitude 60, 1000 m at 90 degrees leaves latitude unchanged and adds
     * 1000 / 0.5 / 111194.9, about 0.018 degrees of longitude.
     */
    private LatLng offsetPosition(LatLng latLng, int meters, float angle) {
        final double rads = Math.PI * angle / 180f;
        double lat = latLng.latitude + Math.cos(rads) * meters / METERS_PER_DEGREE;
        double lon = latLng.longitude + meters * Math.sin(rads) / Math.cos(latLng.latitude * Math.PI / 180) / METERS_PER_DEGREE;
        return new LatLng(lat, lon);
    }
    
    private BitmapDescriptor getDropletIcon() {
        Bitmap bitmap = dropletIconCache.get(route.getColor());
        if (bitmap == null) {
            bitmap = ((BitmapDrawable) ContextCompat.getDrawable(App.getContext(), R.mipmap.bg_bus_droplet_128px)).getBitmap();
            // A mutable ARGB copy is needed because setPixel throws on an immutable bitmap, and
            // recolouring the copy leaves the drawable's own bitmap untouched.
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            final int color = route.getColor();
            // Every pixel takes the route colour but keeps its own alpha, so the droplet outline
            // and soft edges survive while all shading is replaced.
            for (int x = 0; x < bitmap.getWidth(); x++)
                for (int y = 0; y < bitmap.getHeight(); y++) {
                    final int pixel = bitmap.getPixel(x, y);
                    bitmap.setPixel(x, y, Color.argb(Color.alpha(pixel), Color.red(color), Color.green(color), Color.blue(color)));
                }
            dropletIconCache.put(route.getColor(), bitmap);
        }
        // A fresh scaled copy is made on every call: 32 dp times scale, so scale 1.5 gives a 48 dp
        // square.
        bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(ViewUtils.dpToPx(App.getContext(), 32) * scale), Math.round(ViewUtils.dpToPx(App.getContext(), 32) * scale), true);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }
    
    private BitmapDescriptor getBusIcon() {
        Bitmap bitmap = whiteIconCache.get(route.getColor());
        if (bitmap == null) {
            bitmap = ((BitmapDrawable) ContextCompat.getDrawable(App.getContext(), R.mipmap.ic_bus_white_128px)).getBitmap();
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            final int color = route.getColor();
            for (int x = 0; x < bitmap.getWidth(); x++)
                for (int y = 0; y < bitmap.getHeight(); y++) {
                    final int pixel = bitmap.getPixel(x, y);
                    // Only pixels that are not pure white (channel sum 765) are tinted, so the
                    // white parts stay white and everything else takes the route colour.
                    if ((Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) != 3 * 0xFF)
                        bitmap.setPixel(x, y, Color.argb(Color.alpha(pixel), Color.red(color), Color.green(color), Color.blue(color)));

                }
            whiteIconCache.put(route.getColor(), bitmap);
        }
        // Same per-call scaling as the droplet, from a 28 dp base.
        bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(ViewUtils.dpToPx(App.getContext(), 28) * scale), Math.round(ViewUtils.dpToPx(App.getContext(), 28) * scale), true);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Renders the title, the info text and optional two-column street rows into one bitmap icon. A
     * pointer arrow and a spacer sit below the text, so with a bottom-centre anchor the card
     * floats above the bus badge.
     */
    private BitmapDescriptor buildInfoWindow(final Context ctx, final String title, final String info, final List<StringPair> streets) {
        // With street pairs the table has two columns, so every single-cell row must span both.
        final int colSpan = streets.size() > 0 ? 2 : 1;
        final TableLayout page = new TableLayout(ctx);
        page.setLayoutParams(new ViewGroup.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        final int vPadding = ViewUtils.dpToPx(ctx, 4);
        final float radius = ViewUtils.dpToPx(ctx, 4);
        final int hPadding = ViewUtils.dpToPx(ctx, 12);
        final int pointerHeight = ViewUtils.dpToPx(ctx, 16), pointerWidth = ViewUtils.dpToPx(ctx, 32);

        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        // Radii come in pairs for top-left, top-right, bottom-right and bottom-left, so the header
        // rounds only its top and shape2 only its bottom.
        shape.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
        shape.setColor(route.getColor());

        GradientDrawable shape2 = new GradientDrawable();
        shape2.setShape(GradientDrawable.RECTANGLE);
        shape2.setCornerRadii(new float[]{0, 0, 0, 0, radius, radius, radius, radius});
        shape2.setColor(Color.WHITE);

        final float baseFontSize = ViewUtils.dpToPx(App.getContext(), 14);
        // Text grows at half the rate of scale: base 14 dp with scale 2 gives (14 + 28) / 2 = 21
        // dp, in pixels.
        final int fontSize = Math.round((baseFontSize + baseFontSize * scale) / 2);

        final TableRow header = createRow(ctx, page);
        header.setBackground(shape);

        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        layoutParams.span = colSpan;
        TextView text = new TextView(ctx);
        text.setLayoutParams(layoutParams);
        text.setText(title);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        text.setTypeface(text.getTypeface(), Typeface.BOLD);
        text.setMaxLines(5);
        text.setTextColor(Color.WHITE);
        text.setPadding(hPadding, vPadding, hPadding, vPadding);
        header.addView(text);

        final TableRow topRow = createRow(ctx, page);
        topRow.setBackgroundColor(Color.WHITE);
        layoutParams = new TableRow.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        layoutParams.span = colSpan;
        text = new TextView(ctx);
        text.setLayoutParams(layoutParams);
        text.setPadding(hPadding, vPadding, hPadding, vPadding);
        text.setText(info);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        text.setTypeface(text.getTypeface(), Typeface.BOLD);
        text.setMaxLines(5);
        text.setTextColor(Color.BLACK);
        topRow.addView(text);

        int width0 = 0, width1 = 0;
        for (int i = 0; i < streets.size(); i++) {
            final StringPair pair = streets.get(i);
            final TableRow row = createRow(ctx, page);
            // Only the last street row gets the rounded bottom; with no streets the info row ends
            // the card with square corners.
            if (i == streets.size() - 1) row.setBackground(shape2);
            else row.setBackgroundColor(Color.WHITE);
            for (int j = 0; j < 2; j++) {
                // Tracks the longest character count in each column, used below to pick which
                // column may wrap.
                width0 = Math.max(width0, pair.first.length());
                width1 = Math.max(width1, pair.second.length());
                final String street = j == 0 ? pair.first : pair.second;
                layoutParams = new TableRow.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                text = new TextView(ctx);
                text.setLayoutParams(layoutParams);
                text.setText(street);
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                text.setMaxLines(5);
                text.setTextColor(Color.DKGRAY);
                text.setPadding(hPadding, vPadding, hPadding, vPadding);
                row.addView(text);
            }
        }

        // The column with the longer longest text is made shrinkable so it wraps first; on a tie
        // column 1 shrinks. Example: 20 characters against 8 makes column 0 shrinkable.
        if (width0 > 0 && width1 > 0) page.setColumnShrinkable(width0 > width1 ? 0 : 1, true);

        ViewGroup row = createRow(ctx, page);
        TableRow.LayoutParams layoutParams1 = new TableRow.LayoutParams(pointerWidth, pointerHeight);
        layoutParams1.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams1.span = colSpan;
        final ImageView pointer = new ImageView(ctx);
        pointer.setLayoutParams(layoutParams1);
        pointer.setImageResource(R.mipmap.bg_infowindow_arrow_144x72px);
        pointer.setScaleType(ImageView.ScaleType.FIT_CENTER);
        row.addView(pointer);

        row = createRow(ctx, page);
        // Spacer height follows scale, so the arrow clears the bus badge at any icon size.
        final int h = Math.round(ViewUtils.dpToPx(ctx, 14) * scale);
        layoutParams1 = new TableRow.LayoutParams(h, h);
        layoutParams1.span = colSpan;
        final View spacer = new View(ctx);
        spacer.setLayoutParams(layoutParams1);
        row.addView(spacer);

        // The table is never attached to a window, so it must be measured and laid out by hand
        // before draw. Width is capped at infoWidth and height is left free.
        page.measure(View.MeasureSpec.makeMeasureSpec(infoWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int width = page.getMeasuredWidth(), height = page.getMeasuredHeight();
        page.layout(0, 0, width, height);

        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        page.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Returns a heading in degrees clockwise from north, in raw degree space without longitude
     * correction, ranging from -180 to 180. Example: dx = -1, dy = 1 gives atan(1) - pi/2 = -45
     * degrees, north-west. Coincident points return defaultValue, so a vehicle that does not move
     * keeps its previous heading.
     */
    private float computeBearing(final LatLng from, final LatLng to, float defaultValue) {
        final double dx = to.longitude - from.longitude, dy = to.latitude - from.latitude;
        if (dx == 0 && dy == 0) return defaultValue;
        final double rv;
        if (dx == 0) rv = dy > 0 ? 0 : Math.PI;
        else if (dy == 0) rv = dx > 0 ? Math.PI / 2 : -Math.PI / 2;
        else if ((dy > 0 && dx > 0) || (dy < 0 && dx > 0)) rv =  Math.PI / 2 - Math.atan(dy / dx);
        else if (dy > 0 && dx < 0) rv = Math.atan(dy / -dx) - Math.PI / 2.0;
        else if (dy < 0 && dx < 0) rv = -Math.atan(dy / dx) - Math.PI / 2.0;
        else rv = 0;
        return (float) (180 * rv / Math.PI);
    }

    private void onPointAnimationUpdate(ValueAnimator animation) {
        // The empty check ignores an update that arrives after the queue was cleared.
        if (pointSegments.size() > 0)
            interpolatePosition(pointSegments.get(0).first, animation.getAnimatedFraction());
    }

    private void onStopAnimationUpdate(ValueAnimator animation) {
        if (stopSegments.size() > 0)
            interpolatePosition(stopSegments.get(0).first.getPosition(), animation.getAnimatedFraction());
    }

    /**
     * Keeps the field and the droplet rotation in step; the bus badge is never rotated.
     */
    private void setBearing(float newBearing) {
        bearing = newBearing;
        if (dropletMarker != null) dropletMarker.setRotation(newBearing);
    }

    //Recursive method - each subsequent animation is started when the current one ends without being cancelled.
    private void startPointAnimation() {
        // Runs only in transit; after moveAlongStops sets a stop, this returns without starting
        // anything.
        if (!isAtStop() && pointSegments.size() > 0) {
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(pointSegments.get(0).second);
            // Captures the start point for interpolatePosition and aims the droplet at the target,
            // keeping the old bearing if the two points coincide.
            lastPosition = position;
            setBearing(computeBearing(lastPosition, pointSegments.get(0).first, bearing));
            animator.addUpdateListener(this::onPointAnimationUpdate);
            animator.addListener(new Animator.AnimatorListener() {
                private boolean cancelled = false;
                public void onAnimationCancel(@NonNull Animator animation) {
                    // ValueAnimator.cancel also calls onAnimationEnd; this flag stops that end
                    // call from dropping a segment or chaining the next one.
                    cancelled = true;
                }
                public void onAnimationEnd(@NonNull Animator animation) {
                    if (cancelled) return;

                    // The head is removed only after it completes, so the next step starts from
                    // the point just reached.
                    if (pointSegments.size() > 0) pointSegments.remove(0);
                    if (pointSegments.size() > 0) startPointAnimation(); // next segment
                }
                public void onAnimationRepeat(@NonNull Animator animation) {}
                public void onAnimationStart(@NonNull Animator animation) {}
            });
            animator.start();
        }
    }

    //Recursive method - each subsequent animation is started when the current one ends without being cancelled.
    private void startStopAnimation() {
        // Stop mode needs a current stop; moveAlongStops sets one before calling this.
        if (isAtStop() && stopSegments.size() != 0) {
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(stopSegments.get(0).second);
            lastPosition = position;
            setBearing(computeBearing(lastPosition, stopSegments.get(0).first.getPosition(), bearing));
            animator.addUpdateListener(this::onStopAnimationUpdate);
            animator.addListener(new Animator.AnimatorListener() {
                private boolean cancelled = false;
                public void onAnimationCancel(@NonNull Animator animation) {
                    cancelled = true;
                }
                public void onAnimationEnd(@NonNull Animator animation) {
                    if (cancelled) return;

                    if (stopSegments.size() > 0) {
                        // Reaching a stop makes it current, so getStop and getStopInfo follow the
                        // vehicle along the sequence.
                        stop = stopSegments.get(0).first;
                        stopSegments.remove(0);
                    }
                    if (stopSegments.size() > 0) startStopAnimation(); // next segment
                }

                public void onAnimationRepeat(@NonNull Animator animation) {}
                public void onAnimationStart(@NonNull Animator animation) {}
            });
            animator.start();
        }
    }

    private void cancelAnimation() {
        if (animator != null) {
            // Dropping the reference after cancelling means a later call has nothing stale to
            // cancel.
            if (animator.isRunning()) animator.cancel();
            animator = null;
        }
    }

    private void interpolatePosition(LatLng latLng, float frac) {
        // Linear interpolation from lastPosition to the target. For example, lastPosition (10,
        // 20), target (10, 22) and frac 0.25 give (10, 20.5). All markers, including the info
        // window, follow.
        position = new LatLng(lastPosition.latitude + (latLng.latitude - lastPosition.latitude) * frac,
                lastPosition.longitude + (latLng.longitude - lastPosition.longitude) * frac);
        if (busMarker != null) busMarker.setPosition(position);
        if (dropletMarker != null) dropletMarker.setPosition(position);
        if (infoMarker != null) infoMarker.setPosition(position);
    }

    public BusMarker(GeoUtils route, TransportItem item) {
        this.route = route;
        itemId = item.id;
        origin = item.latlon1.getLatLng();
        destination = item.latlon2.getLatLng();
        name = item.getName();
        stop = null;
        stopIndex = 0;
        stopSegments = new ArrayList<>();
        pointSegments = new ArrayList<>();
        // Starts at the segment origin and stays still until a movement method is called.
        position = lastPosition = origin;
        // Initial heading points from destination toward origin, and is 0 when the two coincide.
        bearing = computeBearing(destination, origin, 0);
        scale = 1;
        dirty = true;
        // Takes the "i28" preference minus 32 dp. Above 200 px the info window may use two thirds
        // of it, otherwise 100 dp. Example: 1000 gives 666 px.
        final int w = Prefs.getInt("i28") - ViewUtils.dpToPx(App.getContext(), 32);
        infoWidth = w > 200 ? (w * 2 / 3) : ViewUtils.dpToPx(App.getContext(), 100);
    }

    // Trip methods

    @Override
    public boolean isDirty() {
        return dirty;
    }

    @Override
    public void startMoving(int speed, int timeLapsed) {
        // Cancelling before clearing the queues keeps the old chain's listener from consuming the
        // new segments.
        cancelAnimation();
        dirty = false;
        stopSegments.clear();
        pointSegments.clear();
        stop = null;
        // The first step glides for one second from wherever the vehicle is to the segment origin.
        pointSegments.add(Pair.of(origin, 1000L));
        // Projection happens only with positive speed and elapsed time and a segment of non-zero
        // length.
        if (speed > 0 && timeLapsed > 0 && !origin.equals(destination)) {
            float hd = computeBearing(destination, origin, 0);
            // Projects speed * timeLapsed metres from the origin along the computed heading.
            LatLng dest = offsetPosition(origin, speed * timeLapsed, hd);
            // Duration in milliseconds is distance * 1000 / route speed, so a distance of 500 at
            // speed 10 lasts 50000 ms.
            pointSegments.add(Pair.of(dest, (long) Math.round((GeoUtils.distance(origin, dest) * 1000.0f) / route.getSpeed())));
        }
        startPointAnimation();
    }

    @Override
    public void moveAlongStops(Stop2 stop2, final List<Pair<Stop2, Long>> sequence) {
        cancelAnimation();
        dirty = false;
        pointSegments.clear();
        stopSegments.clear();
        // stop2 must be non-null, since its index is read next and a non-null stop is what lets
        // startStopAnimation run.
        stop = stop2;
        stopIndex = stop.getIndex();
        stopSegments.addAll(sequence);
        startStopAnimation();
    }

    @Override
    public void setSegment(LatLng origin, LatLng destination) {
        this.origin = origin;
        this.destination = destination;
        // Only records the new segment and marks it dirty; any running animation continues until a
        // movement method is called.
        dirty = true;
    }

    @Override
    public int getDwellTime(Stop3 stop) {
        return 60;
    }

    @Override
    public Stop2 getStop() {
        return stop;
    }

    @Override
    public boolean isAtStop() {
        return stop != null;
    }

    @Override
    public GeoUtils getRoute() {
        return route;
    }

    @Override
    public int getStopIndex() {
        return stopIndex;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public StopInfo getStopInfo() {
        // Yields info only while at a stop and when the route returns a stop list for this trip;
        // otherwise null.
        if (isAtStop()) {
            if (getStop() == null) return null;
            final List<Pair<Stop3, Integer>> stops = getRoute().getTripSchedule(this);
            if (stops == null) return null;
            return new StopInfo(this, stops);
        }
        return null;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getId() {
        return itemId;
    }

    @Override
    public LatLng getOrigin() {
        return origin;
    }

    @Override
    public LatLng getDestination() {
        return destination;
    }

    @Override
    public boolean equals(Object obj) {
        // Any Trip with the same id counts as equal, whatever its class, and hashCode uses the
        // same id, so hash-based collections agree.
        if (obj instanceof Trip) {
            final Trip other = (Trip) obj;
            return itemId == other.getId();
        } else return false;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(itemId);
    }

    @Override
    public boolean hasMarkers() {
        // Only the bus marker is checked, as addMarkers creates the droplet and the bus together.
        return busMarker != null;
    }

    @Override
    public void addMarkers(GoogleMap map) {
        // Each marker is created only if absent, so repeated calls never duplicate it. The tag
        // lets a click handler map the marker back to this trip.
        if (dropletMarker == null) {
            dropletMarker = map.addMarker(new MarkerOptions()
                    .anchor(BUS_ANCHOR.x, BUS_ANCHOR.y)
                    .draggable(false)
                    .rotation(bearing)
                    .icon(getDropletIcon())
                    .zIndex(3)
                    .position(position));
            if (dropletMarker != null) dropletMarker.setTag(this);
        }

        if (busMarker == null) {
            // The bus badge is centred and unrotated, drawn above the droplet because zIndex 3.1
            // is higher than 3.
            busMarker = map.addMarker(new MarkerOptions()
                    .anchor(CENTER_ANCHOR.x, CENTER_ANCHOR.y)
                    .draggable(false)
                    .rotation(0.0f)
                    .icon(getBusIcon())
                    .zIndex(3.1f)
                    .position(position));
            if (busMarker != null) busMarker.setTag(this);
        }
    }

    @Override
    public void showInfo(Context ctx, GoogleMap map, String name, String info, List<StringPair> streets) {
        // Info appears only after addMarkers has placed the bus marker.
        if (busMarker == null)
            return;
        // A null street list is treated as empty, giving the single-column layout.
        if (streets == null) streets = new ArrayList<>();
        BitmapDescriptor icon = buildInfoWindow(ctx, name, info, streets);
        // An existing info marker is reused with a new icon rather than re-added; zIndex 8 keeps
        // it above both vehicle markers.
        if (infoMarker == null) {
            infoMarker = map.addMarker(new MarkerOptions()
                    .anchor(0.5f, 1.0f)
                    .draggable(false)
                    .rotation(0.0f)
                    .icon(icon)
                    .zIndex(8.0f)
                    .flat(true)
                    .position(position));
            if (infoMarker != null) infoMarker.setTag(this);
        } else infoMarker.setIcon(icon);
    }

    @Override
    public void hideInfo() {
        if (infoMarker != null) {
            infoMarker.remove();
            infoMarker = null;
        }
    }

    @Override
    public void setScale(float newScale) {
        // Only the bus and droplet icons are rebuilt; an open info window keeps its bitmap until
        // showInfo runs again.
        if (scale != newScale) {
            scale = newScale;
            if (busMarker != null) busMarker.setIcon(getBusIcon());
            if (dropletMarker != null) dropletMarker.setIcon(getDropletIcon());
        }
    }

    @Override
    public void removeMarkers() {
        if (busMarker != null) {
            // The tag is cleared before removal, so a lingering marker reference no longer leads
            // back to this trip.
            busMarker.setTag(null);
            busMarker.remove();
            busMarker = null;
        }
        if (dropletMarker != null) {
            dropletMarker.setTag(null);
            dropletMarker.remove();
            dropletMarker = null;
        }
        // The info marker is removed as well, so all three markers leave the map together.
        hideInfo();
    }

}
