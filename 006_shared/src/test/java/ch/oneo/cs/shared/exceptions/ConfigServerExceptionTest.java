/*
 * Checks what localizedMessage of the config server exceptions puts into an ExceptionRootResult.
 * The translator here echoes the code and arguments it receives, so each expected message shows
 * what was handed on.
 */
package ch.oneo.cs.shared.exceptions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ConfigServerExceptionTest {

    /** Writes the code and its arguments, so the test sees what localizedMessage handed on. */
    private final Translator translator = new Translator() {
        @Override
        public String translate(String messageCode, Object... messageArguments) {
            return messageCode + Arrays.toString(messageArguments);
        }

        @Override
        public String translate(String messageCode, Map<String, Object> messageArguments) {
            // Fails the test if the named-argument overload is called, so every check here also
            // proves that the positional overload was used.
            throw new AssertionError("named arguments not expected");
        }
    };

    @Test
    void localizedMessageKeepsTechnicalMessageBesideTranslation() {
        ExceptionRootResult result = new ConfigServerIllegalArgumentException("bad entry", "validation.code", 2).localizedMessage(translator);
        assertEquals("bad entry", result.getTechnicalMessage());
        // The expected text is the code followed by Arrays.toString of the single argument 2.
        assertEquals("validation.code[2]", result.getMessage());
        assertNull(result.getErrorCode());
        assertNull(result.getDetails());
    }

    @Test
    void messageCodeDependsOnConstructor() {
        // The one-text constructor uses its text as the message code and passes a null argument
        // array, which Arrays.toString prints as null. The constructor with a cause leaves the
        // code null as well.
        assertEquals("plain textnull", new ConfigServerException("plain text").localizedMessage(translator).getMessage());
        assertEquals("nullnull", new ConfigServerException("with cause", new IllegalStateException()).localizedMessage(translator).getMessage());
    }

    @Test
    void missingTechnicalMessageIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> new ConfigServerException(null, new IllegalStateException()).localizedMessage(translator));
    }
}
