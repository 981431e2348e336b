/*
 * Runs the external fstrim command on the mount path of the task's device. setListener resolves
 * the device and starts a daemon thread, which runs trim and hands its result to listener.finish.
 * trim merges stderr into stdout, reads all output, then waits for the exit code. close destroys
 * the running process, and describe reports the state string that trim updates.
 */
package com.peldavik.maintenance.fstrim;

import com.google.common.io.CharStreams;
import com.peldavik.common.devices.DeviceManagerData;
import com.peldavik.common.devices.DeviceManagerEntry;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.maintenance.TaskContext;
import com.peldavik.maintenance.TaskExecutor2;
import com.peldavik.maintenance.TaskListener;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Trims the unused blocks of the file system of the task's device by running fstrim on its mount
 * path. fstrim may take long, so it runs on its own thread; closing the task stops it.
 */
public class FstrimDeviceTask implements TaskExecutor2 {
    private final DeviceManagerData devices;
    private final TaskContext context;
    /**
     * Volatile because it is written on the fstrim thread and read by close.
     */
    private volatile Process process;
    private volatile boolean closed;
    private volatile String state = "waiting";

    public FstrimDeviceTask(DeviceManagerData devices, TaskContext context) {
        this.devices = devices;
        this.context = context;
    }

    @Override
    public void setListener(TaskListener listener) {
        // Only the first device of the restriction list is trimmed.
        final long deviceId = context.getTaskDescriptor().getRestrictToDevices(0);
        DeviceManagerEntry device = devices.getDevices().get(deviceId);
        // A device not known here, or without a descriptor, abandons the task without starting a
        // thread.
        if (device == null || device.getDescriptor() == null) {
            listener.abort("Abandoned because the target device '" + deviceId + "' is not attached here.");
            return;
        }
        final String mountPath = device.getDescriptor().getMountPath();
        // A null result from trim tells the listener the task succeeded.
        Thread thread = new Thread(() -> listener.finish(trim(mountPath)), "fstrim-" + deviceId);
        thread.setDaemon(true);
        thread.start();
    }

    /** Returns null on success, else the error. */
    private String trim(String mountPath) {
        state = "running fstrim on " + mountPath;
        try {
            process = new ProcessBuilder("fstrim", "-v", mountPath).redirectErrorStream(true).start();
            // Covers a close that ran before the process was assigned: the new process is
            // destroyed right after it starts.
            if (closed) {
                process.destroy();
            }
            // Reads until the output stream ends, before waitFor collects the exit code.
            String output = CharStreams.toString(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            int exitCode = process.waitFor();
            state = "fstrim finished: " + output.trim();
            // A nonzero exit code becomes the task's error message, with the command's output
            // attached.
            if (exitCode != 0) {
                return "fstrim on " + mountPath + " failed with exit code " + exitCode + ": " + output.trim();
            }
            Logging.logMessage(Logging.LEVEL_INFO, this, "fstrim on %s: %s", mountPath, output.trim());
            return null;
        } catch (IOException e) {
            state = "fstrim failed: " + e.getMessage();
            return "fstrim on " + mountPath + " failed: " + e.getMessage();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before reporting the interruption as an error.
            Thread.currentThread().interrupt();
            return "fstrim on " + mountPath + " was interrupted";
        }
    }

    @Override
    public String describe(boolean showProgress) {
        return state;
    }

    @Override
    public void close() {
        // The flag is set before the process is read so that trim's own check catches a close that
        // races with its start.
        closed = true;
        Process running = process;
        if (running != null) {
            running.destroy();
        }
    }
}
