/*
 * Fills "{}" placeholders and passes the text to a java.util.logging logger named after the owning
 * class. debug, info, warn and error map to FINE, INFO, WARNING and SEVERE, and no text is built
 * unless that level is loggable.
 */
package ch.oneo.cs.client;

import java.util.logging.Level;

/**
 * Small logging facade backed by java.util.logging, so the client needs no logging dependency.
 * Each "{}" in a message is filled in order by the arguments; a trailing Throwable is logged with
 * its stack trace.
 */
public class Logger {
    private final java.util.logging.Logger delegate;
    private final String sourceClassName;

    public Logger(final Class<?> clazz) {
        this.sourceClassName = clazz.getName();
        this.delegate = java.util.logging.Logger.getLogger(sourceClassName);
    }

    public static Logger getLogger(final Class<?> clazz) {
        return new Logger(clazz);
    }

    public void debug(final String message, final Object... arguments) {
        log(Level.FINE, message, arguments);
    }

    public void info(final String message, final Object... arguments) {
        log(Level.INFO, message, arguments);
    }

    public void warn(final String message, final Object... arguments) {
        log(Level.WARNING, message, arguments);
    }

    public void error(final String message, final Object... arguments) {
        log(Level.SEVERE, message, arguments);
    }

    private void log(final Level level, final String message, final Object... arguments) {
        if (!delegate.isLoggable(level)) {
            return;
        }
        int argumentCount = arguments.length;
        Throwable thrown = null;
        // Only the last argument can be the exception, and it is taken out of the count so it
        // never fills a placeholder: for ("a {} b {}", 1, ex) the count drops to 1, the text
        // becomes "a 1 b {}" and ex is logged with its stack trace.
        if (argumentCount > 0 && arguments[argumentCount - 1] instanceof Throwable) {
            thrown = (Throwable) arguments[--argumentCount];
        }
        final StringBuilder text = new StringBuilder();
        int start = 0;
        int argumentIndex = 0;
        int placeholder = message.indexOf("{}");
        // Stops at whichever runs out first: extra arguments are dropped, and extra "{}" pairs
        // stay literal in the tail appended below.
        while (placeholder >= 0 && argumentIndex < argumentCount) {
            text.append(message, start, placeholder).append(arguments[argumentIndex++]);
            start = placeholder + 2;
            placeholder = message.indexOf("{}", start);
        }
        text.append(message.substring(start));
        // The class name is passed explicitly so the record names the caller's class; the method
        // name is left null.
        delegate.logp(level, sourceClassName, null, text.toString(), thrown);
    }
}
