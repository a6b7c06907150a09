package ch.oneo.cs.client;

/**
 * A checked exception: the config server did not answer within the read timeout.
 */
public class RequestTimedOutException extends Exception {
    public RequestTimedOutException(final Throwable cause) {
        super(cause);
    }
}
