// Small replacement of the vendor class thunderheadeng.io.TeciLogging, written from its callers.
package thunderheadeng.io;

import java.io.PrintStream;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

/**
 * Logging set-up for the programs (java.util.logging) and short forms for logging a throwable.
 */
public class TeciLogging {

    /**
     * Sets up the root logger: one console handler (standard error) for records at or above
     * level, with the one-line format of SimpleFormatter.
     */
    public static void init(Level level) {
        if (System.getProperty("java.util.logging.SimpleFormatter.format") == null)
            System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s: %5$s%6$s%n");
        Logger root = Logger.getLogger("");
        for (Handler h : root.getHandlers())
            root.removeHandler(h);
        ConsoleHandler handler = new ConsoleHandler();
        handler.setFormatter(new SimpleFormatter());
        handler.setLevel(level);
        root.addHandler(handler);
        root.setLevel(level);
    }

    /**
     * Replaces the handlers of logger by two: records from minLevel up to (not including)
     * splitLevel go to out, records at splitLevel or above go to err. Each record is flushed.
     */
    public static void initToSplitHandler(Logger logger, Level minLevel, Level splitLevel, Formatter fmt,
            PrintStream out, PrintStream err) {
        for (Handler h : logger.getHandlers())
            logger.removeHandler(h);
        logger.setLevel(minLevel);
        logger.addHandler(new FlushingHandler(out, fmt, minLevel, splitLevel));
        logger.addHandler(new FlushingHandler(err, fmt, splitLevel, null));
    }

    private static class FlushingHandler extends StreamHandler {
        private final Level d_below;

        FlushingHandler(PrintStream stream, Formatter fmt, Level from, Level below) {
            super(stream, fmt);
            setLevel(from);
            d_below = below;
        }

        @Override
        public boolean isLoggable(LogRecord record) {
            return super.isLoggable(record)
                    && (d_below == null || record.getLevel().intValue() < d_below.intValue());
        }

        @Override
        public synchronized void publish(LogRecord record) {
            super.publish(record);
            flush();
        }

        @Override
        public synchronized void close() {
            flush();   // the streams are System.out/err: not closed
        }
    }

    /** Logs t at SEVERE with its stack trace. */
    public static void log(Logger logger, Throwable t) {
        log(logger, Level.SEVERE, t);
    }

    public static void log(Logger logger, Level level, Throwable t) {
        logger.log(level, t.toString(), t);
    }

    public static void log(Logger logger, String msg, Throwable t) {
        logger.log(Level.SEVERE, msg, t);
    }
}
