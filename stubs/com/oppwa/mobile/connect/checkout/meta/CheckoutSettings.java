// A stand-in for the HyperPay/OPPWA mobile SDK (not the real library): the checkout's settings and the
// intent that opens the stand-in checkout screen.
package com.oppwa.mobile.connect.checkout.meta;

import android.content.Context;
import android.content.Intent;

import com.oppwa.mobile.connect.checkout.dialog.CheckoutActivity;
import com.oppwa.mobile.connect.provider.Connect;

import java.util.ArrayList;
import java.util.Set;

/**
 * The intent carries only the checkout ID, brands, provider mode and result URL, so the amount,
 * 3-D Secure web view, brand detection and locale settings are stored but never used, unlike in
 * the SDK.
 */
public class CheckoutSettings {
    private final String checkoutId;
    private final Set<String> paymentBrands;
    private final Connect.ProviderMode providerMode;
    private boolean totalAmountRequired;
    private boolean webViewEnabledFor3DSecure;
    private CheckoutBrandDetectionType brandDetectionType = CheckoutBrandDetectionType.REGEX;
    private String locale;
    private String shopperResultUrl;

    public CheckoutSettings(String checkoutId, Set<String> paymentBrands, Connect.ProviderMode providerMode) {
        this.checkoutId = checkoutId;
        this.paymentBrands = paymentBrands;
        this.providerMode = providerMode;
    }

    public CheckoutSettings setTotalAmountRequired(boolean required) {
        this.totalAmountRequired = required;
        return this;
    }

    public CheckoutSettings setWebViewEnabledFor3DSecure(boolean enabled) {
        this.webViewEnabledFor3DSecure = enabled;
        return this;
    }

    public CheckoutSettings setBrandDetectionType(CheckoutBrandDetectionType type) {
        this.brandDetectionType = type;
        return this;
    }

    public CheckoutSettings setLocale(String locale) {
        this.locale = locale;
        return this;
    }

    public CheckoutSettings setShopperResultUrl(String url) {
        this.shopperResultUrl = url;
        return this;
    }

    public Intent createCheckoutActivityIntent(Context context) {
        return new Intent(context, CheckoutActivity.class)
                .putExtra(CheckoutActivity.CHECKOUT_SETTINGS_ID, checkoutId)
                .putStringArrayListExtra(CheckoutActivity.CHECKOUT_SETTINGS_BRANDS, new ArrayList<>(paymentBrands))
                .putExtra(CheckoutActivity.CHECKOUT_SETTINGS_MODE, providerMode.name())
                .putExtra(CheckoutActivity.CHECKOUT_SETTINGS_RESULT_URL, shopperResultUrl);
    }
}
