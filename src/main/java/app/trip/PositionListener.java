/*
 * Listener of one NFC (HCE) pay session, called by NfcReader: onPositionChanged when a reader took
 * the token (with the message to show), onExpandChanged when the session failed (hard or soft
 * failure, with the message to show).
 */
package app.trip;

import androidx.annotation.StringRes;

public interface PositionListener {
    void onPositionChanged(@StringRes int messageRes);

    void onExpandChanged(boolean hardFailure, @StringRes int messageRes);
}
