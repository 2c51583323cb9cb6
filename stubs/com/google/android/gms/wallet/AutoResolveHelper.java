/* Stand-in for play-services-wallet's AutoResolveHelper (not served): its result code only, not the real library. */
package com.google.android.gms.wallet;

public final class AutoResolveHelper {
    public static final int RESULT_ERROR = 1;

    private AutoResolveHelper() {
    }
}
