/*
 * Shows one dashboard item: its description and a chart drawn into a frame, with a popup menu and
 * a zoom button that report the item's id to a CountdownListener. bind stores the id, wires the
 * buttons, builds a new ChartBuilder from the dash's stored aggregation, grouping, axis and
 * diagram-type names, and draws it. The menuOpen flag blocks a second popup while one is showing.
 */
package app.trip;

import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.garratro.billet.clientv2.chart.ChartBuilder;
import com.garratro.billet.commonlib.control.ImageViewAccent;
import com.garratro.billet.commonlib.data.dto.Dash;
import com.saptco.android.afct.R;

import app.chart.AggregationType;
import app.chart.ChartDiagramType;
import app.chart.ChartField;
import app.chart.ChartPeriod;

public class DashViewHolder {
    private final CountdownListener listener;

    private ChartBuilder chart;

    private final TextView textView;
    private final FrameLayout diagramFrame;
    private final ImageViewAccent menuButton;
    private final ImageViewAccent zoomButton;

    private boolean menuOpen = false;


    /**
     * Id of the dash last bound; every callback passes it.
     */
    private long dashId;

    public DashViewHolder(View view, CountdownListener listener) {
        this.listener = listener;

        textView = view.findViewById(R.id.item_dash_text);
        diagramFrame = view.findViewById(R.id.item_dash_diagram);
        menuButton = view.findViewById(R.id.item_dash_menu);
        zoomButton = view.findViewById(R.id.item_dash_zoom);
    }

    /**
     * Edit is reported through onDashEdit and delete through onDashDelete; both count as handled even
     * with no listener, while any other item returns false.
     */
    private boolean onMenuItemSelected(MenuItem item) {
        menuOpen = false;
        int itemId = item.getItemId();
        if (itemId == R.id.menu_dash_edit) {
            if (listener != null) {
                listener.onDashEdit(dashId);
            }
            return true;
        }
        if (itemId == R.id.menu_dash_delete) {
            if (listener != null) {
                listener.onDashDelete(dashId);
            }
            return true;
        }
        return false;
    }

    private void onMenuDismissed(PopupMenu menu) {
        menuOpen = false;
    }

    private void showMenu(View view) {
        if (menuOpen) {
            return;
        }
        menuOpen = true;

        PopupMenu menu = new PopupMenu(view.getContext(), view);
        // Items come from the menu_dash resource, so their ids are compared against R.id
        // constants.
        menu.inflate(R.menu.menu_dash);

        menu.setOnMenuItemClickListener(this::onMenuItemSelected);
        menu.setOnDismissListener(this::onMenuDismissed);

        menu.show();
    }

    private void onZoomClick(View view) {
        if (listener != null) {
            listener.onDashZoom(dashId);
        }
    }

    public void bind(Dash dash) {
        this.dashId = dash.id;

        menuButton.setOnClickListener(this::showMenu);

        textView.setText(dash.description);

        zoomButton.setOnClickListener(this::onZoomClick);
        // Enum valueOf throws IllegalArgumentException when a stored name matches no constant, and
        // NullPointerException when it is null, so bind fails for such a dash. Each bind builds
        // and draws a new chart in place of the previous one.
        chart = ChartBuilder.builder()
                .container(diagramFrame)
                .title(null)
                .aggregation(AggregationType.valueOf(dash.aggregation))
                .grouping(ChartField.valueOf(dash.grouping))
                .period(ChartPeriod.valueOf(dash.lastPeriod))
                .axisX(dash.axisX)
                .diagramType(ChartDiagramType.valueOf(dash.diagramType))
                .yKeys(null)
                .labelFormatter(null)
                .build();
        chart.draw();
    }
}
