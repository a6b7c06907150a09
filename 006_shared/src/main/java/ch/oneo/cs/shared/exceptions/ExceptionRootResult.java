/*
 * Top-level error result that adds a creation timestamp, a required technical message and an
 * optional error reference to the message, code and details kept by ExceptionResult. The three
 * shorter constructors all delegate to the five-argument one, passing null for whatever they omit.
 */
package ch.oneo.cs.shared.exceptions;

import java.time.LocalDateTime;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public final class ExceptionRootResult extends ExceptionResult {
    /**
     * Set once, when the object is built, from the system clock in the default time zone.
     */
    private final LocalDateTime timestamp = LocalDateTime.now();
    private final String technicalMessage;
    private final String errorReference;

    public ExceptionRootResult(final String technicalMessage, final String message) {
        this(technicalMessage, null, message, null, null);
    }

    public ExceptionRootResult(String technicalMessage, String message, Integer errorCode) {
        this(technicalMessage, null, message, errorCode, null);
    }

    public ExceptionRootResult(String technicalMessage, String message, Map<String, ExceptionResult> details) {
        this(technicalMessage, null, message, null, details);
    }

    public ExceptionRootResult(String technicalMessage, String errorReference, String message, Integer errorCode, Map<String, ExceptionResult> details) {
        super(message, errorCode, details);
        // Runs after super(...), which Java requires to come first; a null technical message
        // aborts construction here.
        if (technicalMessage == null) {
            throw new IllegalArgumentException("Missing parameter 'technicalMessage'");
        }
        this.technicalMessage = technicalMessage;
        this.errorReference = errorReference;
    }
}
