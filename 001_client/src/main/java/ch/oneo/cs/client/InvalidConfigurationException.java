package ch.oneo.cs.client;

/**
 * Unchecked: the server refused the request or the configured URL is unusable.
 */
public class InvalidConfigurationException extends RuntimeException {
    public InvalidConfigurationException(final String message) {
        super(message);
    }

    public InvalidConfigurationException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
