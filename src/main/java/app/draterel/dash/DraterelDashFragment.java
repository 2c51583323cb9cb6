/*
 * Shows a dashboard of paid and unpaid counts and sums per payment type, plus a chart whose
 * aggregation and period are picked from two spinners. When the view is created it either redraws
 * from the Root held in DashboardStore or requests statistics from ServerApi for
 * Period.PERIOD_ALL; the reply is parsed, stored in DashboardStore and handed to showData.
 * showData builds a new EventChartController and posts the summary fill, chart render, spinner
 * listener setup and progress clearing to the view's queue, in that order. A period change
 * triggers a new server load, while an aggregation change only re-renders the existing controller.
 * Progress, errors and home navigation all go through the TicketScreenView host resolved in
 * onAttach.
 */
package app.draterel.dash;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garratro.billet.clientv2.uzdash.Root;
import com.garratro.billet.commonlib.control.CommonButtonImage;
import com.garratro.billet.commonlib.control.CommonSpinner;
import com.garratro.billet.commonlib.control.TextViewPrimaryDark;
import com.garratro.billet.commonlib.control.HeaderBar;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.google.gson.Gson;
import com.saptco.android.afct.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;


import app.dashboard.DashZoomDialog;

import app.trip.TicketScreenView;

import app.network.ServerApi;
import app.network.ResultCallback;
import app.network.UserError;

import app.draterel.dash.EventChartController.Aggregation;
import app.draterel.dash.EventChartController.Period;

public class DraterelDashFragment extends Fragment {

    private View rootView;

    /**
     * Set in onAttach and cleared in onDetach; every progress, error and home call in this class
     * goes through it.
     */
    private TicketScreenView host;
    /**
     * Stays null until the first showData call, and is replaced by a fresh controller on every
     * load.
     */
    private EventChartController chartPresenter = null;
    private FrameLayout chartContainer;
    private TextViewPrimaryDark breadcrumb;

    private CommonSpinner aggregationSpinner;
    private CommonSpinner periodSpinner;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Object contextForHost = context;

        // the host is either the activity or the parent fragment
        if(!(context instanceof TicketScreenView)){

            if(getParentFragment() instanceof TicketScreenView){
                contextForHost = getParentFragment();
            } else {
                // Fails at attach time, so the later unchecked uses of host never meet a host of
                // the wrong type.
                throw new RuntimeException(getClass().getSimpleName() + " can be attached only to "
                        + TicketScreenView.class.getSimpleName() + " implementation.");
            }
        }

