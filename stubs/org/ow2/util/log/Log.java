// Stand-in for the maker's logger class of the same name: formats {0}-style messages with
// java.text.MessageFormat and hands the line on to log4j's Logger for the class.
package org.ow2.util.log;

import java.text.MessageFormat;

import org.apache.log4j.Logger;

public class Log {

    private final Logger logger;

    Log(Class<?> type) {
        logger = Logger.getLogger(type);
    }

    public void info(String message, Object... args) {
        logger.info(MessageFormat.format(message, args));
    }

    public void error(String message, Object... args) {
        logger.error(MessageFormat.format(message, args));
    }
}
