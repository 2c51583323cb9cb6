/*
 * Stand-in for Google Play Integrity (com.google.android.play:integrity), not the real library,
 * which Maven Central does not serve. Written from its caller PlayIntegrityChecker.
 */
package com.google.android.play.core.integrity;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;

/**
 * The failure of a token request. As an ApiException its message starts with the error code and
 * a colon ("-1: ..."), the form PlayIntegrityChecker reads to tell transient errors apart.
 */
public class IntegrityServiceException extends ApiException {

    IntegrityServiceException(int errorCode, String message) {
        super(new Status(errorCode, "Integrity API error (" + errorCode + "): " + message));
    }
}
