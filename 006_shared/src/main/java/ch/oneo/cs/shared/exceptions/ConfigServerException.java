/*
 * Carries a technical message plus an optional message code and arguments, which localizedMessage
 * turns into an ExceptionRootResult through a Translator. The constructors differ in what they
 * store as code: the single-message form reuses the message itself as the code, and the
 * message-and-cause form leaves both code and arguments null.
 */
package ch.oneo.cs.shared.exceptions;

import lombok.Getter;
import lombok.ToString;

@ToString(callSuper = true)
public class ConfigServerException extends RuntimeException {
    /**
     * Key handed to Translator.translate; it is null when the message-and-cause constructor ran.
     */
    @Getter
    private final String messageCode;
    @Getter
    private final Object[] messageArguments;

    public ConfigServerException(final String technicalMessage) {
        super(technicalMessage);
        messageCode = technicalMessage;
        messageArguments = null;
    }

    public ConfigServerException(final String technicalMessage, final Throwable t) {
        super(technicalMessage, t);
        messageCode = null;
        messageArguments = null;
    }

    public ConfigServerException(final String technicalMessage, final String messageCode, final Throwable t) {
        super(technicalMessage, t);
        this.messageCode = messageCode;
        messageArguments = null;
    }

    public ConfigServerException(final String technicalMessage, final String messageCode, final Object... messageArguments) {
        super(technicalMessage);
        this.messageCode = messageCode;
        this.messageArguments = messageArguments;
    }

    /**
     * Pairs the raw exception message with the translated code; a null getMessage() makes the
     * ExceptionRootResult constructor throw IllegalArgumentException.
     */
    public ExceptionRootResult localizedMessage(Translator translator) {
        return new ExceptionRootResult(getMessage(), translator.translate(messageCode, messageArguments));
    }
}
