/*
 * Receives the exit code when FatalHandler is asked to halt.
 */
package com.peldavik.foundation;

public interface ExitHandler {
    void onExit(int code);
}
