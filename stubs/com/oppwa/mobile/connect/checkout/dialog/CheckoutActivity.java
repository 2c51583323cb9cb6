// A stand-in for the HyperPay/OPPWA mobile SDK's checkout screen (not the real library): no card can
// be charged here, so it answers at once that the shopper cancelled (RESULT_CANCELED, with an aborted
// transaction error).
package com.oppwa.mobile.connect.checkout.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.oppwa.mobile.connect.exception.ErrorCode;
import com.oppwa.mobile.connect.exception.PaymentError;

public class CheckoutActivity extends Activity {
    public static final int RESULT_OK = 100;
    public static final int RESULT_CANCELED = 101;
    public static final int RESULT_ERROR = 102;
    public static final String CHECKOUT_RESULT_TRANSACTION = "com.oppwa.mobile.connect.checkout.dialog.CHECKOUT_RESULT_TRANSACTION";
    public static final String CHECKOUT_RESULT_ERROR = "com.oppwa.mobile.connect.checkout.dialog.CHECKOUT_RESULT_ERROR";
    public static final String CHECKOUT_SETTINGS_ID = "com.oppwa.mobile.connect.checkout.dialog.CHECKOUT_ID";
    public static final String CHECKOUT_SETTINGS_BRANDS = "com.oppwa.mobile.connect.checkout.dialog.PAYMENT_BRANDS";
    public static final String CHECKOUT_SETTINGS_MODE = "com.oppwa.mobile.connect.checkout.dialog.PROVIDER_MODE";
    public static final String CHECKOUT_SETTINGS_RESULT_URL = "com.oppwa.mobile.connect.checkout.dialog.SHOPPER_RESULT_URL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent().putExtra(CHECKOUT_RESULT_ERROR,
                new PaymentError(ErrorCode.ERROR_CODE_TRANSACTION_ABORTED, "cancelled by the shopper", null));
        setResult(RESULT_CANCELED, result);
        finish();
    }
}
