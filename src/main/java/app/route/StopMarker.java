/*
 * Draws a map stop as a round marker icon and, on request, as a separate info-bubble marker, both
 * anchored at the stop's position. The stop's route stops are grouped by line in one map, and that
 * grouping drives the marker's look: one line gives a single coloured ring, several give a ring
 * split into equal arcs. The state, the scale and the selected line only change the look when an
 * icon is rebuilt, which happens on addToMap, setScale, setState or showInfoBubble. removeMarkers
 * takes both markers off the map. Equality and hashing depend only on the stop id.
 */
package app.route;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.common.RouteRaw;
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
import app.trip.leg.GeoUtils;
import trip.StopEntries;
import app.trip.leg.Stop2;
import app.trip.leg.Stop3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import prefs.Prefs;

/**
 * A single physical stop that can be shared by several lines; merged stops with the same id
 * compare equal, whatever their lines or names.
 */
public class StopMarker implements Stop3 {
    private final long stopId;
    private final String name;
    private final LatLng position;
    private final Map<String, String> localizedNames;
    /**
     * Each line maps to the route stops it has here; the key count decides between the single-ring
     * and the split-ring icon.
     */
    private final Map<GeoUtils, Set<Stop2>> routeStops = new HashMap<>();
    private Stop3.State state;
    private float scale = 1f;
    /**
     * When set, the selected line's colour is used for the bubble header and the marker ring; null
     * falls back to dark grey for the header and to the first line for the ring.
     */
    private GeoUtils selectedLine;
    /**
     * Null means the stop is not on the map; isOnMap and the icon refresh in setScale and setState
     * both test this.
     */
    private Marker marker = null;
    /**
     * Upper bound in pixels passed to the bubble measure pass; wider content wraps or shrinks a
     * column.
     */
    private final int maxWidth;
    /**
     * Kept apart from the marker so the bubble can be shown, replaced and hidden on its own.
     */
    private Marker bubbleMarker = null;

    //создает новый маркер
    public StopMarker(Set<Stop2> stops, RouteRaw.RouteStop routeStopRaw) {
        // This runs before the other fields are assigned, which works because addStops only
        // touches routeStops, and that map is created where it is declared.
        addStops(stops);

        this.stopId = routeStopRaw.id;
        this.position = routeStopRaw.latlon.getLatLng();
        this.localizedNames = routeStopRaw.localizationMap;

        // Uses the full name, then the short name, then an empty string, so name is never null
        // after construction.
        this.name = routeStopRaw.name == null && routeStopRaw.shortName == null ? "" :
                routeStopRaw.name != null ? routeStopRaw.name : routeStopRaw.shortName;

        this.state = State.NORMAL;
        this.selectedLine = null;

        //максимальная ширина подсказки в пикселях
        int androidResId = Prefs.getInt("i28");
        // The stored value minus 32dp of margin; if the result is over 200px the bubble may take
        // two thirds of it, e.g. 984 gives 656, else a fixed 100dp.
        int screenWidth = androidResId - ViewUtils.dpToPx(App.getContext(), 32);
        this.maxWidth = screenWidth > 200 ? screenWidth * 2 / 3
                : ViewUtils.dpToPx(App.getContext(), 100);

    }

    /**
     * Appends a wrap-content row to the table and returns it, so rows stack in the order they are
     * created.
     */
    private TableRow addRow(Context context, TableLayout tableLayout) {
        TableRow row = new TableRow(context);
        TableLayout.LayoutParams paramsRow = new TableLayout.LayoutParams(
                TableLayout.LayoutParams.WRAP_CONTENT,
                TableLayout.LayoutParams.WRAP_CONTENT);
        row.setLayoutParams(paramsRow);
        tableLayout.addView(row);
        return row;
    }

