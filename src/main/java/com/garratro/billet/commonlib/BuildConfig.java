/*
 * Build constants of the app, as the Android build would generate them.
 */
package com.garratro.billet.commonlib;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.saptco.android.afct";

    private BuildConfig() {
    }
}
