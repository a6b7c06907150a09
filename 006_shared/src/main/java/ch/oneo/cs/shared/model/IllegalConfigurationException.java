package ch.oneo.cs.shared.model;

/**
 * Unchecked: client settings that are missing or not well formed.
 */
public class IllegalConfigurationException extends IllegalArgumentException {
    public IllegalConfigurationException(final String message) {
        super(message);
    }

    public IllegalConfigurationException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
