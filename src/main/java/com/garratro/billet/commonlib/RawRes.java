/*
 * Raw resource ids, from the generated R.
 */
package com.garratro.billet.commonlib;

public final class RawRes {
    /** The personal-data note the registration screen shows. */
    public static final int secondStringRes = R.raw.registration_info;

    private RawRes() {
    }
}
