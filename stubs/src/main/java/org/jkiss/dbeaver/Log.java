package org.jkiss.dbeaver;

import java.util.logging.Logger;

/**
 * Stand-in for DBeaver's log: writes to the java.util.logging logger named after the class.
 */
public final class Log {
    private final Logger logger;

    private Log(Logger logger) {
        this.logger = logger;
    }

    public static Log getLog(Class<?> type) {
        return new Log(Logger.getLogger(type.getName()));
    }

    public void warn(Object message) {
        logger.warning(String.valueOf(message));
    }
}