        host = (TicketScreenView) contextForHost;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_draterel_dash, container, false);

        // The header's home action is delegated to the host rather than handled here.
        new HeaderBar(rootView.findViewById(R.id.header_inner),
                getString(R.string.action_drawer_draterel), () -> host.onHomeRequested()
        );

        aggregationSpinner = rootView.findViewById(R.id.f_draterel_aggregation);
        // Spinner entries follow enum declaration order, but the listeners map a selection back to
        // its enum by comparing title text, not by position.
        Aggregation[] aggregations = Aggregation.values();
        List<String> aggregationsForSelect = new ArrayList<String>();
        for(Aggregation agg : aggregations){
            aggregationsForSelect.add(getString(agg.getTitleResId()));
        }
        aggregationSpinner.setValues(aggregationsForSelect);

        periodSpinner = rootView.findViewById(R.id.f_draterel_period);
        Period[] periods = Period.values();
        List<String> periodsForSelect = new ArrayList<String>();
        for(Period agg : periods){
            periodsForSelect.add(getString(agg.getTitleResId()));
        }
        periodSpinner.setValues(periodsForSelect);


        chartContainer = rootView.findViewById(R.id.f_draterel_chart_container);
        breadcrumb = rootView.findViewById(R.id.f_draterel_breadcrumb);

        // reuse previously loaded data if there is any
        if(DashboardStore.getInstance().getRoot() != null ){
           // Cached data is always redrawn with COUNT_PAID, whatever aggregation was chosen when
           // it was loaded.
           showData(DashboardStore.getInstance().getRoot(), Aggregation.COUNT_PAID);
        } else {
            loadPeriod(Period.PERIOD_ALL, Aggregation.COUNT_PAID);
        }

        // The zoom button may be absent from the layout, hence the null check; INVISIBLE keeps its
        // space in the layout while hiding it.
        zoomButton = rootView.findViewById(R.id.f_draterel_btn_zoom);
        if (zoomButton != null) {
            zoomButton.setColorFore(SettingsManager.getInstance().getAccentColor());
            zoomButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showZoomDialog();
                }
            });
            zoomButton.setVisibility(View.INVISIBLE);
        }

        return rootView;
    }


    /**
     * Installed only by setupAggregation, which showData posts after assigning chartPresenter, so
     * chartPresenter is non-null whenever this listener runs.
     */
    private AdapterView.OnItemSelectedListener aggregationListener = new AdapterView.OnItemSelectedListener(){

        @Override
        public void onItemSelected(
                AdapterView<?> parent, View view, int position, long id){

            Aggregation[] aggregations = Aggregation.values();
            for(Aggregation agg : aggregations){
                String aggTitle = getString(agg.getTitleResId());
                // The first enum value whose localized title equals the spinner text wins; if no
                // title matches, the chart is left as it is.
                if(aggTitle.equals(aggregationSpinner.getText())){
                    chartPresenter.setAggregation(agg);
                    chartPresenter.refresh();
                    break;
                }
            }
        }

        @Override
        public void onNothingSelected(
                AdapterView<?> parent){
        }
    };

    private AdapterView.OnItemSelectedListener periodListener = new AdapterView.OnItemSelectedListener(){

        @Override
        public void onItemSelected(
                AdapterView<?> parent, View view, int position, long id){

            Period[] periods = Period.values();
            for(Period period : periods){
                String periodTitle = getString(period.getTitleResId());
                // A reload starts only when both the period and the current aggregation titles
                // match an enum value; otherwise the selection is ignored.
                if(periodTitle.equals(periodSpinner.getText())){

                    Aggregation[] aggregations = Aggregation.values();
                    for(Aggregation agg : aggregations) {
                        String aggTitle = getString(agg.getTitleResId());
                        if(aggTitle.equals(aggregationSpinner.getText())){
                            // Returning right away stops the outer loop too, so one selection
                            // starts at most one load.
                            loadPeriod(period, agg);
                            return;
                        }
                    }
                }
            }
        }

        @Override
        public void onNothingSelected(
                AdapterView<?> parent){
        }
    };

    private CommonButtonImage zoomButton;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    public static DraterelDashFragment newInstance() {
        DraterelDashFragment dashFragment = new DraterelDashFragment();
        Bundle args = new Bundle();
        dashFragment.setArguments(args);
        return dashFragment;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    private void showData(Root root, Aggregation agg) {
        // The controller starts with COUNT_TOTAL, and the next line replaces it with the requested
        // aggregation before anything is rendered.
        chartPresenter = new EventChartController(root, chartContainer, Aggregation.COUNT_TOTAL, breadcrumb);
        chartPresenter.setAggregation(agg);
        // Each step is posted separately to the view's message queue, so they run in this order
        // after the current layout pass instead of inside the network callback.
        rootView.post(
                () -> updateSummary(root)
        );
        rootView.post(
                () -> refreshChart()
        );

        rootView.post(
                () -> setupAggregation()
        );

        rootView.post(
                () -> setupPeriod()
        );
        rootView.post(
                () -> clearLoading()
        );
    }

    private void loadPeriod(Period period, Aggregation agg) {
        // The callback captures agg, so the reply is drawn with the aggregation chosen when the
        // request was made, even if the spinner has changed since.
        ResultCallback<String> callback = (data, userError) -> handleLoadResult(agg, data, userError);

        host.showProgress(getString(R.string.f_draterel_loading_data));
        // start of the period: now minus the period length in days
        Date nowDate = new Date();
        long nowTime = nowDate.getTime();
        // The cast to long keeps the multiplication from overflowing int: 30 days gives 30 ×
        // 86,400,000 = 2,592,000,000 ms, which is above the int maximum of 2,147,483,647. Each day
        // counts as exactly 24 hours.
        long requiredDate = nowTime - ((long)period.getDays()) * 86400000L;

        ServerApi.getStatCounts(new Date(requiredDate), callback);
    }

    private void handleLoadResult(Aggregation agg, String data, UserError userError) {
        if(host == null){
            return;
        }
        if(userError != null){
            // Both failure paths clear the progress indicator themselves, because showData, which
            // would otherwise post clearLoading, is not reached.
            host.showError(userError.getMessage() == null ? "Error loading data" : userError.getMessage());
            host.showProgress(null);
            return;
        }
        if(TextUtils.isEmpty(data)){
            host.showError("Empty server response");
            host.showProgress(null);
            return;
        }
        Root root = new Gson().fromJson(data, Root.class);
        // Stored before drawing, so a recreated view can redraw through the cached branch in
        // onCreateView without another request.
        DashboardStore.getInstance().setRoot(root);
        showData(root, agg);
    }

    private void refreshChart() {
        // Returns quietly until showData has created a controller.
        if (chartPresenter == null) {
            return;
        }

        chartPresenter.resetStack();
        chartPresenter.render(false);
    }

    private void fillSummary(Root root) {
        // Runs from a posted runnable, so the fragment may already have lost its view or context
        // by then.
        if (rootView == null || getContext() == null) {
            return;
        }

        if (root == null) {
            return;
        }

        // Each row shows "paid / not paid" counts, and the paid sum divided by 100 with two
        // decimals; for example a paidSum of 12345 is shown as 123.45.
        try {
            // fill summary
            ((TextView) rootView.findViewById(R.id.f_draterel_bank_count)).setText(
                    DateFormatter.formatLong(root.bankCard.paidCount) + " / "
                            + DateFormatter.formatLong(root.bankCard.notPaidCount));
            ((TextView) rootView.findViewById(R.id.f_draterel_bank_money)).setText(
                    DateFormatter.formatDecimal(root.bankCard.paidSum / 100.0, 2));

            ((TextView) rootView.findViewById(R.id.f_draterel_cash_count)).setText(
                    DateFormatter.formatLong(root.byCash.paidCount) + " / "
                            + DateFormatter.formatLong(root.byCash.notPaidCount));
            ((TextView) rootView.findViewById(R.id.f_draterel_cash_money)).setText(
                    DateFormatter.formatDecimal(root.byCash.paidSum / 100.0, 2));

            ((TextView) rootView.findViewById(R.id.f_draterel_transport_count)).setText(
                    DateFormatter.formatLong(root.transportCard.paidCount) + " / "
                            + DateFormatter.formatLong(root.transportCard.notPaidCount));
            ((TextView) rootView.findViewById(R.id.f_draterel_transport_money)).setText(
                    DateFormatter.formatDecimal(root.transportCard.paidSum / 100.0, 2));

            ((TextView) rootView.findViewById(R.id.f_draterel_unidentified_count)).setText(
                    DateFormatter.formatLong(root.undefined.paidCount) + " / "
                            + DateFormatter.formatLong(root.undefined.notPaidCount));
            ((TextView) rootView.findViewById(R.id.f_draterel_unidentified_money)).setText(
                    DateFormatter.formatDecimal(root.undefined.paidSum / 100.0, 2));
        } catch ( Exception e){
            AuditEvent.e(e);
            // Any failure while filling the rows, such as a missing payment-type object in root,
            // is logged and reported as a network error, leaving the rows already set as they are.
            host.showErrorMessage(R.string.err_network);
            return;
        }
    }

    private void showZoomDialog() {
        DashZoomDialog dialog = DashZoomDialog.newInstance(null, true);
        dialog.show(getChildFragmentManager(), "zoom");
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    private void updateSummary(Root root) {
        fillSummary(root);
    }


    private void setupAggregation(){
        // Listeners are attached only after data has been shown, so spinner selections made before
        // the first load finishes have no effect here.
        aggregationSpinner.setOnSelectListener(aggregationListener);
    }

    private void setupPeriod(){
        periodSpinner.setOnSelectListener(periodListener);
    }

    private void clearLoading(){
        // A null message hides the host's progress indicator, as in the error paths of
        // handleLoadResult.
        if(host == null){
            return;
        }
        host.showProgress(null);
    }
}
