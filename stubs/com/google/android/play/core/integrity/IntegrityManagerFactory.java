/*
 * Stand-in for Google Play Integrity (com.google.android.play:integrity), not the real library,
 * which Maven Central does not serve. Written from its caller PlayIntegrityChecker.
 */
package com.google.android.play.core.integrity;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Gives an IntegrityManager whose every token request fails with a permanent error: without the
 * Play Store there is no integrity service, so no verdict ever passes and the app's own
 * integrity levels decide what follows.
 */
public class IntegrityManagerFactory {

    /** The error code of a request made where the Integrity API is not available. */
    private static final int API_NOT_AVAILABLE = -1;

    private IntegrityManagerFactory() {
    }

    public static IntegrityManager create(Context context) {
        return new IntegrityManager() {
            @Override
            public Task<IntegrityTokenResponse> requestIntegrityToken(IntegrityTokenRequest request) {
                return Tasks.forException(new IntegrityServiceException(API_NOT_AVAILABLE,
                        "Integrity API is not available."));
            }
        };
    }
}
