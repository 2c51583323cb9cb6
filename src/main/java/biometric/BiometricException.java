/*
 * A failure to set up fingerprint sign-in: the key store, the key or the cipher.
 */
package biometric;

public class BiometricException extends Exception {
    public BiometricException(String message, Throwable cause) {
        super(message, cause);
    }
}
