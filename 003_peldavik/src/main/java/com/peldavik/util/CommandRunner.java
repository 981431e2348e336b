package com.peldavik.util;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Runs one command line at a time and keeps the output of the last one.
 */
public class CommandRunner {

    private final ShellCommand command = new ShellCommand();

    /** Runs the command and waits for it; a command that cannot be started throws UncheckedIOException. */
    public void run(String commandLine) throws InterruptedException {
        try {
            command.execute(commandLine);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String getOutput() {
        return command.getOutput();
    }
}
