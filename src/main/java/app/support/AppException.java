/*
 * Base checked exception of the application's exception types; both constructors delegate directly
 * to Exception, so callers must catch or declare it.
 */
package app.support;

/**
 * General application exception.
 * 
 */
public class AppException extends Exception {

	/**
	 * Constructor.
	 * 
	 * @param message
	 *            exception message
	 */
	public AppException(String message) {
		super(message);
	}

    /**
     * Constructor.
     *
     * @param message
     *            exception message
     */
    public AppException(String message, Throwable cause) {
        super(message, cause);
    }
}
