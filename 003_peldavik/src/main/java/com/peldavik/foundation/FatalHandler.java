/*
 * Process-wide halt hook. Only the first init installs a FatalHandler wrapping its ExitHandler;
 * later calls just log. haltWith passes the code to that handler. If none was installed, it lazily
 * installs one with no handler, which flushes logging and halts the JVM through Runtime.halt
 * without running shutdown hooks.
 */
package com.peldavik.foundation;

import static com.peldavik.foundation.logging.Logging.LEVEL_DEBUG;
import static com.peldavik.foundation.logging.Logging.logMessage;

import com.peldavik.foundation.logging.Logging;

import java.util.concurrent.atomic.AtomicReference;

public class FatalHandler {

    private static final AtomicReference instance = new AtomicReference();
    private final ExitHandler handler;

    public static void init(ExitHandler handler) {
        if (!instance.compareAndSet(null, new FatalHandler(handler))) {
            logMessage(LEVEL_DEBUG, null, "Fatal already initialized");
        }
    }

    public static void haltWith(int code) {
        getInstance().halt(code);
    }

    private static FatalHandler getInstance() {
        FatalHandler result = (FatalHandler) instance.get();
        if(result == null) {
            // compareAndSet keeps a handler that init installed concurrently, and the re-read
            // returns whichever won.
            instance.compareAndSet(null, new FatalHandler(null));
            result = (FatalHandler) instance.get();
        }
        return result;
    }

    private FatalHandler(ExitHandler handler) {
        this.handler = handler;
    }

    private void halt(int code) {
        if (handler == null) {
            Logging.flush();
            java.lang.Runtime.getRuntime().halt(code);
        } else {
            handler.onExit(code);
        }
    }
}
