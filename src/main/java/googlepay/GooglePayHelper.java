/*
 * Builds a Google Pay request for a final price and posts the returned result code on the default
 * EventBus. A GooglePayResultEvent posted here carries no intent, so subscribers get only the
 * code.
 */
package googlepay;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.wallet.PaymentsClient;

import java.util.Locale;

import currency.CurrencyFormat;
import events.GooglePayResultEvent;

import org.greenrobot.eventbus.EventBus;

/** Creates the Google Pay client and requests a payment; the result is posted as a GooglePayResultEvent. */
public final class GooglePayHelper {

    private GooglePayHelper() {
    }

    public static PaymentsClient createPaymentsClient(FragmentActivity activity) {
        return new PaymentsClient();
    }

    public static void requestPayment(FragmentActivity activity, PaymentsClient client, double price, CurrencyFormat format) {
        // Locale.US keeps a dot as the decimal separator whatever the device locale, and %.2f
        // rounds to two places, so a price of 12.5 becomes "12.50" and 3.456 becomes "3.46"; the
        // currency code comes from the given CurrencyFormat.
        String request = String.format(Locale.US,
                "{\"apiVersion\":2,\"apiVersionMinor\":0,\"transactionInfo\":{\"totalPriceStatus\":\"FINAL\",\"totalPrice\":\"%.2f\",\"currencyCode\":\"%s\"}}",
                price, format.getCurrencyCode());
        int resultCode = client.loadPaymentData(request);
        EventBus.getDefault().post(new GooglePayResultEvent(resultCode, null));
    }
}
