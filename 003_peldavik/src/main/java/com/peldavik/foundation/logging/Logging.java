/*
 * Holds the process-wide logging state in static fields: threshold level, stdout stream and
 * optional log file. The start methods set the level and service label and choose the outputs.
 * Each log method checks the level, has LogMessageFormatter build the line, and hands it to
 * logFormattedMessage, which writes it under the class lock to stdout, the file, or both. File
 * writes pause while the file's partition is low on free space, checked at most every ten seconds.
 */
package com.peldavik.foundation.logging;

import com.peldavik.foundation.logging.files.LogFileSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Process-wide logger. Levels follow syslog: 3 error, 4 warning, 6 info, 7 debug, 8 trace. A
 * message is written when its level is at or below the configured level, to stdout, to a log
 * file, or to both.
 */
public final class Logging {

    public static final int LEVEL_ERROR = 3;
    public static final int LEVEL_WARN = 4;
    public static final int LEVEL_INFO = 6;
    public static final int LEVEL_DEBUG = 7;

    /** Message categories; log() writes the category name beside the message. */
    public enum Category {
        all, misc
    }

    /**
     * volatile so isAccepted can read it without taking the class lock.
     */
    private static volatile int level = LEVEL_INFO;
    /**
     * null turns stdout output off; a null file means no log file is open.
     */
    private static volatile PrintStream stdout = System.out;
    private static volatile PrintStream file = null;
    /**
     * Set and cleared together with file, so it is non-null whenever file is.
     */
    private static File logFile = null;
    /** Milliseconds of the next free space check of the log file's partition. */
    private static long nextSpaceCheck = 0;
    /**
     * Last result of the free space check, reused between checks.
     */
    private static boolean diskFull = false;

    private Logging() {
    }

    /** Starts logging to stdout at info level. */
    public static void start() {
        start(null, null, LEVEL_INFO);
    }

    /**
     * Resets to stdout only: an open log file is closed.
     */
    public static synchronized void start(String serviceName, String serviceUuid, int debugLevel) {
        level = debugLevel;
        LogMessageFormatter.setService(serviceName, serviceUuid);
        stdout = System.out;
        closeFile();
    }

    public static synchronized void startWithLogFile(String serviceName, String serviceUuid, String fileName,
            int debugLevel) {
        start(serviceName, serviceUuid, debugLevel);
        // The file replaces stdout only if it opened; on failure openFile has already pointed
        // stdout back to System.out.
        if (openFile(fileName)) {
            stdout = null;
        }
    }

    public static synchronized void startWithLogFileAndStdout(String serviceName, String serviceUuid,
            String fileName, int debugLevel) {
        start(serviceName, serviceUuid, debugLevel);
        // stdout stays on, so a failed open still leaves console logging.
        openFile(fileName);
    }

    /** Flushes and closes the log file; later messages go to stdout. */
    public static synchronized void stop() {
        flush();
        closeFile();
        // Re-enables stdout in case startWithLogFile had turned it off.
        stdout = System.out;
    }

    public static synchronized void flush() {
        if (stdout != null) {
            stdout.flush();
        }
        if (file != null) {
            file.flush();
        }
    }

    public static boolean isAccepted(int messageLevel) {
        // Lower numbers are more severe: at level 6, errors (3) and info (6) pass while debug (7)
        // does not.
        return messageLevel <= level;
    }

    public static boolean isDebug() {
        return isAccepted(LEVEL_DEBUG);
    }

    public static boolean isInfo() {
        return isAccepted(LEVEL_INFO);
    }

    public static void logMessage(int messageLevel, Object source, String format, Object... args) {
        if (isAccepted(messageLevel)) {
            logFormattedMessage(LogMessageFormatter.formatMessage(messageLevel, source, null, format, args));
        }
    }

    public static void log(int messageLevel, Category category, Object source, Throwable error, String format,
            Object... args) {
        if (isAccepted(messageLevel)) {
            // The category name goes in brackets before the message, e.g. "[misc] ".
            logFormattedMessage(LogMessageFormatter.formatMessage(messageLevel, source, error,
                    "[" + category + "] " + format, args));
        }
    }

    public static void logError(int messageLevel, Object source, Throwable error) {
        if (isAccepted(messageLevel)) {
            // Without a format, the line's message is the error's toString.
            logFormattedMessage(LogMessageFormatter.formatMessage(messageLevel, source, error, null));
        }
    }

    public static void logError(int messageLevel, Object source, Throwable error, String format, Object... args) {
        if (isAccepted(messageLevel)) {
            logFormattedMessage(LogMessageFormatter.formatMessage(messageLevel, source, error, format, args));
        }
    }

    public static void logError(int messageLevel, Object source, String message, Throwable error) {
        // The message becomes a format with no args, so it is printed unchanged.
        logError(messageLevel, source, error, message);
    }

    /** Logs at error level. */
    public static void logError(Object source, String message, Throwable error) {
        logError(LEVEL_ERROR, source, error, message);
    }

    /** Writes an already formatted message (with its line break) to the active outputs. */
    public static synchronized void logFormattedMessage(String message) {
        // Synchronized, so concurrent lines don't interleave and the file cannot close during a
        // write.
        if (stdout != null) {
            stdout.print(message);
        }
        if (file != null && hasFreeSpace()) {
            file.print(message);
            // PrintStream swallows IO errors; checkError flushes and reports them, and each failed
            // write prints a notice to stderr.
            if (file.checkError()) {
                System.err.println("Could not write to log file " + logFile);
            }
        }
    }

    /** Pauses writing to the log file while its partition has less than the minimum free space. */
    private static boolean hasFreeSpace() {
        // Only called while a file is open, so logFile is set.
        long now = System.currentTimeMillis();
        if (now >= nextSpaceCheck) {
            // Next check in 10 000 ms; until then the last result is reused.
            nextSpaceCheck = now + 10_000;
            boolean full = logFile.getUsableSpace() < LogFileSettings.MIN_FREE_SPACE.get();
            // The notice prints only on the change from free to full; when space returns, writing
            // resumes without a notice.
            if (full && !diskFull) {
                System.err.println("Log file " + logFile + " paused: less than "
                        + LogFileSettings.MIN_FREE_SPACE.get() + " bytes free");
            }
            diskFull = full;
        }
        return !diskFull;
    }

    private static boolean openFile(String fileName) {
        closeFile();
        try {
            File f = new File(fileName);
            if (f.getParentFile() != null) {
                f.getParentFile().mkdirs();
            }
            // Appends to an existing file; without autoflush, output is buffered until flush or
            // stop. An unknown encoding is an IOException too.
            file = new PrintStream(new FileOutputStream(f, true), false, "UTF-8");
            logFile = f;
            // Forces a free space check on the first write to the new file.
            nextSpaceCheck = 0;
            return true;
        } catch (IOException e) {
            System.err.println("Could not open log file " + fileName + ": " + e + ", logging to stdout");
            // Falls back to stdout so messages are not lost when the file cannot open.
            stdout = System.out;
            return false;
        }
    }

    private static void closeFile() {
        if (file != null) {
            file.close();
            file = null;
            logFile = null;
        }
    }
}
