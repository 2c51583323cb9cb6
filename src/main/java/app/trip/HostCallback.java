/*
 * Implemented by the screens that host a payment view (NfcTokenView, QrCodeView): the main activity
 * the view works in, and the busy state the view reports while it waits.
 */
package app.trip;

import com.garratro.billet.clientv2.ActivityMain;

public interface HostCallback {
    ActivityMain getActivity2();

    void setLoading(boolean isLoading);
}
