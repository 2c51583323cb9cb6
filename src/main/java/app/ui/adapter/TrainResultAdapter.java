/*
 * Shows TripResult search results. Each row sums up the first leg and holds a collapsible panel
 * listing every leg and the waits between them. A view holder stored as the row tag keeps the
 * child views, the bound result and an expanded flag. bind resets the panel to zero height and
 * rebuilds its contents, and the details button animates the panel's height open or shut. The
 * purchase button passes the bound result to the TrainResultListener through onTrainSelected.
 */
package app.ui.adapter;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garratro.billet.clientv2.control.LabeledTextView;
import com.garratro.billet.clientv2.control.TripPointDot;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.data.dtotrain.TCoach;
import com.garratro.billet.commonlib.data.dtotrain.Trip;
import com.garratro.billet.commonlib.data.dtotrain.TripResult;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.saptco.android.afct.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import currency.CurrencyFormat;

public final class TrainResultAdapter extends ArrayAdapter<TripResult> {

    public interface TrainResultListener {
        void onTrainResultSelected(TripResult trainResult);
    }

    /**
     * Called without a null check whenever purchase is tapped.
     */
    private final TrainResultListener listener;

    public TrainResultAdapter(Context context, TrainResultListener listener, List<TripResult> tripResults) {
        super(context, R.layout.item_train_result, tripResults);
        this.listener = listener;
    }