    /**
     * Builds a TableLayout off-screen with an optional coloured title row, a stop-name row, one
     * two-cell row per pair, an arrow row and a spacer row. It measures the table at most maxWidth
     * wide, lays it out and draws it into an ARGB bitmap. The bitmap becomes the bubble icon.
     */
    private BitmapDescriptor createBubbleIcon(Context context, String titleText, String stopText,
                                              List<StringPair> disguiseRows) {

        final int minHeightDp = 7; //размер пустой нижней ячейки, в dp
        final int cornerRadiusDp = 4; //радиус скругления маркера, в dp
        final int limit = 5; //ограничение по линий в одной строке (ячейке)
        final int rowPaddingDpUD = 4; //отступ по высоте, в dp
        final int rowPaddingDpLR = 12; //отступ по ширине, в dp
        final int arrowWidthDp = 32; //ширина стрелки, в dp
        final int arrowHeightDp = 16;//высота стрелки, в dp
        // Two columns are needed only when there are pair rows; the title, stop, arrow and spacer
        // cells span them all.
        int span = disguiseRows.size() > 0 ? 2 : 1; //кол-во колонок в таблице

        final TableLayout tableLayout = new TableLayout(context);
        ViewGroup.LayoutParams paramsTable = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        tableLayout.setLayoutParams(paramsTable);
        final int cornerRadiusPx = ViewUtils.dpToPx(context, cornerRadiusDp);
        final int rowPaddingPxUD = ViewUtils.dpToPx(context, rowPaddingDpUD);
        final int rowPaddingPxLR = ViewUtils.dpToPx(context, rowPaddingDpLR);
        final int arrowWidthPx = ViewUtils.dpToPx(context, arrowWidthDp);
        final int arrowHeightPx = ViewUtils.dpToPx(context, arrowHeightDp);


        //GradientDrawable что бы сделать закругленные углы на ячейке
        // GradientDrawable for header
        GradientDrawable shapeDrawableHeader = new GradientDrawable();
        shapeDrawableHeader.setShape(GradientDrawable.RECTANGLE);
        // Corner radii come in x/y pairs clockwise from the top-left, so only the two top corners
        // are rounded; the footer array rounds only the bottom two.
        final float[] round = {
                cornerRadiusPx, cornerRadiusPx,
                cornerRadiusPx, cornerRadiusPx,
                0f, 0f,
                0f, 0f
        };
        shapeDrawableHeader.setCornerRadii(round);
        shapeDrawableHeader.setColor(selectedLine == null
                ? Color.argb(255, 51, 51, 51) : selectedLine.getColor());


        // GradientDrawable for footer
        GradientDrawable shapeDrawableFooter = new GradientDrawable();
        shapeDrawableFooter.setShape(GradientDrawable.RECTANGLE);
        final float[] roundFooter = {
                0f, 0f,
                0f, 0f,
                cornerRadiusPx, cornerRadiusPx,
                cornerRadiusPx, cornerRadiusPx,
        };
        shapeDrawableFooter.setCornerRadii(roundFooter);
        shapeDrawableFooter.setColor(Color.WHITE);



        //размер шрифта для всех строк
        final float textSizePX = ViewUtils.dpToPx(App.getContext(), 14);

        //средний размер между базовым и масштабированным.
        final int scaledTextSize = Math.round((textSizePX + scale * textSizePX) / 2.0F);



        // наполнение "окно контента"

        if (titleText != null) {
            TableRow rowTitle = addRow(context, tableLayout);
            //Заполнение Header
            //Segment 1
            rowTitle.setBackground(shapeDrawableHeader);
            final TableRow.LayoutParams lp = new TableRow.LayoutParams(
                    TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT
            );

            lp.span = span;
            final TextView routeTV = new TextView(context);
            routeTV.setLayoutParams(lp);
            routeTV.setText(titleText);
            routeTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledTextSize);
            // Style value 1 is bold.
            routeTV.setTypeface(routeTV.getTypeface(), Typeface.BOLD);
            routeTV.setMaxLines(limit);
            routeTV.setTextColor(Color.WHITE);
            routeTV.setPadding(rowPaddingPxLR, rowPaddingPxUD, rowPaddingPxLR, rowPaddingPxUD);

            rowTitle.addView(routeTV);
        }

        //Заполнение Headers
        //Segment 2
        final TableRow rowStop = addRow(context, tableLayout);
        rowStop.setBackgroundColor(Color.WHITE);

