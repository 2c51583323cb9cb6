/*
 * Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), not the real
 * library, which Maven Central does not serve. Written from its caller App.
 */
package com.google.firebase.crashlytics;

/**
 * There is no Crashlytics backend to send reports to, so a recorded exception goes nowhere; the
 * app keeps its own record of it (App passes it to AuditEvent as well).
 */
public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
    }
}
