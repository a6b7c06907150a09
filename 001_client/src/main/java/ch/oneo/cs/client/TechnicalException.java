/*
 * A checked exception that ConfigurationValueRestClient uses to wrap I/O and charset failures with
 * a message.
 */
package ch.oneo.cs.client;

public class TechnicalException extends Exception {
    public TechnicalException(String message, Throwable cause) {
        super(message, cause);
    }
}
