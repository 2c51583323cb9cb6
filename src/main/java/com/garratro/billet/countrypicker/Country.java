/*
 * One country of the picker: ISO code, name in the current language and international dial code
 * ("+966").
 */
package com.garratro.billet.countrypicker;

public class Country {
    private final String code;
    private final String name;
    private final String dialCode;
    private final int flagResId;

    public Country(String code, String name, String dialCode, int flagResId) {
        this.code = code;
        this.name = name;
        this.dialCode = dialCode;
        this.flagResId = flagResId;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getDialCode() {
        return dialCode;
    }

    /** The flag drawable, or 0 when the app ships none for this country. */
    public int getFlagResId() {
        return flagResId;
    }

    @Override
    public String toString() {
        return name;
    }
}
