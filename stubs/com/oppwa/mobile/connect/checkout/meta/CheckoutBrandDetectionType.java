// A stand-in for the HyperPay/OPPWA mobile SDK (not the real library): how the card brand is detected.
package com.oppwa.mobile.connect.checkout.meta;

public enum CheckoutBrandDetectionType {
    REGEX,
    BINLIST
}
