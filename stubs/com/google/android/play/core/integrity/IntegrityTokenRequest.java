/*
 * Stand-in for Google Play Integrity (com.google.android.play:integrity), not the real library,
 * which Maven Central does not serve. Written from its caller PlayIntegrityChecker.
 */
package com.google.android.play.core.integrity;

/** A token request carrying the caller's nonce. */
public final class IntegrityTokenRequest {

    private final String nonce;

    private IntegrityTokenRequest(String nonce) {
        this.nonce = nonce;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private String nonce;

        private Builder() {
        }

        public Builder setNonce(String nonce) {
            this.nonce = nonce;
            return this;
        }

        public IntegrityTokenRequest build() {
            return new IntegrityTokenRequest(nonce);
        }
    }
}
