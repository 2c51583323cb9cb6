/*
 * Checked AppException for failed validation, carrying only a message.
 */
package app.support;

/**
 * General validation exception.
 * 
 */
public class ValidationException extends AppException{

	/**
	 * Constructor.
	 * 
	 * @param message
	 *            exception message
	 */
	public ValidationException(String message) {
		super(message);
	}
}
