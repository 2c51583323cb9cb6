/*
 * Connects one NFC (HCE) pay session to its screen: while started, the screen is the listener that
 * the card-emulation side reports to (a token taken by a reader, or a failure). Only one session
 * listens at a time; a later start replaces an earlier one. enable/disable do the same for an
 * activity that is itself the listener (the widget's pay screen).
 */
package nfc;

import android.app.Activity;

import app.trip.PositionListener;

public class NfcReader {

    private static NfcReader active;
    private PositionListener listener;

    public void start(PositionListener listener) {
        synchronized (NfcReader.class) {
            this.listener = listener;
            active = this;
        }
    }

    public void stop() {
        synchronized (NfcReader.class) {
            listener = null;
            if (active == this) active = null;
        }
    }

    public void enable(Activity activity) {
        start((PositionListener) activity);
    }

    public void disable() {
        stop();
    }
}
