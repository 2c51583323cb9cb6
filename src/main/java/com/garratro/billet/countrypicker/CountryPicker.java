/*
 * The list of countries with their dial codes: every ISO region the phone number library knows,
 * named in the current language and sorted by name. Flags are drawables named flag_<iso> when the
 * app ships them.
 */
package com.garratro.billet.countrypicker;

import android.content.Context;

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CountryPicker {
    private static List<Country> countries;

    private final Context context;

    public CountryPicker(Context context) {
        this.context = context;
    }

    public static class Builder {
        private Context context;

        public Builder() {
        }

        public Builder with(Context context) {
            this.context = context;
            return this;
        }

        public CountryPicker build() {
            return new CountryPicker(context);
        }
    }

    /** All countries, built once per process. */
    public synchronized List<Country> getAllCountries() {
        if (countries == null) {
            Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            PhoneNumberUtil util = PhoneNumberUtil.createInstance(app);
            List<Country> list = new ArrayList<>();
            for (String iso : util.getSupportedRegions()) {
                String name = new Locale("", iso).getDisplayCountry();
                int flag = app.getResources().getIdentifier("flag_" + iso.toLowerCase(Locale.ROOT), "drawable", app.getPackageName());
                list.add(new Country(iso, name, "+" + util.getCountryCodeForRegion(iso), flag));
            }
            Collator collator = Collator.getInstance();
            Collections.sort(list, (a, b) -> collator.compare(a.getName(), b.getName()));
            countries = list;
        }
        return countries;
    }

    /** The country with this ISO code (upper case), or null. */
    public Country getCountryByIso(String iso) {
        if (iso == null) {
            return null;
        }
        for (Country country : getAllCountries()) {
            if (country.getCode().equalsIgnoreCase(iso)) {
                return country;
            }
        }
        return null;
    }

    /**
     * The country whose dial code is the longest prefix of the digits, e.g. "9665..." gives Saudi
     * Arabia; null when none matches. Of the regions sharing a dial code, the library's main
     * region wins.
     */
    public Country findCountryByNumber(String digits) {
        if (digits == null || digits.isEmpty()) {
            return null;
        }
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        PhoneNumberUtil util = PhoneNumberUtil.createInstance(app);
        for (int len = Math.min(3, digits.length()); len > 0; len--) {
            int code;
            try {
                code = Integer.parseInt(digits.substring(0, len));
            } catch (NumberFormatException e) {
                return null;
            }
            String region = util.getRegionCodeForCountryCode(code);
            if (!PhoneNumberUtil.REGION_CODE_FOR_NON_GEO_ENTITY.equals(region) && !"ZZ".equals(region)) {
                return getCountryByIso(region);
            }
        }
        return null;
    }
}
