package com.peldavik.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

/**
 * Runs a command line through /bin/sh and collects its output (stdout and stderr together).
 * execute waits for the command; start runs it in the background, where isRunning tells when it
 * has finished.
 */
public class ShellCommand {

    private Map<String, String> environment;
    private Process process;
    private Thread reader;
    private final StringBuilder output = new StringBuilder();

    public ShellCommand() {
        this(null);
    }

    /** @param environment variables added to the command's environment, may be null */
    public ShellCommand(Map<String, String> environment) {
        this.environment = environment;
    }

    /** Sets the variables added to the environment of the next command; null for none. */
    public void configure(Map<String, String> environment) {
        this.environment = environment;
    }

    /** Starts the command and returns at once. */
    public synchronized void start(String commandLine) throws IOException {
        ProcessBuilder builder = new ProcessBuilder("/bin/sh", "-c", commandLine).redirectErrorStream(true);
        if (environment != null) {
            builder.environment().putAll(environment);
        }
        output.setLength(0);
        process = builder.start();
        final InputStream in = process.getInputStream();
        reader = new Thread(() -> {
            InputStreamReader chars = new InputStreamReader(in, StandardCharsets.UTF_8);
            char[] buffer = new char[4096];
            try {
                int n;
                while ((n = chars.read(buffer)) > 0) {
                    synchronized (output) {
                        output.append(buffer, 0, n);
                    }
                }
            } catch (IOException e) {
                synchronized (output) {
                    output.append("[error reading output: ").append(e.getMessage()).append("]");
                }
            }
        }, "ShellCommand output");
        reader.setDaemon(true);
        reader.start();
    }

    /** Runs the command and waits until it has finished and its output is read. */
    public void execute(String commandLine) throws IOException, InterruptedException {
        start(commandLine);
        process.waitFor();
        reader.join();
    }

    public boolean isRunning() {
        return process != null && (process.isAlive() || reader.isAlive());
    }

    public Process getProcess() {
        return process;
    }

    /** The exit code of the finished command. */
    public int getExitCode() {
        return process.exitValue();
    }

    public String getOutput() {
        synchronized (output) {
            return output.toString();
        }
    }

    /**
     * Runs the command and waits for it.
     *
     * @throws IOException if it cannot be started or exits with a code other than 0
     */
    public static ShellCommandResult run(String commandLine) throws IOException, InterruptedException {
        return runAllowingExitCodes(commandLine, Set.of(0));
    }

    /**
     * Runs the command and waits for it.
     *
     * @throws IOException if it cannot be started or exits with a code not in {@code allowedExitCodes}
     */
    public static ShellCommandResult runAllowingExitCodes(String commandLine, Set<Integer> allowedExitCodes)
            throws IOException, InterruptedException {
        ShellCommand command = new ShellCommand();
        command.execute(commandLine);
        if (!allowedExitCodes.contains(command.getExitCode())) {
            throw new IOException("'" + commandLine + "' failed with exit code " + command.getExitCode() + ": "
                    + command.getOutput());
        }
        return new ShellCommandResult(command.getExitCode(), command.getOutput());
    }
}
