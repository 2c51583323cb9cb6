// A stand-in for the HyperPay/OPPWA mobile SDK (not the real library): the provider modes.
package com.oppwa.mobile.connect.provider;

public final class Connect {
    private Connect() {
    }

    public enum ProviderMode {
        TEST,
        LIVE
    }
}
