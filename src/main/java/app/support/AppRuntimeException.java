/*
 * Unchecked counterpart of AppException; DigestUtil uses it for digest lookup failures, so callers
 * are not forced to handle them.
 */
package app.support;

/**
 * General application runtime exception.
 */
public class AppRuntimeException extends RuntimeException {
    /**
     * Constructor.
     *
     * @param message
     *            exception message
     */
    public AppRuntimeException(String message) {
        super(message);
    }

    /**
     * Constructor.
     *
     * @param message
     *            exception message
     */
    public AppRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
