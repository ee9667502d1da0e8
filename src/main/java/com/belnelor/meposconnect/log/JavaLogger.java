/*
 * Filters log messages by a minimum level and time-stamps each one that passes with the time of
 * day. It then prints the message to standard output, appends it to a text file in the working
 * directory and passes the raw message to an optional listener. The four public level methods all
 * lead into processLogWithLevel, which compares numeric levels before calling log. setLoggingLevel
 * changes the threshold for later calls. The log file is opened and closed again for every
 * message.
 */
package com.belnelor.meposconnect.log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class JavaLogger extends MePOSLogger {

    /**
     * Threshold compared in processLogWithLevel; at LEVEL_ERROR (3) only error messages pass.
     */
    private LOG_LEVEL level = LOG_LEVEL.LEVEL_ERROR;

    // ************* CONSTRUCTERS ********
    public JavaLogger(LOG_LEVEL level, LoggerListener listener) {
        this.level = level;
        this.listener = listener;
    }

    public JavaLogger() {
        this(LOG_LEVEL.LEVEL_ERROR, null);
    }

    // ************* METHODS *************
    @Override
    public void setLoggingLevel(LOG_LEVEL level) {
        this.level = level;
    }

    @Override
    public void trace(String log) {
        processLogWithLevel(log, LOG_LEVEL.LEVEL_TRACE);
    }

    @Override
    public void debug(String log) {
        processLogWithLevel(log, LOG_LEVEL.LEVEL_DEBUG);
    }

    @Override
    public void info(String log) {
        processLogWithLevel(log, LOG_LEVEL.LEVEL_INFO);
    }

    @Override
    public void error(String log) {
        processLogWithLevel(log, LOG_LEVEL.LEVEL_ERROR);
    }

    private void processLogWithLevel(String log, LOG_LEVEL level) {
        // Passes when the message level is at or above the threshold: with threshold LEVEL_INFO
        // (2), info (2) and error (3) are logged but debug (1) and trace (0) are dropped.
        if (level.getLevel() >= this.level.getLevel())
            log(log, level);
    }

    private void log(String log, LOG_LEVEL level) {
        final String DATE_FORMAT_NOW = "HH:mm:ss.SSS";

        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW, Locale.getDefault());
        Calendar cal = Calendar.getInstance();
        // The timestamp holds only hour, minute, second and millisecond, such as 14:05:09.123, so
        // entries in the file carry no date.
        String timestamped = String.format("%s : %s", sdf.format(cal.getTime()), log);

        logToBroadcast(timestamped);
        logToFile(timestamped);
        // The listener gets the message without the timestamp, together with its level.
        if (this.listener != null) logListener(log, level);

    }

    private void logListener(String message, LOG_LEVEL level) {
        // An exception thrown by the listener is caught here, so it does not reach the caller;
        // only a fixed notice is printed.
        try {
            this.listener.logged(message, level);
        } catch (Exception e) {
            System.out.println("Unable to log to listener");
        }
    }

    private void logToBroadcast(String log) {
        System.out.println(log);
    }

    private void logToFile(String log) {
        write("log_file.txt", log);
    }

    private void write(String fileName, String data) {
        try {
            Writer output;
            File file = new File(fileName);
            // When no regular file exists at the path, a new file is written; an existing file is
            // opened in append mode, so entries build up across runs.
            if (!file.isFile()) {
                output = new BufferedWriter(new FileWriter(file));
            } else {
                output = new BufferedWriter(new FileWriter(file, true));
            }
            try {
                // Each entry ends with CR and LF; String.valueOf turns a null message into the
                // text null.
                output.write(new StringBuilder(String.valueOf(data)).append("\r\n").toString());
            } finally {
                // Closing in finally flushes the buffer and releases the file even when the write
                // throws.
                output.close();
            }
        } catch (IOException e) {
            // Failures to open or write the file are printed to standard output instead of being
            // thrown to the caller.
            logToBroadcast(e.getMessage());
        }
    }

}
