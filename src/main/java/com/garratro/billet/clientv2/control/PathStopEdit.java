/*
 * A stop field of the two-stop path search on the transit map (app.map.MapFragment): an
 * autocomplete text field that suggests the registry's stops by name, and remembers the stop
 * chosen from the suggestions or set by a marker tap. Typing after a choice drops the stop again.
 * The listener hears when the user starts typing and when a stop name is chosen.
 */
package com.garratro.billet.clientv2.control;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.garratro.billet.commonlib.data.dto.Stop;
import com.saptco.android.afct.R;

import java.util.ArrayList;
import java.util.List;

import app.network.RouteRegistry;

public class PathStopEdit extends LinearLayout {

    public interface OnEditListener {
        void onEditStarted();

        void onStopNameSelected(Stop stop);
    }

    private final AutoCompleteTextView textView;
    /**
     * The app_lang string picks the language in which each stop's name is shown, sorted, matched
     * and written into the field.
     */
    private final String language;
    private Stop stop;
    private OnEditListener listener;
    /**
     * Set by setStop just before it writes the text, so the next afterTextChanged skips clearing
     * the stop and calling the listener.
     */
    private boolean internalChange;

    public PathStopEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        language = context.getString(R.string.app_lang);
        textView = new AutoCompleteTextView(context);
        textView.setSingleLine(true);
        textView.setThreshold(1);
        // Zero width with weight 1 makes the field fill the row.
        textView.setLayoutParams(new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // The flag is reset here, so only the one change made by setStop is skipped and
                // the next typed change is treated as an edit.
                if (internalChange) {
                    internalChange = false;
                    return;
                }
                // Each user edit, not just the first, clears the stop and calls onEditStarted.
                stop = null;
                if (listener != null) {
                    listener.onEditStarted();
                }
            }
        });
        textView.setOnItemClickListener((parent, view, position, id) -> {
            Stop chosen = (Stop) parent.getItemAtPosition(position);
            // The chosen stop goes through setStop, so its name fills the field and the list
            // closes before the listener hears of it.
            setStop(chosen);
            if (listener != null) {
                listener.onStopNameSelected(chosen);
            }
        });
        addView(textView);
    }

    public Stop getStop() {
        return stop;
    }

    public String getText() {
        return textView.getText().toString();
    }

    public void setOnEditListener(OnEditListener listener) {
        this.listener = listener;
    }

    /**
     * Null clears the field.
     */
    public void setStop(Stop stop) {
        this.stop = stop;
        internalChange = true;
        textView.setText(stop == null ? "" : stop.getName(language), false);
        textView.dismissDropDown();
    }

    public void setValues(RouteRegistry registry) {
        List<Stop> stops = new ArrayList<>(registry.getStops());
        // String.valueOf turns a missing name into "null", so the comparison never throws, and
        // such stops sort as if named "null".
        stops.sort((a, b) -> String.valueOf(a.getName(language)).compareTo(String.valueOf(b.getName(language))));
        textView.setAdapter(new StopAdapter(getContext(), stops));
    }

    private class StopAdapter extends ArrayAdapter<Stop> {
        private final List<Stop> all;

        StopAdapter(Context context, List<Stop> stops) {
            // The base adapter gets a copy, which the filter clears and refills, while all keeps
            // the full sorted list so that each new search starts from every stop.
            super(context, android.R.layout.simple_dropdown_item_1line, android.R.id.text1, new ArrayList<>(stops));
            all = stops;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).getName(language));
            return view;
        }

        @NonNull
        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    List<Stop> found = new ArrayList<>();
                    String text = constraint == null ? "" : constraint.toString().toLowerCase();
                    for (Stop s : all) {
                        String name = s.getName(language);
                        // An empty constraint returns every stop; otherwise a stop matches when
                        // its name holds the text anywhere, in any case, so typing "st" matches
                        // both "East Gate" and "Station Road", and a stop with no name in the
                        // language never matches typed text.
                        if (TextUtils.isEmpty(text) || (name != null && name.toLowerCase().contains(text))) {
                            found.add(s);
                        }
                    }
                    FilterResults results = new FilterResults();
                    results.values = found;
                    results.count = found.size();
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Only the adapter's copy is replaced; the full list in all is left as it was.
                    clear();
                    addAll((List<Stop>) results.values);
                    notifyDataSetChanged();
                }

                @Override
                public CharSequence convertResultToString(Object resultValue) {
                    // Picking a suggestion writes the stop's name into the field instead of the
                    // Stop's toString.
                    return ((Stop) resultValue).getName(language);
                }
            };
        }
    }
}
