/*
 * Shows a two-leg transit path: a title, the route and stop at each end, a distance total, and a
 * minutes figure derived from that total. The base `bind` stores the item and wires the selection
 * toggle. This class adds the text and icons, and repaints a dotted line whenever selection
 * changes.
 */
package app.trip;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garratro.billet.clientv2.control.DottedLine;
import com.garratro.billet.commonlib.utils.AppUtils;
import com.saptco.android.afct.R;

import app.map.MapFragment;
import app.path.PathItem;
import app.path.TransitPathItem;

/**
 * Transit path list item view holder.
 */
public class TransitPathViewHolder extends PathViewHolder
{
    private final TextView titleText;

    private final ImageView startIcon;
    private final TextView startRouteText;
    private final TextView startStopText;

    private final TextView totalsText;

    private final ImageView endIcon;
    private final TextView endRouteText;
    private final TextView endStopText;

    private final DottedLine dottedLine;
    private final TextView minutesText;
    private final LinearLayout minutesContainer;

    public TransitPathViewHolder(View itemView, PathListener listener)
    {
        super(itemView, listener);

        titleText = itemView.findViewById(R.id.item_path_transit_title);

        startIcon = itemView.findViewById(R.id.item_path_transit_icon_type_start);
        startRouteText = itemView.findViewById(R.id.item_path_transit_route_name_start);
        startStopText = itemView.findViewById(R.id.item_path_transit_stop_name_start);

        totalsText = itemView.findViewById(R.id.item_path_transit_totals);

        endIcon = itemView.findViewById(R.id.item_path_transit_icon_type_end);
        endRouteText = itemView.findViewById(R.id.item_path_transit_route_name_end);
        endStopText = itemView.findViewById(R.id.item_path_transit_stop_name_end);

        // The dotted line uses the base layout's selection id and is sized to 12 dp, converted to
        // pixels for the device.
        dottedLine = itemView.findViewById(R.id.item_path_base_select);
        dottedLine.setSize(AppUtils.dpToPx(dottedLine.getContext(), 12));

        minutesText = itemView.findViewById(R.id.item_path_transit_minutes);
        minutesContainer = itemView.findViewById(R.id.item_path_transit_container_minutes);
    }

    /**
     * Runs from the base `bind` after the path is stored, and again after each toggle. It picks
     * the item's selected or unselected color, then applies the item's style with the view's
     * context.
     */
    @Override
    public void refreshSelection()
    {
        PathItem pathItem = getPath();
        dottedLine.setColor(pathItem.selected ? pathItem.selectedColor : pathItem.unselectedColor);
        pathItem.applyStyle(dottedLine.getContext());
    }

    /**
     * Binds transit path to this view holder.
     */
    @Override
    public void bind(PathItem pathItem, String language)
    {
        super.bind(pathItem, language);

        // Any `PathItem` that is not a `TransitPathItem` throws `ClassCastException` here.
        TransitPathItem transitPathItem = (TransitPathItem) pathItem;
        // The same-route title is chosen when the start and end route ids are equal.
        String titleStr = titleText.getContext().getString(
                transitPathItem.startRoute.id != transitPathItem.endRoute.id
                        ? R.string.item_path_transit_title : R.string.item_path_transit_title_same_route);
        titleText.setText(titleStr);

        startIcon.setImageResource(transitPathItem.startRoute.getIconResId());
        // Each end's label joins the name of its transport type with the route name through the
        // bus name template.
        String startBusTypeName = MapFragment.getBusTypeName(startRouteText.getContext(), transitPathItem.startRoute.transportType);
        String startBusName = startRouteText.getContext().getString(R.string.bus_name_template, startBusTypeName, transitPathItem.startRoute.name);
        startRouteText.setText(startBusName);
        startStopText.setText(transitPathItem.startStop.getName(language));

        String totalsStr = totalsText.getContext().getString(
                R.string.f_maps_template_meters_count, transitPathItem.meters);
        totalsText.setText(totalsStr);

        endIcon.setImageResource(transitPathItem.endRoute.getIconResId());
        String endBusTypeName = MapFragment.getBusTypeName(endRouteText.getContext(), transitPathItem.endRoute.transportType);
        String endBusName = endRouteText.getContext().getString(R.string.bus_name_template, endBusTypeName, transitPathItem.endRoute.name);
        endRouteText.setText(endBusName);
        endStopText.setText(transitPathItem.endStop.getName(language));

        // Integer division then plus one: 150 gives 2 + 1 = 3, 59 gives 1, and 0 gives 1, so a
        // non-negative total never shows less than 1.
        int minutes = (transitPathItem.meters / 60) + 1;
        String minutesStr = this.totalsText.getContext().getString(R.string.munites_number_template, minutes);
        minutesText.setText(minutesStr);
        // Set visible on every bind, so a recycled row always shows the minutes block.
        minutesContainer.setVisibility(View.VISIBLE);
    }
}
