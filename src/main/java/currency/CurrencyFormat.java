/*
 * How amounts of one currency are shown and converted: its ISO code, symbol and number of
 * fraction digits, and the conversions between minor units (as the server counts, e.g. cents) and
 * major units (as the screens show). Digits and symbol come from java.util.Currency; a code it
 * does not know (empty, made up) keeps the code as its symbol and 2 fraction digits.
 * The many factory and getter names are aliases, kept because the screens call each of them.
 */
package currency;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Currency;
import java.util.Locale;

public class CurrencyFormat {
    private static final int DEFAULT_DIGITS = 2;

    private final String code;
    private final String symbol;
    private final int digits;

    private CurrencyFormat(String code) {
        this.code = code == null ? "" : code;
        String sym = this.code;
        int d = DEFAULT_DIGITS;
        try {
            Currency currency = Currency.getInstance(this.code);
            sym = currency.getSymbol(Locale.getDefault());
            if (currency.getDefaultFractionDigits() >= 0) {
                d = currency.getDefaultFractionDigits();
            }
        } catch (IllegalArgumentException ignored) {
        }
        this.symbol = sym;
        this.digits = d;
    }

    public static CurrencyFormat forCode(String code) {
        return new CurrencyFormat(code);
    }

    public static CurrencyFormat forCurrency(String code) {
        return forCode(code);
    }

    public static CurrencyFormat fromCode(String code) {
        return forCode(code);
    }

    public static CurrencyFormat of(String code) {
        return forCode(code);
    }

    public static CurrencyFormat getInstance(String code) {
        return forCode(code);
    }

    /**
     * A train leg keeps the currency code of its prices as its zone id (Trip.getZoneId).
     */
    public static CurrencyFormat forZone(String zoneId) {
        return forCode(zoneId);
    }

    public String getCurrencyCode() {
        return code;
    }

    public String getSymbol() {
        return symbol;
    }

    public String getUnit() {
        return symbol;
    }

    public String symbol() {
        return symbol;
    }

    public int getFractionDigits() {
        return digits;
    }

    public int getDecimals() {
        return digits;
    }

    public int decimals() {
        return digits;
    }

    public int getDigits() {
        return digits;
    }

    public int getPrecision() {
        return digits;
    }

    public int getScale() {
        return digits;
    }

    public int getDecimalPlaces() {
        return digits;
    }

    /**
     * A DecimalFormat pattern with grouping and the currency's fraction digits, e.g. "#,##0.00".
     */
    public String getPattern() {
        StringBuilder sb = new StringBuilder("#,##0");
        if (digits > 0) {
            sb.append('.');
            for (int i = 0; i < digits; i++) {
                sb.append('0');
            }
        }
        return sb.toString();
    }

    private double factor() {
        return Math.pow(10, digits);
    }

    /**
     * Major to minor units, unrounded: 12.34 with 2 digits gives 1234.0.
     */
    public double toMinorUnits(double major) {
        return major * factor();
    }

    public double toMinor(double major) {
        return toMinorUnits(major);
    }

    public double scale(long major) {
        return toMinorUnits(major);
    }

    /**
     * Minor to major units: 1234 with 2 digits gives 12.34.
     */
    public double fromMinorUnits(long minor) {
        return minor / factor();
    }

    public double toMajorUnits(long minor) {
        return fromMinorUnits(minor);
    }

    public double toDecimal(long minor) {
        return fromMinorUnits(minor);
    }

    public double calcCommission(long minor) {
        return fromMinorUnits(minor);
    }

    /**
     * Minor to major units for amounts the server sends as numbers (train ticket amounts, refunds).
     */
    public double convert(double minor) {
        return minor / factor();
    }

    public Double convert(Double minor) {
        return minor == null ? null : convert(minor.doubleValue());
    }

    /**
     * Rounds a major amount to the currency's fraction digits: 2.345 with 2 digits gives 2.35.
     */
    public double round(double major) {
        return BigDecimal.valueOf(major).setScale(digits, RoundingMode.HALF_UP).doubleValue();
    }
}
