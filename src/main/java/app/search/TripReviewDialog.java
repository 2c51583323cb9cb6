/*
 * Lists the trips found for one direction (TrainResultAdapter) under a header with the
 * departure, the date and the arrival. Buying a trip hands it to the TripReviewListener (the
 * activity, or else the parent fragment) and closes the dialog; closing it without a choice
 * enables the search again.
 */
package app.search;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.LinearLayoutDialogFooter;
import com.garratro.billet.commonlib.control.TextViewDialogHeader;
import com.garratro.billet.commonlib.data.dtotrain.TripResult;

import java.util.ArrayList;
import java.util.List;

import app.ui.adapter.TrainResultAdapter;

/**
 * The adapter calls onTrainResultSelected on this dialog. The tripChosen flag ties that choice to
 * onDismiss, so that closing the dialog after a purchase does not also re-enable the search.
 */
public class TripReviewDialog extends AppCompatDialogFragment implements TrainResultAdapter.TrainResultListener {

    /**
     * The dialog calls onTripSelected before it dismisses itself, and it calls setSearchEnabled
     * only from onDismiss, and then only with true.
     */
    public interface TripReviewListener {
        void onTripSelected(TripResult route);

        /**
         * Called with true when the dialog closes without a choice.
         */
        void setSearchEnabled(boolean isOnline);
    }

    /**
     * The trips, names and date travel in the fragment's arguments Bundle, so they are still there
     * when the system recreates the dialog.
     */
    private static final String ARG_TRIPS = "argTrips";
    private static final String ARG_DEPARTURE = "argDeparture";
    private static final String ARG_DATE = "argDate";
    private static final String ARG_ARRIVAL = "argArrival";

    private TripReviewListener listener;
    /**
     * This is set before the dismiss in onTrainResultSelected, so the onDismiss that follows skips
     * setSearchEnabled.
     */
    private boolean tripChosen = false;

    /**
     * A null list becomes an empty one. The trips are copied into a new ArrayList because
     * putParcelableArrayList takes an ArrayList, so the caller's own list is not kept.
     */
    public static TripReviewDialog newInstance(List<TripResult> trips, String departureName, String date, String arrivalName) {
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_TRIPS, trips == null ? new ArrayList<>() : new ArrayList<>(trips));
        args.putString(ARG_DEPARTURE, departureName);
        args.putString(ARG_DATE, date);
        args.putString(ARG_ARRIVAL, arrivalName);
        TripReviewDialog dialog = new TripReviewDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The activity is checked first, so it wins when both it and the parent fragment implement
        // the listener. A host with neither fails here, on attach, rather than later on a tap.
        if (context instanceof TripReviewListener) {
            listener = (TripReviewListener) context;
        } else if (getParentFragment() instanceof TripReviewListener) {
            listener = (TripReviewListener) getParentFragment();
        } else {
            throw new IllegalStateException("Host must implement TripReviewDialog.TripReviewListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once the listener is cleared, the null checks below drop any callback that arrives after
        // detach.
        listener = null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // This throws if the dialog was not built through newInstance, because then it has no
        // arguments.
        Bundle args = requireArguments();
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        TextViewDialogHeader header = new TextViewDialogHeader(context);
        // With departure "A", arrival "B" and date "D", the header reads "A → B" on the first line
        // and "D" on the second. A missing value is shown as the text "null".
        header.setText(args.getString(ARG_DEPARTURE) + " \u2192 " + args.getString(ARG_ARRIVAL)
                + "\n" + args.getString(ARG_DATE));
        root.addView(header);

        List<TripResult> trips = args.getParcelableArrayList(ARG_TRIPS);
        ListView list = new ListView(context);
        list.setAdapter(new TrainResultAdapter(context, this, trips));
        // A height of 0 with weight 1 gives the list only the space left between the header and
        // the footer, so the cancel button stays visible however many trips there are.
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayoutDialogFooter footer = new LinearLayoutDialogFooter(context);
        CommonButtonLightAccent cancel = new CommonButtonLightAccent(context);
        cancel.setText(android.R.string.cancel);
        // Cancel closes the dialog without a choice, so onDismiss re-enables the search.
        cancel.setOnClickListener(v -> dismiss());
        footer.addView(cancel);
        root.addView(footer);
        return root;
    }

    @Override
    public void onTrainResultSelected(TripResult trainResult) {
        tripChosen = true;
        if (listener != null) {
            listener.onTripSelected(trainResult);
        }
        // The state-loss variant does not throw if the tap lands after the host has saved its
        // state.
        dismissAllowingStateLoss();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // onDismiss runs on every close: the cancel button, back, an outside tap, and the dismiss
        // after a purchase. Only the flag tells the purchase apart.
        if (!tripChosen && listener != null) {
            listener.setSearchEnabled(true);
        }
    }
}
