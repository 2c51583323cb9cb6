/*
 * Turns a map coordinate into one Address and a short comma-joined label by running the platform
 * Geocoder on a background thread and posting the answer to the main thread. Only the newest
 * request may answer: resolveAddress interrupts the previous lookup thread, and a lookup that
 * finds its interrupt flag set stays silent. A request that is not superseded ends in one
 * callback, with two nulls when there is no geocoder, nothing is found or the lookup throws.
 */
package com.garratro.billet.clientv2.maps;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.garratro.billet.commonlib.utils.AppUtils;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class GeocoderHelper {
    interface AddressCallback {
        void onAddressResolved(Address address, String readableAddress);
    }

    private Geocoder geocoder;

    /**
     * volatile because both resolveAddress and the lookup thread write it.
     */
    private volatile Thread lookupThread;

    GeocoderHelper(Context context, String localeName) {
        // When Geocoder.isPresent() is false the field stays null and resolveAddress answers with
        // nulls at once.
        geocoder = Geocoder.isPresent() ? new Geocoder(context, Locale.forLanguageTag(localeName)) : null;
        lookupThread = null;
    }

    /**
     * Example: subThoroughfare "12", thoroughfare "Main St", locality "Springfield" gives "12,
     * Main St, Springfield"; the feature name is used only without a thoroughfare, and an address
     * with none of the four fields gives an empty string.
     */
    private String formatAddress(Address address) {
        final List<String> parts = new ArrayList<>();

        if (address.getSubThoroughfare() != null)
            parts.add(address.getSubThoroughfare());

        if (address.getThoroughfare() != null)
            parts.add(address.getThoroughfare());
        else if (address.getFeatureName() != null)
            parts.add(address.getFeatureName());

        if (address.getSubLocality() != null)
            parts.add(address.getSubLocality());

        if (address.getLocality() != null)
            parts.add(address.getLocality());

        return String.join(", ", parts);
    }

    private static void notifyNoAddress(AddressCallback callback) {
        callback.onAddressResolved(null, null);
    }

    private void notifyAddressFound(AddressCallback callback, List<Address> addresses) {
        callback.onAddressResolved(addresses.get(0), formatAddress(addresses.get(0)));
    }

    private static void notifyLookupFailed(AddressCallback callback) {
        callback.onAddressResolved(null, null);
    }

    private void lookupAddress(LatLng latLng, AddressCallback callback) {
        try {
            // Blocking call, which is why it runs off the main thread; only the first match is
            // asked for.
            List<Address> addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
            if (addresses != null && addresses.size() > 0) {
                // Thread.interrupted() also clears the flag; a set flag means a newer request
                // replaced this one, so its result is dropped.
                if (!Thread.interrupted()) {
                    synchronized (this) {
                        if (lookupThread == Thread.currentThread())
                            lookupThread = null;
                    }

                    AppUtils.runOnMainThread(() -> notifyAddressFound(callback, addresses));
                }
                return;
            }
        } catch (IOException e) {
            /* Handled below */
        }

        // Reached on IOException or a null or empty result; a superseded lookup again stays
        // silent.
        if (!Thread.interrupted())
            AppUtils.runOnMainThread(() -> notifyLookupFailed(callback));
    }

    synchronized void resolveAddress(LatLng latLng, AddressCallback callback) {
        if (geocoder == null) {
            AppUtils.runOnMainThread(() -> notifyNoAddress(callback));
            return;
        }

        // The old thread is not waited for; the interrupt only makes it drop its answer once it
        // checks the flag.
        Thread previousThread = lookupThread;
        if (previousThread != null)
            previousThread.interrupt();

        Thread thread = new Thread(() -> lookupAddress(latLng, callback));
        thread.start();
        lookupThread = thread;
    }
}
