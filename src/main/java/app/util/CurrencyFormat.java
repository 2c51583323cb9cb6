/*
 * The conversion the top-up requests use: an amount typed in major units (10.5 SAR) to the minor
 * units the server counts (1050), by the currency's fraction digits. The other way round, for
 * amounts the server sends, is currency.CurrencyFormat.convert.
 */
package app.util;

public class CurrencyFormat {
    private final int digits;

    private CurrencyFormat(String code) {
        this.digits = currency.CurrencyFormat.forCurrency(code).getPrecision();
    }

    public static CurrencyFormat forCurrency(String code) {
        return new CurrencyFormat(code);
    }

    public double convert(double major) {
        return major * Math.pow(10, digits);
    }
}
