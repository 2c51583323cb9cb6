/*
 * String resource ids of the PIN screen, from the generated R.
 */
package com.garratro.billet.commonlib;

/**
 * Holds the PIN screen texts: the create, confirm and enter titles, and the messages for a
 * rejected PIN, a mismatched confirmation, the retries left and a lockout. Each field only copies
 * an id from R.
 */
public final class StringRes {
    public static final int pinTooSimple = R.string.pin_too_simple;
    public static final int pinMismatch = R.string.pin_mismatch;
    public static final int pinUnlocked = R.string.pin_unlocked;
    public static final int pinRetriesLeft = R.string.pin_retries_left;
    public static final int wrongPin = R.string.wrong_pin;
    public static final int pinAttemptsExceeded = R.string.pin_attempts_exceeded;
    public static final int pinLocked = R.string.pin_locked;
    public static final int confirmPinTitle = R.string.confirm_pin_title;
    public static final int createPinTitle = R.string.create_pin_title;
    public static final int enterPinTitle = R.string.enter_pin_title;

    /**
     * The private constructor keeps this id holder from being instantiated.
     */
    private StringRes() {
    }
}
