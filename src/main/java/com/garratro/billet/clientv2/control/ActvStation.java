/*
 * Station field: a small label above a text field that completes station names from the list
 * given to setItems. Picking a suggestion (or setItem) makes it the chosen station; typing
 * clears the choice until a suggestion is picked again.
 */
package com.garratro.billet.clientv2.control;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garratro.billet.commonlib.data.dtotrain.Station;

import java.util.ArrayList;
import java.util.List;

public class ActvStation extends LinearLayout {

    /**
     * Only one attribute is asked for, so index 0 of the styled array read in the constructor is
     * the XML hint, which is shown as the label text rather than as the input's own hint.
     */
    private static final int[] ATTRS = {android.R.attr.hint};

    private final TextView labelView;
    private final AutoCompleteTextView inputView;
    private final List<Station> stations = new ArrayList<>();
    private Station item;
    /**
     * True only while setItem writes the field text, so that the text watcher can tell this change
     * from typing and keep the station setItem has just stored.
     */
    private boolean settingText = false;

    public ActvStation(Context context) {
        this(context, null);
    }

    public ActvStation(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        labelView = new TextView(context);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        inputView = new AutoCompleteTextView(context);
        inputView.setSingleLine(true);
        // With a threshold of 1, suggestions open after the first typed character.
        inputView.setThreshold(1);
        addView(labelView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(inputView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        if (attrs != null) {
            // The hint is read before recycling, and only when attributes were given; a view built
            // in code keeps an empty label until setLabel is called.
            android.content.res.TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
            CharSequence hint = a.getText(0);
            a.recycle();
            labelView.setText(hint);
        }
        inputView.setOnItemClickListener((parent, view, position, id) ->
                item = (Station) parent.getItemAtPosition(position));
        inputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any text change made outside setItem, down to a single typed letter, drops the
                // chosen station, so getItem returns null until a suggestion is picked again.
                if (!settingText) {
                    item = null;
                }
            }
        });
    }

    /**
     * The stations offered as suggestions, shown by their names.
     */
    public void setItems(List<Station> items) {
        // The list given is copied into the field's own list, and the new adapter is built on that
        // list.
        stations.clear();
        stations.addAll(items);
        // Only the row text is replaced by the name; matching and the text written into the field
        // on a pick go through the adapter's default filter, which works on each Station's
        // toString.
        inputView.setAdapter(new ArrayAdapter<Station>(getContext(), android.R.layout.simple_dropdown_item_1line, stations) {
            @Override
            public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setText(getItem(position).name);
                return view;
            }
        });
    }

    /**
     * The chosen station, or null while none is chosen.
     */
    public Station getItem() {
        return item;
    }

    public void setItem(Station station) {
        item = station;
        settingText = true;
        // Passing false as the second argument writes the text without filtering, so no suggestion
        // list opens; a null station empties the field.
        inputView.setText(station == null ? "" : station.name, false);
        settingText = false;
    }

    public void setLabel(CharSequence label) {
        labelView.setText(label);
    }

    public void setLabelGravity(int gravity) {
        labelView.setGravity(gravity);
        // Both the label and the input get the gravity, not the label alone.
        inputView.setGravity(gravity);
    }

    public void setDropDownWidth(int width) {
        inputView.setDropDownWidth(width);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // LinearLayout does not pass the enabled state on to its children, so the input is
        // switched here and the whole field is drawn at half alpha while disabled.
        inputView.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.5f);
    }
}
