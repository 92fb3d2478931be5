// Stand-in for the host platform: a logger over java.util.logging with "{}" placeholders.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The formatter fills "{}" slots in order; a last Throwable argument is logged as the exception
 * only if no slot consumed it.
 */
public class Log {
    private final Logger logger;

    Log(String name) {
        logger = Logger.getLogger(name);
    }

    public void info(String message) {
        logger.info(message);
    }

    public void info(String format, Object... args) {
        log(Level.INFO, format, args);
    }

    public void warn(String message) {
        logger.warning(message);
    }

    public void warn(Throwable e) {
        logger.log(Level.WARNING, e.getMessage(), e);
    }

    public void error(String message) {
        logger.severe(message);
    }

    public void error(String format, Object... args) {
        log(Level.SEVERE, format, args);
    }

    public void error(Throwable e) {
        logger.log(Level.SEVERE, e.getMessage(), e);
    }

    private void log(Level level, String format, Object... args) {
        StringBuilder text = new StringBuilder();
        int from = 0;
        int used = 0;
        for (int at; (at = format.indexOf("{}", from)) >= 0 && used < args.length; from = at + 2) {
            text.append(format, from, at).append(args[used++]);
        }
        text.append(format.substring(from));
        Throwable thrown = used < args.length && args[args.length - 1] instanceof Throwable
                ? (Throwable) args[args.length - 1] : null;
        logger.log(level, text.toString(), thrown);
    }
}
