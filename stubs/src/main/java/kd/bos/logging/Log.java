/*
 * Stand-in for the platform's log: writes through java.util.logging, {} placeholders filled in order,
 * an argument left over that is a Throwable logged with its stack trace.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

public class Log {

    private final Logger logger;

    Log(String name) {
        this.logger = Logger.getLogger(name);
    }

    public void info(String pattern, Object... args) {
        log(Level.INFO, pattern, args);
    }

    public void warn(String pattern, Object... args) {
        log(Level.WARNING, pattern, args);
    }

    public void error(String pattern, Object... args) {
        log(Level.SEVERE, pattern, args);
    }

    public void error(Throwable e) {
        logger.log(Level.SEVERE, String.valueOf(e.getMessage()), e);
    }

    private void log(Level level, String pattern, Object[] args) {
        String message = pattern;
        Throwable thrown = null;
        for (Object arg : args) {
            if (message.contains("{}")) {
                message = message.replaceFirst("\\{}", Matcher.quoteReplacement(String.valueOf(arg)));
            } else if (arg instanceof Throwable) {
                thrown = (Throwable) arg;
            }
        }
        logger.log(level, message, thrown);
    }
}
