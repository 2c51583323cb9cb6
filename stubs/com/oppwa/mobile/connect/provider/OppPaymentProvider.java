// A stand-in for the HyperPay/OPPWA mobile SDK (not the real library): the payment provider; it only
// keeps the 3-D Secure listener, since no payment can be made through this stand-in.
package com.oppwa.mobile.connect.provider;

import android.content.Context;

public class OppPaymentProvider {
    private ThreeDSWorkflowListener threeDSWorkflowListener;

    public OppPaymentProvider(Context context, Connect.ProviderMode providerMode) {
    }

    public void setThreeDSWorkflowListener(ThreeDSWorkflowListener listener) {
        this.threeDSWorkflowListener = listener;
    }
}