    public void onTrainSelected(TripResult motherTrain) {
        listener.onTrainResultSelected(motherTrain);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        TripResult result = getItem(position);
        TrainResultViewHolder viewHolder;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.item_train_result, parent, false);
            viewHolder = new TrainResultViewHolder(view);
        } else {
            viewHolder = (TrainResultViewHolder) view.getTag();
        }

        if (result != null) {
            viewHolder.bind(result);
        }
        view.setTag(viewHolder);
        return view;
    }

    /**
     * There is one holder per row view. Its click handlers read the train field, so they act on
     * whichever result was bound last.
     */
    private class TrainResultViewHolder {

        private final TextView transferLabel;

        private final TextView seatsText;

        private final LabeledTextView trainNumberText;

        private final LabeledTextView trainClassText;

        private final LabeledTextView departureText;

        private final LabeledTextView destinationText;

        private final LabeledTextView priceText;

        private final LabeledTextView durationText;

        private final LinearLayout detailsContainer;

        private final CommonButtonLightAccent purchaseButton;

        private TripResult train;
        private boolean expanded;

        private TrainResultViewHolder(View view) {
            transferLabel = view.findViewById(R.id.item_travel_label_transfer);
            seatsText = view.findViewById(R.id.item_travel_seats_available);
            trainNumberText = view.findViewById(R.id.item_travel_train_number_fwd);
            trainClassText = view.findViewById(R.id.item_travel_train_class_fwd);
            departureText = view.findViewById(R.id.item_travel_departure);
            destinationText = view.findViewById(R.id.item_travel_destination);
            priceText = view.findViewById(R.id.item_travel_price);
            // Prices are joined one per line in bind, so up to five price lines can show.
            priceText.setTextMaxLines(5);
            durationText = view.findViewById(R.id.item_travel_time);
            detailsContainer = view.findViewById(R.id.item_travel_container_details);
            purchaseButton = view.findViewById(R.id.item_travel_btn_purchase);
            purchaseButton.setOnClickListener(this::onPurchaseClick);
            CommonButtonLightAccent detailsButton = view.findViewById(R.id.item_travel_btn_details);
            detailsButton.setOnClickListener(this::onDetailsClick);
        }

        /**
         * Adds step 0, then for each later step a transfer view (built from the previous step's
         * arrival and this step's departure) followed by the step itself. Three steps give step,
         * transfer, step, transfer, step. Step 0 is read with no size check, so a result must have
         * at least one step.
         */
        private void populateSteps(LinearLayout container, TripResult result) {
            // Clearing first matters because a recycled row still holds the steps of its previous
            // result.
            container.removeAllViews();
            addStepView(container, result.getStepsCopy().get(0));
            for (int i = 1; i < result.getStepsCopy().size(); i++) {
                addTransferView(container, result.getStepsCopy().get(i - 1), result.getStepsCopy().get(i));
                addStepView(container, result.getStepsCopy().get(i));
            }
        }

        private void addStepView(ViewGroup parent, Trip trip) {
            // Inflated without a parent and attached by addView at the end of the method.
            View stepView = LayoutInflater.from(parent.getContext()).inflate(R.layout.content_step_details, null);

            TripPointDot departureDot = stepView.findViewById(R.id.content_step_details_dot_departure);
            departureDot.setColor(SettingsManager.getInstance().getAccentColor());
            departureDot.setSize(ViewUtils.dpToPx(parent.getContext(), 16));
            departureDot.setLinePlace(TripPointDot.LinePlace.BOTTOM);

            TripPointDot destinationDot = stepView.findViewById(R.id.content_step_details_dot_destination);
            destinationDot.setColor(SettingsManager.getInstance().getAccentColor());
            destinationDot.setSize(ViewUtils.dpToPx(parent.getContext(), 16));
            destinationDot.setLinePlace(TripPointDot.LinePlace.TOP);

            LabeledTextView departureText = stepView.findViewById(R.id.content_step_details_station_departure);
            departureText.setLabel(trip.getDepartureTimeText());
            departureText.setText(trip.fromStation.getName());

            TextView durationText = stepView.findViewById(R.id.content_step_details_duration);
            // Whole hours plus leftover minutes, with any remainder truncated; for example,
            // 9,000,000 ms is 150 minutes and shows as 2h 30m.
            long diffInMs = trip.arrivalDate.getTime() - trip.departureDate.getTime();
            long hour = (diffInMs / 1000 / 60) / 60;
            long minute = (diffInMs / 1000 / 60) % 60;
            durationText.setText(String.format(Locale.getDefault(), "%dh %02dm", hour, minute));

            LabeledTextView destinationText = stepView.findViewById(R.id.content_step_details_station_destination);
            destinationText.setLabel(trip.getArrivalTimeText());
            destinationText.setText(trip.toStation.getName());

            LabeledTextView trainText = stepView.findViewById(R.id.content_step_details_train);
            trainText.setLabel(trip.trainName);

            // The names are joined with commas; an empty list gives an empty text.
            List<String> coachNames = new ArrayList<>(trip.getCoachNames());
            StringBuilder coachNamesSb = new StringBuilder();
            if (coachNames.size() > 0) {
                coachNamesSb.append(coachNames.get(0));
            }
            for (int i = 1; i < coachNames.size(); i++) {
                coachNamesSb.append(", ").append(coachNames.get(i));
            }
            trainText.setText(coachNamesSb.toString());
            trainText.setTextMaxLines(5);

            parent.addView(stepView);
        }

        private void addTransferView(ViewGroup parent, Trip departure, Trip destination) {
            View transferView = LayoutInflater.from(parent.getContext()).inflate(R.layout.content_transfer_details, null);

            LabeledTextView transferDurationText = transferView.findViewById(R.id.content_transfer_details_duration);
            // The wait is the next step's departure minus the previous step's arrival. It is
            // formatted like a step duration, so a 45-minute wait shows as 0h 45m.
            long diffInMs = destination.departureDate.getTime() - departure.arrivalDate.getTime();
            long hour = (diffInMs / 1000 / 60) / 60;
            long minute = (diffInMs / 1000 / 60) % 60;
            transferDurationText.setText(String.format(Locale.getDefault(), "%dh %02dm", hour, minute));

            TripPointDot dot = transferView.findViewById(R.id.content_transfer_details_dot);
            // The transfer dot uses the primary dark color and no connecting line, unlike the
            // accent-colored step dots.
            dot.setColor(SettingsManager.getInstance().getPrimaryDarkColor());
            dot.setSize(ViewUtils.dpToPx(parent.getContext(), 16));
            dot.setLinePlace(TripPointDot.LinePlace.NONE);

            parent.addView(transferView);
        }

        private void onPurchaseClick(View v) {
            TrainResultAdapter.this.onTrainSelected(train);
        }

        /**
         * Sets the view's height to the animator's current int value in pixels and asks for a new
         * layout on every frame.
         */
        private static void setAnimatedHeight(View view, ValueAnimator animator) {
            view.getLayoutParams().height = (Integer) animator.getAnimatedValue();
            view.requestLayout();
        }

        private void bind(TripResult result) {
            train = result;
            // The transfer count is steps minus one; a single-step result hides the label.
            if (result.getStepsCopy().size() > 1) {
                transferLabel.setVisibility(View.VISIBLE);
                transferLabel.setText(transferLabel.getContext().getString(R.string.item_travel_transfers_count, result.getStepsCopy().size() - 1));
            } else {
                transferLabel.setVisibility(View.GONE);
            }
            // With no seat figure this text is hidden; the same value decides below whether
            // purchase is enabled.
            if (result.getMinAvailableSeats() != null) {
                seatsText.setText(seatsText.getContext().getString(R.string.item_travel_seats_count, result.getMinAvailableSeats()));
                seatsText.setVisibility(View.VISIBLE);
            } else {
                seatsText.setVisibility(View.GONE);
            }

            // A recycled row always starts collapsed, matching the zero panel height set further
            // down.
            expanded = false;

            String trainNumber = result.getStepsCopy().get(0).trainName;
            trainNumberText.setText(trainNumber);

            // Seat count per coach class; -1 marks a class whose seat count is not known
            List<String> trainClass = new ArrayList<>();
            Map<String, Integer> classCountMap = new HashMap<>();
            // Only the first step's coaches are counted, and coaches without a class name are
            // skipped. Coaches of the same class with known counts add up, so counts of 20 and 30
            // give that class 50.
            for (TCoach coach : result.getStepsCopy().get(0).coaches) {
                if (coach.className == null) {
                    continue;
                }
                Integer trainClassCount = -1;
                if (coach.isSeatCountKnown()) {
                    Integer seatCount = classCountMap.get(coach.className);
                    if (seatCount == null) {
                        seatCount = 0;
                    }
                    seatCount += coach.getSeatCount();
                    trainClassCount = seatCount;
                }
                classCountMap.put(coach.className, trainClassCount);
            }
            // A positive total shows as the name with its count, for example "name (50)". A -1
            // shows the bare name, and any other value, such as 0, is left out. HashMap iteration
            // order is unspecified, so classes need not appear in coach order.
            for (Map.Entry<String, Integer> entry : classCountMap.entrySet()) {
                if (entry.getValue() > 0) {
                    trainClass.add(entry.getKey() + " ("  + entry.getValue() + ")");
                } else if (entry.getValue() == -1) {
                    trainClass.add(entry.getKey());
                }
            }
            trainClassText.setText(String.join(", ", trainClass));

            departureText.setText(result.getFromStation().getName());
            departureText.setLabel(result.getDepartureTimeText());
            destinationText.setText(result.getToStation().getName());
            destinationText.setLabel(result.getArrivalTimeText());

            // Prices come from the first step's coach prices, one line each: the key, then the
            // amount with the result currency's unit and precision.
            CurrencyFormat currencyFormat = CurrencyFormat.of(result.currency);
            List<String> priceStrings = new ArrayList<>();
            for (Map.Entry<String, Double> entry : result.getStepsCopy().get(0).getCoachPrices().entrySet()) {
                priceStrings.add(entry.getKey() + " " + DateFormatter.formatDecimalWithUnit(entry.getValue(), currencyFormat.getUnit(), currencyFormat.getPrecision()));
            }
            priceText.setText(String.join("\n", priceStrings));

            // durationMinutes is split into hours and zero-padded minutes; for example, 125 gives
            // 2h 05m.
            int hour = result.durationMinutes / 60;
            int minute = result.durationMinutes % 60;
            durationText.setText(String.format(Locale.getDefault(), "%dh %02dm", hour, minute));

            // A height of 0 closes the panel at once; it opens again only through animateExpand.
            detailsContainer.getLayoutParams().height = 0;
            populateSteps(detailsContainer, result);

            // Purchase stays enabled when the seat count is unknown, and is disabled only when it
            // is known and 0 or less.
            purchaseButton.setEnabled(result.getMinAvailableSeats() == null || result.getMinAvailableSeats() > 0);
        }

        /**
         * Each tap flips the flag, so taps alternate between opening and closing.
         */
        private void onDetailsClick(View v) {
            expanded = !expanded;
            animateExpand(detailsContainer, expanded);
        }

        private void animateExpand(View view, boolean expand) {
            // Measures the panel at the container's current width with unbounded height to get its
            // full content height. That height is the end value when opening and the start value
            // when closing.
            view.measure(View.MeasureSpec.makeMeasureSpec(detailsContainer.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int height = view.getMeasuredHeight();

            ValueAnimator animator;
            if (expand) {
                animator = ValueAnimator.ofInt(0, height);
            } else {
                animator = ValueAnimator.ofInt(height, 0);
            }
            // The animation runs 250 ms on an accelerating curve. Its last frame leaves a fixed
            // pixel height, not a wrap-content height.
            animator.setDuration(250);
            animator.setInterpolator(new AccelerateInterpolator());
            animator.addUpdateListener(animation -> setAnimatedHeight(view, animation));
            animator.start();
        }
    }
}
