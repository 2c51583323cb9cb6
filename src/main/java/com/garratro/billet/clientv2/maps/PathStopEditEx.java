/*
 * Provides a stop picker laid out as a row: a marker icon, an autocomplete text field that
 * suggests stops, and a clear button. The marker art and the role given to a chosen stop depend on
 * a stopType read from XML. Type 1 uses the A markers and the START role, type 2 the B markers,
 * and any other value the plain markers; every type other than 1 gets the END role. Picking a
 * suggestion goes through setStop, which sets the text and role and shows the coloured marker.
 * Typing afterwards clears the selection and notifies the listener. An internalChange flag tells
 * the text watcher which edits came from setStop.
 */
package com.garratro.billet.clientv2.maps;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garratro.billet.commonlib.control.ImageButtonAccent;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.saptco.android.afct.R;


import app.trip.leg.RouteHost;
import app.trip.leg.Stop3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PathStopEditEx extends LinearLayout {
    /**
     * Stays 0 when attrs is null; in that case no marker images are set and a selected stop gets
     * the END role.
     */
    private int stopType;
    private final ImageView markerView;
    private final AutoCompleteTextView textView;
    private final String language;
    /**
     * Set just before setStop changes the text, so the next afterTextChanged skips its reset and
     * clears the flag.
     */
    private boolean internalChange = false;
    /**
     * The current selection; a stop's role is put back to NORMAL whenever it stops being selected.
     */
    private Stop3 stop;
    private StopEditListener editListener;

    public interface StopEditListener {
        void onStopSelected(Stop3 stop);
        void onTextCleared();
    }


    public PathStopEditEx(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PathStopEditEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);

        int iconSize = ViewUtils.dpToPx(context, 24);
        int margins = ViewUtils.dpToPx(context, 4);

        language = context.getString(R.string.app_lang);

        FrameLayout container = new FrameLayout(context);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(margins, margins, margins, margins);
        params.gravity = Gravity.CENTER_VERTICAL;
        container.setLayoutParams(params);

        ImageView unselectedView = new ImageView(context);
        markerView = new ImageView(context);

        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(iconSize, iconSize);
        unselectedView.setLayoutParams(iconParams);
        markerView.setLayoutParams(iconParams);

        unselectedView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        markerView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // The coloured marker sits hidden and transparent over the grey one until a stop is
        // chosen.
        markerView.setVisibility(View.INVISIBLE);
        markerView.setAlpha(0.0f);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PathStopEdit);

            stopType = a.getInt(R.styleable.PathStopEdit_stopType, 0);
            if (stopType == 1) {
                unselectedView.setImageResource(R.mipmap.marker_stop_a_grey);
                markerView.setImageResource(R.mipmap.marker_stop_a);
            } else if (stopType == 2) {
                unselectedView.setImageResource(R.mipmap.marker_stop_b_grey);
                markerView.setImageResource(R.mipmap.marker_stop_b);
            } else {
                unselectedView.setImageResource(R.mipmap.marker_stop_normal);
                markerView.setImageResource(R.mipmap.marker_stop_selected);
            }
            // A TypedArray must be recycled once read.
            a.recycle();
        }

        container.addView(unselectedView);
        container.addView(markerView);

        addView(container);

        // Zero width with weight 1 lets the text field take all the space left between the marker
        // and the button.
        LayoutParams textParams = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.leftMargin = margins;
        textParams.rightMargin = margins;
        textParams.weight = 1;
        textParams.gravity = Gravity.CENTER_VERTICAL;

        textView = new AutoCompleteTextView(context);
        textView.setLayoutParams(textParams);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setMaxLines(1);
        textView.setLines(1);
        textView.setSingleLine(true);
        // Suggestions appear after three typed characters; setThreshold can change this.
        textView.setThreshold(3);

        textView.setImportantForAutofill(IMPORTANT_FOR_AUTOFILL_NO);
        // The visible-password variation keeps the keyboard from offering word suggestions for
        // stop names.
        textView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

        // Listeners are not attached in the layout editor preview.
        if (!isInEditMode()) {
            textView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    ViewUtils.debugPrint("afterTextChanged, internal: " + internalChange);
                    // text set by setStop itself must not reset the selection
                    if (internalChange) {
                        internalChange = false;
                        return;
                    }
                    // A user edit while a stop is selected drops the selection: the stop returns
                    // to NORMAL, the marker fades out and onTextCleared is called. With no stop
                    // selected, typing only filters suggestions.
                    if (stop != null) {
                        stop.setState(Stop3.State.NORMAL);
                        stop = null;
                        ViewUtils.fadeToVisibility(markerView, View.INVISIBLE);
                        if (editListener != null) {
                            editListener.onTextCleared();
                        }
                    }
                }
            });

            textView.setOnItemClickListener(itemClickListener);
        }

        addView(textView);

        int buttonSize = ViewUtils.dpToPx(context, 32);

        params = new LayoutParams(buttonSize, buttonSize);
        params.gravity = Gravity.CENTER_VERTICAL;

        ImageButtonAccent clearButton = new ImageButtonAccent(context);

        clearButton.setImageResource(R.drawable.ic_close_black_24dp);
        clearButton.setPadding(margins, margins, margins, margins);
        clearButton.setLayoutParams(params);

        if (!isInEditMode()) {
            clearButton.setOnClickListener(this::clearText);
        }

        addView(clearButton);

    }

    private void clearText(View view) {
        // The flag is forced false so the empty text counts as a user edit. If a stop is selected,
        // the watcher then clears it and calls onTextCleared.
        internalChange = false;
        textView.setText("");
    }

    /**
     * Orders stops by their name in the app language; used to sort the suggestion list.
     */
    private int compareByName(Stop3 first, Stop3 second) {
        String name1 = first.getLocalizedName(language);
        String name2 = second.getLocalizedName(language);
        return name1.compareTo(name2);
    }

    public Stop3 getStop() {
        return stop;
    }

    public String getText() {
        return textView.getText().toString();
    }

    public AutoCompleteTextView getTextView() {
        return textView;
    }

    public void hideSuggestions() {
        textView.dismissDropDown();
    }

    public void setOnEditListener(StopEditListener listener) {
        this.editListener = listener;
    }

    /**
     * There are four cases. The same stop again toggles it off by recursing with null. A different
     * stop replaces the old one, which returns to NORMAL, and the marker stays visible. Null
     * clears the text, role and marker. A stop with none selected sets the text and role and fades
     * the marker in. The flag is set before each setText so the watcher does not undo the change,
     * and null with nothing selected returns without touching the text.
     */
    public void setStop(Stop3 newStop) {
        if (stop != null) {
            if (newStop != null) {
                if (!stop.equals(newStop)) {
                    internalChange = true;
                    textView.setText(newStop.getLocalizedName(language), false);
                    stop.setState(Stop3.State.NORMAL);
                    newStop.setState(stopType == 1 ? Stop3.State.START : Stop3.State.END);
                    stop = newStop;
                } else {
                    // selecting the same stop again clears the selection
                    setStop(null);
                }
            } else {
                internalChange = true;
                textView.setText("");
                stop.setState(Stop3.State.NORMAL);
                stop = null;
                ViewUtils.fadeToVisibility(markerView, View.INVISIBLE);
            }
        } else {
            if (newStop == null) {
                return;
            }
            this.stop = newStop;
            internalChange = true;
            textView.setText(newStop.getLocalizedName(language), false);
            this.stop.setState(stopType == 1 ? Stop3.State.START : Stop3.State.END);
            ViewUtils.fadeToVisibility(markerView, View.VISIBLE);
        }
    }

    public void setThreshold(int threshold) {
        textView.setThreshold(threshold);
    }

    /**
     * Collections.sort orders the list returned by getStops in place. A new adapter is then
     * installed and any selection is cleared.
     */
    public void setValues(RouteHost routeHost) {
        List<Stop3> stops = routeHost.getStops();
        Collections.sort(stops, this::compareByName);
        StopSuggestAdapter adapter = new StopSuggestAdapter(getContext(), stops);
        textView.setAdapter(adapter);
        setStop(null);
    }

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // setStop runs before the listener is called, so the listener sees the stop already
            // selected with its role set.
            Stop3 stop = (Stop3) (textView.getAdapter().getItem(position));
            setStop(stop);
            if (editListener != null) {
                editListener.onStopSelected(stop);
            }
        }
    };

    private class StopSuggestAdapter extends ArrayAdapter<Stop3> {
        private SuggestFilter filter;
        /**
         * The full sorted list is kept apart from the adapter's own contents, which each filter
         * pass replaces with the matching stops.
         */
        private final List<Stop3> stops;

        public StopSuggestAdapter(Context context, List<Stop3> allStops) {
            // The list-less super constructor gives the adapter its own list, filled by copying
            // below, so clear() in publishResults never empties stops. getView inflates its own
            // dropdown row, so the layout passed here is not used to draw rows.
            super(context, android.R.layout.simple_list_item_1, android.R.id.text1);
            this.stops = allStops;
            addAll(allStops);
        }

        @Override
        public Filter getFilter() {
            // The filter is created on first request and reused afterwards.
            if (filter == null) {
                filter = new SuggestFilter();
            }
            return filter;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Reuses recycled rows and shows the stop name in the app language.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
            }
            TextView textView = convertView.findViewById(android.R.id.text1);
            textView.setText(getItem(position).getLocalizedName(language));
            return convertView;
        }

        private class SuggestFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                if (TextUtils.isEmpty(constraint)) {
                    results.values = stops;
                    results.count = stops.size();
                } else {
                    List<Stop3> filteredList = new ArrayList<>();
                    final String lowerCase = constraint.toString().toLowerCase();
                    for (Stop3 stop : stops) {
                        if (stop.matches(lowerCase)) {
                            filteredList.add(stop);
                        }
                    }
                    results.values = filteredList;
                    results.count = filteredList.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the main thread and swaps the adapter contents for the result; addAll
                // notifies the view so the dropdown updates.
                clear();
                if (results.values != null) {
                    addAll((List) results.values);
                }
            }
        }
    }

}
