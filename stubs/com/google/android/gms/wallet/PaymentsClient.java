/*
 * Stand-in for play-services-wallet's PaymentsClient (not served), not the real library. Billing
 * cannot be had here: every payment request is answered as not paid (cancelled).
 */
package com.google.android.gms.wallet;

import android.app.Activity;

public class PaymentsClient {

    /** Asks for payment data; the stand-in never pays and answers Activity.RESULT_CANCELED. */
    public int loadPaymentData(String requestJson) {
        return Activity.RESULT_CANCELED;
    }
}
