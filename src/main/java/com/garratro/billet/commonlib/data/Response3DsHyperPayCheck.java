/*
 * Reply of the HyperPay top-up check: the order number and the checkout id that opens the
 * HyperPay checkout.
 */
package com.garratro.billet.commonlib.data;

import android.text.TextUtils;

public class Response3DsHyperPayCheck {
    public String ordernumber;
    public String checkoutId;

    public Response3DsHyperPayCheck() {
    }

    public String getCheckoutId() {
        return checkoutId;
    }

    public boolean hasCheckoutId() {
        return !TextUtils.isEmpty(checkoutId);
    }
}
