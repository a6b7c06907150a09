/*
 * Resolves a message code into text, with positional or named arguments.
 */
package ch.oneo.cs.shared.exceptions;

import java.util.Map;

public interface Translator {
    String translate(String messageCode, Object... messageArguments);

    String translate(String messageCode, Map<String, Object> messageArguments);

}
