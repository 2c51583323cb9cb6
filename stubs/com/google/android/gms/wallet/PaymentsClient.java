/*
 * Stand-in for play-services-wallet's PaymentsClient (not served), not the real library. Billing
 * cannot be had here: every payment request is answered as not paid, the way the library answers
 * where Google Pay is not available (an error result).
 */
package com.google.android.gms.wallet;

public class PaymentsClient {

    /** Asks for payment data; the stand-in never pays and answers AutoResolveHelper.RESULT_ERROR. */
    public int loadPaymentData(String requestJson) {
        return AutoResolveHelper.RESULT_ERROR;
    }
}
