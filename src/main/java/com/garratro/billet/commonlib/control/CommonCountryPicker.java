/*
 * A country field: shows the chosen country with its dial code and, when tapped, a list of all
 * countries to pick from. A pick sets the field and goes to the OnSelectListener.
 */
package com.garratro.billet.commonlib.control;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;

import com.garratro.billet.countrypicker.Country;
import com.garratro.billet.countrypicker.CountryPicker;

import java.util.List;

/**
 * Showing and picking share one path: setCountry writes the text and the leading flag, and the
 * dialog's item handler calls it before the listener, so the listener sees the field already
 * updated. The chosen Country is kept for getCountry, and a tap reaches showPicker through the
 * click listener set in the constructor.
 */
public class CommonCountryPicker extends AppCompatTextView {
    public interface OnSelectListener {
        void onSelect(Country country);
    }

    private OnSelectListener listener;
    private Country country;

    public CommonCountryPicker(Context context) {
        this(context, null);
    }

    public CommonCountryPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 48 dp converted to pixels by the screen density, for example 144 px at density 3.0.
        setMinHeight((int) (48 * context.getResources().getDisplayMetrics().density));
        setGravity(android.view.Gravity.CENTER_VERTICAL);
        // The one-argument setTextSize takes its value in sp.
        setTextSize(18);
        setOnClickListener(v -> showPicker());
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
    }

    public Country getCountry() {
        return country;
    }

    /** Shows the country without telling the listener. */
    public void setCountry(Country country) {
        this.country = country;
        // A null country clears both the text and the flag, since resource 0 means no drawable.
        setText(country == null ? "" : country.getName() + " (" + country.getDialCode() + ")");
        setCompoundDrawablesRelativeWithIntrinsicBounds(country == null ? 0 : country.getFlagResId(), 0, 0, 0);
    }

    public void showPicker() {
        // A fresh list is built on each tap, and names keeps its order, so the dialog's which
        // index maps straight back into countries.
        final List<Country> countries = new CountryPicker(getContext()).getAllCountries();
        String[] names = new String[countries.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = countries.get(i).getName() + " (" + countries.get(i).getDialCode() + ")";
        }
        new AlertDialog.Builder(getContext())
                .setItems(names, (dialog, which) -> {
                    setCountry(countries.get(which));
                    if (listener != null) {
                        listener.onSelect(countries.get(which));
                    }
                })
                .show();
    }
}
