/*
 * Shows a single dashboard chart in a wide dialog. newInstance packs the Dash and a flag into the
 * arguments, and onCreate restores them. onCreateView inflates the layout and, after 200 ms, runs
 * either loadChart or the empty skipChart, depending on the flag. loadChart writes the description
 * and builds a chart from the Dash's aggregation, grouping, period and diagram type strings,
 * drawing it into the container.
 */
package app.dashboard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;

import com.garratro.billet.clientv2.chart.ChartBuilder;
import com.garratro.billet.commonlib.control.TextViewPrimaryDark;
import com.garratro.billet.commonlib.data.dto.Dash;
import com.saptco.android.afct.R;

import app.chart.AggregationType;
import app.chart.ChartDiagramType;
import app.chart.ChartField;
import app.chart.ChartPeriod;

/**
 * {@link DialogFragment} subclass,
 * to show a dashboard chart in its original size.
 */
public class DashZoomDialog extends DialogFragment {

    /**
     * Dash data.
     */
    private Dash dash;
    /**
     * When set, the chart is not drawn.
     */
    private boolean useEventCountSet;

    /**
     * Chart description.
     */
    private TextViewPrimaryDark descriptionView;

    /**
     * Filled in onCreateView; loadChart skips drawing while it is null.
     */
    private FrameLayout chartContainer;

    private void onCloseClicked(View v) {
        dismiss();
    }

    public DashZoomDialog() {
    }

    /**
     * Dash must be Parcelable to travel in the arguments bundle and survive fragment re-creation.
     */
    public static DashZoomDialog newInstance(Dash dash, boolean useEventCountSet) {
        DashZoomDialog dialog = new DashZoomDialog();
        Bundle args = new Bundle();
        args.putParcelable("argDash", dash);
        args.putBoolean("argUseEventCountSet", useEventCountSet);
        dialog.setArguments(args);
        return dialog;
    }

    private void loadChart() {
        // The delayed call can run after the dialog is gone, so the context is checked again here.
        if (getContext() != null && chartContainer != null) {
            descriptionView.setText(dash.description);
            // Each valueOf needs the stored string to match an enum constant name exactly;
            // otherwise it throws IllegalArgumentException.
            ChartBuilder.create().aggregation(AggregationType.valueOf(dash.aggregation))
                    .grouping(ChartField.valueOf(dash.grouping))
                    .container(chartContainer)
                    .filter(null)
                    .period(ChartPeriod.valueOf(dash.lastPeriod))
                    .diagramType(ChartDiagramType.valueOf(dash.diagramType))
                    .title("")
                    .subtitle("")
                    .dateFrom(null)
                    .dateTo(null)
                    .showLegend()
                    .clickListener(null)
                    .formatter(null)
                    .build()
                    .draw();
        }
    }

    /**
     * Used as the delayed runnable when useEventCountSet is true, leaving the container empty and
     * the description unset.
     */
    @SuppressWarnings("EmptyMethod")
    private void skipChart() {
        // Do nothing.
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.MainDialogWide);

        // Stays null when no arguments were supplied, and loadChart would then fail on
        // dash.description.
        dash = null;
        if (getArguments() != null) {
            dash = getArguments().getParcelable("argDash");
            useEventCountSet = getArguments().getBoolean("argUseEventCountSet");
        }
    }

    private final View.OnClickListener closeClickListener = (v) -> onCloseClicked(v);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_dash_zoom, container, false);

        view.findViewById(R.id.d_dash_zoom_close).setOnClickListener(closeClickListener);
        chartContainer = view.findViewById(R.id.d_dash_zoom_container);
        descriptionView = view.findViewById(R.id.d_dash_zoom_desc);
        // The runnable is posted on descriptionView, so it runs on the UI thread once 200 ms have
        // passed after the view is built.
        Runnable r = useEventCountSet ? this::skipChart : this::loadChart;
        descriptionView.postDelayed(r, 200);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
