/*
 * Checked AppException signalling that a service operation could not be performed; both
 * constructors pass straight to the superclass.
 */
package app.support;

/**
 * General service exception.
 * Is thrown when it is impossible to perform some service operation.
 * 
 */
public class ServiceException extends AppException {

	/**
	 * Constructor.
	 * 
	 * @param message
	 *            exception message
	 */
	public ServiceException(String message) {
		super(message);
	}

    /**
     * Constructor.
     *
     * @param message
     *            exception message
     */
    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
