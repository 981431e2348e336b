package com.peldavik.foundation;

import com.peldavik.foundation.logging.Logging;

/**
 * Central place for errors no caller can handle. Reported errors are logged with their stack
 * trace and the service goes on; fatal errors, and a VirtualMachineError (out of memory, stack
 * overflow) anywhere, halt the process through {@link FatalHandler}. The instance is the uncaught
 * exception handler of the service's threads.
 */
public final class ErrorReporter implements Thread.UncaughtExceptionHandler {

    /** Exit code of a process halted by a fatal error. */
    static final int FATAL_EXIT_CODE = 2;

    private static final ErrorReporter INSTANCE = new ErrorReporter();

    private ErrorReporter() {
    }

    public static ErrorReporter getInstance() {
        return INSTANCE;
    }

    public static Thread.UncaughtExceptionHandler getHandler() {
        return INSTANCE;
    }

    public static Thread.UncaughtExceptionHandler getUncaughtExceptionHandler() {
        return INSTANCE;
    }

    public static Thread.UncaughtExceptionHandler uncaughtExceptionHandler() {
        return INSTANCE;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable t) {
        Logging.logError(Logging.LEVEL_ERROR, thread, t, "Uncaught exception in thread %s", thread.getName());
        haltIfVmError(t);
    }

    /** Logs an unexpected error; the caller goes on. */
    public static void report(Throwable t) {
        Logging.logError(Logging.LEVEL_ERROR, null, t, "Unexpected error: %s", t);
        haltIfVmError(t);
    }
    /** Logs the error and halts the process. */
    public static void handleFatal(Throwable t) {
        Logging.logError(Logging.LEVEL_ERROR, null, t, "Fatal error, halting: %s", t);
        FatalHandler.haltWith(FATAL_EXIT_CODE);
    }
    private static void haltIfVmError(Throwable t) {
        if (t instanceof VirtualMachineError) {
            handleFatal(t);
        }
    }
}