        final TableRow.LayoutParams lpHeader = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT
        );
        lpHeader.span = span;

        final TextView stopTV = new TextView(context);
        stopTV.setLayoutParams(lpHeader);
        stopTV.setText(stopText);
        stopTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledTextSize);
        stopTV.setTypeface(stopTV.getTypeface(), Typeface.BOLD);
        stopTV.setMaxLines(limit);
        stopTV.setTextColor(Color.BLACK);
        stopTV.setPadding(rowPaddingPxLR, rowPaddingPxUD, rowPaddingPxLR, rowPaddingPxUD);

        rowStop.addView(stopTV);


        //заполнение тела парами значений
        int left = 0;
        int right = 0;

        for (int i = 0; i < disguiseRows.size(); i++) {
            // получаем элемент по индексу
            final StringPair row = disguiseRows.get(i);

            //последняя строка на "уголку"
            TableRow rowA = addRow(context, tableLayout);

            // Only the last pair row gets the rounded bottom shape; with no pairs, the stop row
            // stays a plain white rectangle.
            if (i == disguiseRows.size() - 1) {
                rowA.setBackground(shapeDrawableFooter);

            } else
                rowA.setBackgroundColor(Color.WHITE);

            for (int j = 0; j < 2; j++) {
                // Tracks the longest left text and the longest right text in characters over all
                // rows; these lengths only pick which column may shrink.
                left = Math.max(left, row.first.length());
                right = Math.max(right, row.second.length());
                final String cellText = j == 0 ? row.first : row.second;

                final TableRow.LayoutParams lpA = new TableRow.LayoutParams(
                        TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);

                final TextView cell = new TextView(context);
                cell.setLayoutParams(lpA);
                cell.setText(cellText);
                cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledTextSize);
                cell.setMaxLines(limit);
                cell.setTextColor(Color.DKGRAY);
                cell.setPadding(rowPaddingPxLR, rowPaddingPxUD, rowPaddingPxLR, rowPaddingPxUD);

                rowA.addView(cell);
            }
        }

        // The column with the longer longest text is allowed to shrink, so its cells wrap instead
        // of pushing the table past maxWidth; on a tie column 1 shrinks, and a column with no text
        // is never chosen.
        if (left > 0 && right > 0) {
            tableLayout.setColumnShrinkable(left > right ? 0 : 1, true);
        }

        //Заполнение Footer
        //segment 3
        //столбик стрелочки на картинку
        final TableRow rowArrow = addRow(context, tableLayout);

        TableRow.LayoutParams paramsB = new TableRow.LayoutParams(arrowWidthPx, arrowHeightPx);
        paramsB.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        paramsB.span = span;

        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(paramsB);
        imageView.setImageResource(R.mipmap.bg_infowindow_arrow_144x72px);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        rowArrow.addView(imageView);

        final TableRow rowBottom = addRow(context, tableLayout);
        //пустой столбик посл.строчка

        final int bottomSpacerPx = Math.round(scale * ViewUtils.dpToPx(context, minHeightDp));
        final TableRow.LayoutParams paramsC =
                new TableRow.LayoutParams(bottomSpacerPx, bottomSpacerPx);
        paramsC.span = span;

        final View bottomSpacer = new View(context);
        bottomSpacer.setLayoutParams(paramsC);
        rowBottom.addView(bottomSpacer);

        // A view that is never attached has no size, so measure and layout must run before draw or
        // the bitmap would be empty; height is left unbounded so every row fits.
        tableLayout.measure(
                View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int width = tableLayout.getMeasuredWidth();
        final int height = tableLayout.getMeasuredHeight();
        tableLayout.layout(0, 0, width, height);

        final Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bmp);
        tableLayout.draw(canvas);

        return BitmapDescriptorFactory.fromBitmap(bmp);
    }



    /**
     * Draws a white or line-coloured disc with a ring in a square bitmap. Several lines get equal
     * arcs in each line's colour; one line gets a ring whose colour also depends on the state. At
     * least one line is assumed, or iterator().next() throws NoSuchElementException.
     */
    private BitmapDescriptor createMarkerIcon() {
        final int stopSizePx = ViewUtils.dpToPx(App.getContext(), 15);

        // Integer half of the base size plus the scaled half; with 45px and scale 1 this is 22 +
        // 22.5, truncated to 44.
        final int size = (int) (stopSizePx / 2 + stopSizePx * scale / 2);

        // Multi-line stops are 1.5 times larger, e.g. 44 becomes 66, so the split ring stays
        // readable.
        final int mar = this.routeStops.keySet().size() > 1
                ? size + size / 2
                : size;

        final Bitmap bmp = Bitmap.createBitmap(mar, mar, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bmp);

        final int color = this.selectedLine != null
                ? this.selectedLine.getColor()
                : this.getLines().iterator().next().getColor();

        // Only the SELECTED state fills the disc with the ring colour; every other state leaves it
        // white.
        final int fillColor = this.state == State.SELECTED && this.routeStops.keySet().size() > 1
                || this.state == State.SELECTED ? color : Color.WHITE;


        final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(fillColor);
        fillPaint.setStyle(Paint.Style.FILL);

        // The ring is a quarter of the bitmap side, 16.5px for a 66px icon.
        final float sizePx = (float) mar / 4; //толщина кольца
        final Paint rPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rPaint.setStyle(Paint.Style.STROKE);
        rPaint.setStrokeWidth(sizePx); // пиксель

        float cx, cy;

        cx = cy = (float) mar / 2;

        canvas.drawCircle(cx, cy, cx, fillPaint);

        if (this.routeStops.keySet().size() > 1) {
            //на несколько линий маршрутов
            float position = rPaint.getStrokeWidth() / 2;
            // Three lines give 120-degree arcs starting at 0, 120 and 240, in the map's iteration
            // order.
            float angle = 360f / this.routeStops.keySet().size();
            float startAngle = 0f;

            for (GeoUtils line : this.routeStops.keySet()) {
                rPaint.setColor(line.getColor());
                canvas.drawArc(
                        new RectF(position, position, canvas.getWidth() - position, canvas.getHeight() - position),
                        startAngle,
                        angle,
                        false,
                        rPaint);
                startAngle += angle;
            }

        } else {
            final int color2;
            switch (this.state) {
                case NORMAL:
                case SELECTED:
                    // на одну линию маршрута
                    color2 = this.getLines().iterator().next().getColor();
                    break;
                case START:
                    // начало
                    color2 = Color.GREEN;
                    break;
                case END:
                    // конец
                    color2 = Color.DKGRAY;
                    break;
                default:
                    throw new IllegalStateException("Unknown " + Stop3.class.getSimpleName() + " state: " + this.state.name());
            }

            rPaint.setColor(color2);
            // The radius is measured to the middle of the stroke, so the ring's outer edge touches
            // the bitmap edge.
            final float radius = ((float) mar - sizePx) / 2;
            canvas.drawCircle(cx, cy, radius, rPaint);
        }

        return BitmapDescriptorFactory.fromBitmap(bmp);
    }

    @Override
    public void setScale(float aFloat) {
        // Returning early on an equal value skips a needless bitmap rebuild; if the marker is not
        // on the map, the new scale is used at the next addToMap.
        if (this.scale == aFloat) {
            return;
        }

        this.scale = aFloat;
        if (this.marker != null) {
            this.marker.setIcon(createMarkerIcon());
        }
    }

    @Override
    public void removeMarkers() {
        // Clearing the tag before removal keeps a removed marker from still pointing back at this
        // stop.
        if (this.marker != null) {
            this.marker.setTag(null);
            this.marker.remove();
            this.marker = null;
        }
        hideInfoBubble();

    }

    @Override
    public LatLng getPosition() {
        return this.position;
    }

    @Override
    public void addToMap(GoogleMap aWrap) {
        // A second call does not create a duplicate marker; it only updates the z-index and keeps
        // the current icon.
        if (this.marker == null) {
            this.marker = aWrap.addMarker(new MarkerOptions()
                    .visible(true)
                    .alpha(1f)
                    .anchor(GeoUtils.MARKER_ANCHOR.x, GeoUtils.MARKER_ANCHOR.y)
                    .icon(this.createMarkerIcon())
                    .draggable(false)
                    .zIndex(this.state == State.NORMAL ? 2f : 4f)
                    .position(this.position)

            );

            // addMarker may return null, in which case the stop stays off the map and isOnMap
            // reports false.
            if (this.marker != null) {
                // The tag lets code holding only the Marker get back to this stop.
                this.marker.setTag(this);
            }

        } else {
            this.marker.setZIndex(this.state == State.NORMAL ? 2f : 4f);
        }
    }

    @Override
    public boolean isOnMap() {
        return this.marker != null;
    }

    @Override
    public boolean equals(Object aObject) {
        // Any Stop3 with the same id is equal, and hashCode uses the same id, so one stop reached
        // through different lines collapses to one entry in sets.
        return aObject instanceof Stop3 && this.stopId == ((Stop3) aObject).getId();
    }

    @Override
    public Set<GeoUtils> getLines() {
        // Returns a copy, so callers cannot add or remove lines through it.
        return new HashSet<>(this.routeStops.keySet());
    }

    @Override
    public void showInfoBubble(Context context, GoogleMap wrapper, String titleText, String text,
                               List<StringPair> lines) {
        // A null list is treated like an empty one, which gives a one-column bubble with no body
        // rows.
        final List<StringPair> lines2 = lines == null ? new ArrayList<>() : lines;

        if (this.bubbleMarker == null) {
            this.bubbleMarker = wrapper.addMarker(new MarkerOptions()
                    .anchor(GeoUtils.BUBBLE_ANCHOR.x, GeoUtils.BUBBLE_ANCHOR.y)
                    .draggable(false)
                    .icon(this.createBubbleIcon(context, titleText, text, lines2))
                    .visible(true)
                    .alpha(1f)
                    .zIndex(7f)
                    .position(this.position)
            );

            if (this.bubbleMarker != null) {
                this.bubbleMarker.setTag(this);
            }

        } else {
            // An open bubble gets a new icon in place instead of a second marker.
            this.bubbleMarker.setIcon(this.createBubbleIcon(context, titleText, text, lines2));
        }

    }

    @Override
    public long getId() {
        return this.stopId;
    }

    @Override
    public void hideInfoBubble() {
        if (this.bubbleMarker != null) {
            bubbleMarker.setTag(null);
            bubbleMarker.remove();
            bubbleMarker = null;
        }

    }

    @Override
    public int hashCode() {
        return Long.hashCode(this.stopId);
    }

    @Override
    public Set<Stop2> getAllStops() {
        final Set<Stop2> result = new HashSet<>();
        // Merges the stops of every line into one set, dropping duplicates by Stop2 equality.
        for (Set<Stop2> stops : this.routeStops.values()) {
            if (stops != null) {
                result.addAll(stops);
            }
        }

        return result;
    }

    @Override
    public boolean matches(String aText) {

        if (this.localizedNames != null) {
            for (String name : this.localizedNames.values()) {
                // Only the stored names are lower-cased, so the match ignores case only when the
                // caller passes lower-case text; the search looks at localized names before the
                // default name.
                if (name != null && name.toLowerCase(Locale.ROOT).contains(aText)) {
                    return true;
                }

            }
        }
        //noinspection RedundantIfStatement
        if (this.name != null && this.name.toLowerCase(Locale.ROOT).contains(aText)) {
            return true;
        }

        return false;
    }

    @Override
    public StopEntries getSortedEntries(final GeoUtils aRoute) {

        final List<Pair> entries = new ArrayList<>();

        // A null route gathers entries from every line; otherwise it uses only the given route,
        // even if that route has no stops here.
        for (GeoUtils line : aRoute == null
                ? new ArrayList<>(this.getLines())
                : Collections.singletonList(aRoute)) {
            entries.addAll(line.getTripsForStop(this));
        }

        // Sorts by the second pair element, which must be an Integer or the cast throws
        // ClassCastException.
        Collections.sort(entries, (o1, o2) -> ((Integer) o1.second).compareTo((Integer) o2.second));

        return new StopEntries(this, entries);

    }

    @Override
    public void setSelectedLine(final GeoUtils aRoute) {
        // Only stored here; the marker icon picks it up at its next rebuild, and the bubble at its
        // next showInfoBubble.
        this.selectedLine = aRoute;

    }

    @Override
    public void addStops(final Set<Stop2> aStops) {
        for (Stop2 stop : aStops) {
            // Stops are grouped under their own line, so the same line given twice adds to one set
            // instead of replacing it.
            Set<Stop2> stops = this.routeStops.get(stop.getRoute());
            if (stops == null) {
                stops = new HashSet<>();
                this.routeStops.put(stop.getRoute(), stops);
            }
            //в сет добавятся остановки
            stops.add(stop);
        }

    }

    @Override
    public void setState(final State aState) {

        // Same early return as setScale: an unchanged state keeps the current icon, and the
        // z-index changes only at the next addToMap.
        if (this.state == aState) {
            return;
        }

        this.state = aState;

        if (this.marker != null) {
            this.marker.setIcon(createMarkerIcon());

        }

    }

    @Override
    public Set<Stop2> getStopsFor(final GeoUtils aRoute) {
        final Set<Stop2> result = this.routeStops.get(aRoute);
        // A known route returns the stored set itself, so changes made by the caller alter this
        // stop; an unknown route gets a new empty set.
        return  result == null ? new HashSet<>() : result;
    }

    @Override
    public String getLocalizedName(final String aLang) {
        final String result = this.localizedNames != null ? this.localizedNames.get(aLang) : null;
        // Falls back to the default name when there is no map or no entry for the language.
        return  result == null ? this.name : result;
    }

    @Override
    public String toString() {
        return "Stop: " + this.name;
    }

}
