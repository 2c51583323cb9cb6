/*
 * Checked AppException for configuration problems, with optional underlying cause.
 */
package app.support;

public class ConfigurationException extends AppException {

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
