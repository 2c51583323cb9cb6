/*
 * Lists up to twenty stored train searches and starts one again when its row is tapped. The
 * constructor loads the list once through loadSearches, which reads it from the store with
 * LAST_USED in the query, trims it, marks alternate rows and hands it back to the store. Each row
 * offers two ways to launch. The date button repeats the search with its stored dates. The
 * day-offset button rebuilds the dates as that many days from today. Both stamp lastUsed, pass the
 * search to the store and then call SearchListener.onSearch, which also resolves station names for
 * display.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.garratro.billet.clientv2.control.LabeledTextView;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.data.dto.TrainSavedSearchEntityInfo;
import com.garratro.billet.commonlib.data.dto.TrainSavedSearch;
import com.garratro.billet.commonlib.data.dtotrain.Station;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.saptco.android.afct.R;

import app.search.TripSearchFragment;

import java.util.Date;
import java.util.List;

public final class SavedSearchAdapter extends ArrayAdapter<TrainSavedSearch> {

    private final SearchListener listener;
    /**
     * Language code from the app resources, used to pick localized station names.
     */
    private final String lang;
    // To highlight every other row
    private final int highlightColor;

    public interface SearchListener {
        void onSearch(String departureId, String destinationId, Date departureDate, Date backdate);

        // Query station by ID
        Station findStation(String id);
    }

    public SavedSearchAdapter(@NonNull final Context context, @NonNull final SearchListener listener) {
        super(context, R.layout.item_train_saved_search, loadSearches());
        this.listener = listener;
        lang = context.getString(R.string.app_lang);
        // Keeps the accent hue at alpha 0x10, about 6% opacity; an accent of rgb(200, 30, 40)
        // gives argb(16, 200, 30, 40).
        highlightColor = Color.argb(0x10,
                Color.red(SettingsManager.getInstance().getAccentColor()),
                Color.green(SettingsManager.getInstance().getAccentColor()),
                Color.blue(SettingsManager.getInstance().getAccentColor()));
    }

    // At most 20 saved searches are kept and displayed
    private static List<TrainSavedSearch> loadSearches() {
        List<TrainSavedSearch> savedSearches = App.getBoxStore().boxFor(TrainSavedSearch.class).query().orderDesc(TrainSavedSearchEntityInfo.lastUsedProperty).build().find();
        // With 25 searches fetched, subList keeps positions 0 to 19 as a view backed by the
        // fetched list.
        if (savedSearches.size() > 20) {
            savedSearches = savedSearches.subList(0, 20);
            // Leave only 20 searches in the database
            for (TrainSavedSearch ts : savedSearches) {
                ts.id = 0;
            }
            App.getBoxStore().boxFor(TrainSavedSearch.class).removeAll();
        }
        // For highlighting every other row
        for (int i = 0; i < savedSearches.size(); i++) {
            // Indexes 0, 2, 4 and so on get isEven true, which bind turns into the highlight
            // background.
            savedSearches.get(i).isEven = i % 2 == 0;
        }
        // The trimmed and flagged list goes back to the same box through put before the adapter
        // receives it.
        App.getBoxStore().boxFor(TrainSavedSearch.class).put(savedSearches);
        return savedSearches;
    }

    @NonNull
    @Override
    public View getView(final int position, final View convertView, @NonNull final ViewGroup parent) {
        final View view;
        final SavedSearchViewHolder holder;
        if (convertView == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.item_train_saved_search, parent, false);
            holder = new SavedSearchViewHolder(view);
        } else {
            view = convertView;
            // A recycled view carries its holder in its tag, which is set on every getView call.
            holder = (SavedSearchViewHolder) convertView.getTag();
        }
        holder.bind(getItem(position));
        view.setTag(holder);
        return view;
    }

    private class SavedSearchViewHolder {
        private final RelativeLayout rootLayout;
        private final LabeledTextView departureView;
        private final LabeledTextView destinationView;
        private final CommonButtonLightAccent dateButton;
        private final CommonButtonLightAccent diffButton;
        private final TextView backView;
        private final LinearLayout backContainer;
        private TrainSavedSearch search;

        SavedSearchViewHolder(final View convertView) {
            rootLayout = convertView.findViewById(R.id.item_tss_root);
            departureView = convertView.findViewById(R.id.item_tss_departure);
            destinationView = convertView.findViewById(R.id.item_tss_destination);
            dateButton = convertView.findViewById(R.id.item_tss_btn_date);
            diffButton = convertView.findViewById(R.id.item_tss_btn_diff);
            backView = convertView.findViewById(R.id.item_tss_back);
            backContainer = convertView.findViewById(R.id.item_tss_back_container);
            View stripeView = convertView.findViewById(R.id.item_tss_stripe);
            stripeView.setBackgroundColor(SettingsManager.getInstance().getAccentColor());
        }

        /**
         * Built once per holder. Each reads the search field at click time, so after rebinding it
         * acts on the newly bound search.
         */
        final View.OnClickListener searchClickListener = this::onSearchClick;
        final View.OnClickListener dateClickListener = this::onDateClick;

        private void onSearchClick(View view) {
            // Launches with the stored departure and back dates unchanged.
            search.lastUsed = new Date().getTime();
            App.getBoxStore().boxFor(TrainSavedSearch.class).put(search);
            listener.onSearch(search.departureId, search.destinationId, search.departureDate, search.backDate);
        }

        private void onDateClick(View view) {
            // diffDeparture is taken as whole days from now, so 3 gives now plus 259,200,000 ms.
            // The 24L literal keeps the product in long; 25 days in milliseconds, 2,160,000,000,
            // would already exceed the int limit.
            Date departureDate = new Date(new Date().getTime() + search.diffDeparture * 24L * 60 * 60 * 1000);
            Date backDate = null;
            // A return date is computed only when the saved search has one; otherwise null is
            // passed as the back date.
            if (search.backDate != null) {
                backDate = new Date(new Date().getTime() + search.diffBack * 24L * 60 * 60 * 1000);
            }
            search.lastUsed = new Date().getTime();
            App.getBoxStore().boxFor(TrainSavedSearch.class).put(search);
            listener.onSearch(search.departureId, search.destinationId, departureDate, backDate);
        }


        void bind(TrainSavedSearch item) {
            search = item;
            if (item.isEven) {
                rootLayout.setBackgroundColor(highlightColor);
            } else {
                rootLayout.setBackgroundColor(Color.TRANSPARENT);
            }
            // findStation may return null, and then the field is cleared.
            Station departure = listener.findStation(item.departureId);
            if (departure != null) {
                departureView.setText(departure.getLocalizedName(lang));
            } else {
                departureView.setText("");
            }
            Station destination = listener.findStation(item.destinationId);
            if (destination != null) {
                destinationView.setText(destination.getLocalizedName(lang));
            } else {
                destinationView.setText("");
            }
            dateButton.setText(DateFormatter.formatLocalDate(item.departureDate));
            dateButton.setOnClickListener(searchClickListener);
            dateButton.setBgColor(Color.parseColor("#F8F8F8"));

            // The plural form is chosen by diffDeparture, and the same number fills the
            // placeholder, so 1 and 5 days can use different wording.
            String diff = diffButton.getContext().getResources().getQuantityString(R.plurals.days, item.diffDeparture, item.diffDeparture);
            diffButton.setText(diff);
            diffButton.setOnClickListener(dateClickListener);
            diffButton.setBgColor(Color.parseColor("#F8F8F8"));

            // Without a back date the text is the not_set string. The container is made invisible
            // rather than gone, so the row keeps its height.
            String date = item.backDate == null ? backView.getContext().getString(R.string.not_set) : TripSearchFragment.formatDate(item.backDate, backView.getContext().getString(R.string.app_lang));
            backView.setText(date);
            if (item.backDate == null) {
                backContainer.setVisibility(View.INVISIBLE);
            } else {
                backContainer.setVisibility(View.VISIBLE);
            }
        }
    }
}
