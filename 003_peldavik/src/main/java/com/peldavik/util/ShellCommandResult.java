package com.peldavik.util;

/**
 * Exit code and output of a finished shell command.
 */
public final class ShellCommandResult {

    private final int exitCode;
    private final String output;

    public ShellCommandResult(int exitCode, String output) {
        this.exitCode = exitCode;
        this.output = output;
    }

    public int getExitCode() {
        return exitCode;
    }

    public String getOutput() {
        return output;
    }
}
