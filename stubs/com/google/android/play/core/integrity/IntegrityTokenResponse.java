/*
 * Stand-in for Google Play Integrity (com.google.android.play:integrity), not the real library,
 * which Maven Central does not serve. Written from its caller PlayIntegrityChecker.
 */
package com.google.android.play.core.integrity;

/**
 * A successful answer, holding the encrypted token. This stand-in's IntegrityManager never
 * succeeds, so nothing creates one.
 */
public abstract class IntegrityTokenResponse {

    public abstract String token();
}
