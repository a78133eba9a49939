/*
 * Collects formatted java.util.logging output in memory so it can be read back as one text block.
 * setupLogger attaches a StreamHandler that writes into a ByteArrayOutputStream on the global
 * logger, dropping any handler it attached before. getLogString closes that handler to flush it,
 * decodes the bytes as UTF-8 and then calls setupLogger, so the next read starts from an empty
 * buffer. Both methods lock on the instance because they replace the shared buffer and handler.
 */
package games.my.mrgs.internal;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

/**
 * Capture in-memory logs to buffer.
 */
class MRGSLogBuffer {
    /**
     * Records from any code that logs to the global logger end up in the buffer, and setupLogger
     * raises its level to ALL.
     */
    private final Logger logger = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);
    private ByteArrayOutputStream buffer;
    private StreamHandler streamHandler;
    private volatile boolean enabled = false;

    MRGSLogBuffer() {
        setupLogger();
    }

    public void addLog(String message) {
    }

    synchronized String getLogString() {
        try {
            // Closing flushes the handler's pending output into the buffer, so the bytes read next
            // include every record published so far.
            streamHandler.close();
            String logString = new String(buffer.toByteArray(), Charset.forName("UTF-8"));

            // Recreate buffer after get string.
            setupLogger();

            return logString;
        }
        catch (OutOfMemoryError e) {
            e.printStackTrace();
            enabled = false;
            System.gc();
        }

        return "";
    }

    boolean isEnabled() {
        return enabled;
    }

    void setEnabled(boolean enabled) {
    }

    /**
     * Replaces the previous handler with a fresh in-memory buffer.
     */
    synchronized void setupLogger() {

        // Removing the old handler first stops the global logger from writing each record into
        // both the old and the new buffer.
        if (streamHandler != null) {
            logger.removeHandler(streamHandler);
        }

        buffer = new ByteArrayOutputStream();
        streamHandler = new StreamHandler(buffer, new MRGSLogBufferFormatter());
        logger.setLevel(Level.ALL);
        logger.addHandler(streamHandler);
    }

    static class MRGSLogBufferFormatter extends Formatter {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        private String calcDate(long millisecs) {
            Date resultDate = new Date(millisecs);
            return dateFormat.format(resultDate);
        }

        @Override
        public String format(LogRecord logRecord) {
            // Produces one line per record as timestamp, space, thread ID, colon and the raw
            // message, for example "<timestamp> 12: started\n"; the 1000 is only the starting
            // capacity.
            return new StringBuffer(1000)
                    .append(calcDate(logRecord.getMillis()))
                    .append(" ").append(logRecord.getThreadID())
                    .append(": ").append(logRecord.getMessage())
                    .append("\n").toString();
        }
    }
}
