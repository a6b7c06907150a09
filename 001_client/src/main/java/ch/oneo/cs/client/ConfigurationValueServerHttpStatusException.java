/*
 * Carries the HTTP status code of a failed config server reply next to the usual message and
 * cause. ConfigurationValueRestClient throws it with the response code and response message
 * whenever the status is not 200.
 */
package ch.oneo.cs.client;

public class ConfigurationValueServerHttpStatusException extends Exception {
    private final int statusCode;

    public ConfigurationValueServerHttpStatusException(final int statusCode) {
        // Without a message, a default text naming the code is built, so 404 gives "ConfigServer
        // returned status code 404".
        super("ConfigServer returned status code " + statusCode);
        this.statusCode = statusCode;
    }

    public ConfigurationValueServerHttpStatusException(final int statusCode, final String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public ConfigurationValueServerHttpStatusException(final int statusCode, final String message, final Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
    }

    public ConfigurationValueServerHttpStatusException(final int statusCode, final Throwable cause) {
        super(cause);
        this.statusCode = statusCode;
    }

    protected ConfigurationValueServerHttpStatusException(int statusCode, final String message, final Throwable cause, final boolean enableSuppression, final boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
