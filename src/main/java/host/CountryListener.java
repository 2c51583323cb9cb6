/*
 * Implemented by a host activity that must know while a payment QR code is on screen.
 */
package host;

public interface CountryListener {
    void setQrVisible(boolean visible);
}
