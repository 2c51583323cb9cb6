/*
 * Stand-in for Google Play Integrity (com.google.android.play:integrity), not the real library,
 * which Maven Central does not serve. Written from its caller PlayIntegrityChecker.
 */
package com.google.android.play.core.integrity;

import com.google.android.gms.tasks.Task;

/** Asks for an integrity token; see IntegrityManagerFactory for what this stand-in answers. */
public interface IntegrityManager {

    Task<IntegrityTokenResponse> requestIntegrityToken(IntegrityTokenRequest request);
}
