/*
 * Exception type thrown by request validation for rejected input; each constructor just forwards
 * to the matching ConfigServerException constructor, so messageCode follows the same rules.
 */
package ch.oneo.cs.shared.exceptions;

import lombok.ToString;

@ToString(callSuper = true)
public class ConfigServerIllegalArgumentException extends ConfigServerException {
    public ConfigServerIllegalArgumentException(final String technicalMessage) {
        super(technicalMessage);

    }

    public ConfigServerIllegalArgumentException(final String technicalMessage, final Throwable t) {
        super(technicalMessage, t);
    }

    public ConfigServerIllegalArgumentException(final String technicalMessage, final String messageCode, final Object... messageArguments) {
        super(technicalMessage, messageCode, messageArguments);
    }

}
