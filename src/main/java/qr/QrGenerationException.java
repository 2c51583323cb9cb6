/*
 * Thrown when a text cannot be encoded as a QR code.
 */
package qr;

public class QrGenerationException extends RuntimeException {
    public QrGenerationException(String message, Throwable cause) {
        super(message, cause);
    }
}
