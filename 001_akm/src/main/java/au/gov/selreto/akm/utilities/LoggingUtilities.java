package au.gov.selreto.akm.utilities;

import java.util.HashMap;

import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

/**
 * This utility class is used as a convenience for logging. It can be used to
 * log Throwables and/ or the log message may be built up from several objects
 * at runtime (i.e. the message can contain information that was not available
 * at compile time).
 * <p/>
 * The message is only concatenated if that particular level of logging is
 * enabled on the logger, which avoids building large messages that would not
 * be logged anyway.
 * 
 * <pre>
 * LoggingUtilities.log(Level.TRACE, logger, "Performing operation. [timeoutDurationInMillis=", timeoutDurationInMillis, "]");
 * </pre>
 * 
 * Logging can also be switched off globally with {@link #disableLogging()}.
 */
public final class LoggingUtilities {
    /**
     * Plain HashMap with no synchronisation; concurrent first use for different classes can
     * corrupt it.
     */
    private static final HashMap<Class<?>, Logger> m_loggers;
    /**
     * Not volatile, so a change made on one thread may not be seen at once on another.
     */
    private static boolean disableLogging = false;

    static {
        m_loggers = new HashMap<Class<?>, Logger>();
    }
    
    public static void enableLogging() {
        disableLogging = false;
    }
    
    public static void disableLogging() {
        disableLogging = true;
    }

    /**
     * Log the given message to the logger provided with the linked throwable.
     * 
     * @param logLevel The Level to log the message at. This is useful for when
     *   a message needs to be logged at different levels depending on the
     *   context the message is in.
     * @param logger The logger to log the message to.
     * @param message The message to log.
     * @param throwable The throwable to log as part of the given message.
     */
    public static void log(final Level logLevel, final Logger logger, final String message, final Throwable throwable) {
    	// Checked before any level test, so disabling skips even error output.
    	if(disableLogging) {
    		return;
    	}
        // A null level throws NullPointerException when the switch runs.
        switch (logLevel) {
            case TRACE:
                if (logger.isTraceEnabled()) {
                    logger.trace(message, throwable);
                }
                break;

            case DEBUG:
                if (logger.isDebugEnabled()) {
                    logger.debug(message, throwable);
                }
                break;

            case INFO:
                if (logger.isInfoEnabled()) {
                    logger.info(message, throwable);
                }
                break;

            case WARNING:
                if (logger.isWarnEnabled()) {
                    logger.warn(message, throwable);
                }
                break;

            case ERROR:
                if (logger.isErrorEnabled()) {
                    logger.error(message, throwable);
                }
                break;
        }
    }

    /**
     * Log the given message to the provided logger. This method is useful when
     * a log message contains multiple strings that are created at runtime. In
     * this case the message is built up from multiple objects (toString() on
     * each object will be called). The objects are only concatenated if logging
     * is enabled for the given level.
     * 
     * @param logLevel The log level to log the message. For example, an error
     *   in the message should generally be logged at the error level.
     * @param logger The SLF4J logger to use for the log message.
     * @param messages The message to log to the logger. This will be
     *   enumerated through to construct the full message.
     */
    public static void log(final Level logLevel, final Logger logger, final Object... messages) {
    	if(disableLogging) {
    		return;
    	}
        switch (logLevel) {
            case TRACE:
                if (logger.isTraceEnabled()) {
                    // Building the message only after the level check avoids concatenating
                    // arguments that would be discarded.
                    logger.trace(buildMessage(messages));
                }
                break;

            case DEBUG:
                if (logger.isDebugEnabled()) {
                    logger.debug(buildMessage(messages));
                }
                break;

            case INFO:
                if (logger.isInfoEnabled()) {
                    logger.info(buildMessage(messages));
                }
                break;

            case WARNING:
                if (logger.isWarnEnabled()) {
                    logger.warn(buildMessage(messages));
                }
                break;

            case ERROR:
                if (logger.isErrorEnabled()) {
                    logger.error(buildMessage(messages));
                }
                break;
        }
    }

    /**
     * Log the given message and throwable to the logger owned by the given
     * class.
     * 
     * @param logLevel The log level to log the message at.
     * @param clazz The class that the message has originated from.
     * @param message The message to log.
     * @param throwable The throwable to log as part of the given message.
     */
    public static void log(final Level logLevel, final Class<?> clazz, final String message, final Throwable throwable) {
        final Logger logger = getLoggerForClass(clazz);
        log(logLevel, logger, message, throwable);
    }

    /**
     * Log the given information to the logger owned by the given class.
     * 
     * @param logLevel The log level to log the message at.
     * @param clazz The class that the message has originated from.
     * @param messages The messages to log.
     */
    public static void log(final Level logLevel, final Class<?> clazz, final Object... messages) {
        final Logger logger = getLoggerForClass(clazz);
        log(logLevel, logger, messages);
    }

    /**
     * Caches one logger per class so repeated calls avoid the factory lookup.
     */
    private static synchronized Logger getLoggerForClass(final Class<?> clazz) {
        if (!m_loggers.containsKey(clazz)) {
            m_loggers.put(clazz, LoggerFactory.getLogger(clazz));
        }
        return m_loggers.get(clazz);
    }

    /**
     * Concatenates the messages into a single {@code String} object and
     * returns the final message. Null messages are appended as "null".
     * 
     * @param messages The messages to be built up into a message.
     * @return The final message containing all the supplied messages.
     */
    private static String buildMessage(final Object... messages) {
        final StringBuilder sb = new StringBuilder();

        // An empty varargs array yields an empty message; null elements append "null".
        for (final Object message : messages) {
            sb.append(message);
        }

        return sb.toString();
    }

    public static enum Level {
        TRACE, DEBUG, INFO, WARNING, ERROR
    };
}
