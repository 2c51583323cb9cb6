/*
 * Contract for asking whether the device has NFC hardware support.
 */
package app.trip;

public interface NfcSupportChecker
{
    boolean hasNfc();
}
