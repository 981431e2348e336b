/*
 * Runs a MakeDeviceTask on a temporary directory after replacing the qmkdev command with a shell
 * loop through GlobalConstants override values. The command is a format string with three %s
 * slots. The test then polls until the task's listener records a finish or an abort. It checks
 * that the loop's marker file exists and that the progress step reached DONE.
 */
package com.peldavik.task.makedevice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldavik.common.devices.DeviceDescriptor;
import com.peldavik.constants.GlobalConstants;
import com.peldavik.maintenance.TaskContext;
import com.peldavik.maintenance.TaskListener;
import com.peldavik.proto.MAINTENANCEDATAMODEL$MakeDeviceProgress$Step;
import com.peldavik.proto.MAINTENANCEDATAMODEL$MakeDeviceSettings;
import com.peldavik.proto.MAINTENANCEDATAMODEL$MakeDeviceSettings$DeviceType;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A make-device task on a directory runs qmkdev alone, on the directory, and finishes once it has. */
class MakeDeviceTaskTest {
    @TempDir
    Path dir;

    @AfterEach
    void restoreQmkdev() {
        // GlobalConstants is a single shared instance. Putting the sudo-based command back after
        // each test keeps the shell loop out of later tests.
        GlobalConstants.getInstance().setOverrideValues(Map.of("makeDevice.qmkdevCommand", "sudo -n qmkdev %s %s %s"));
    }

    @Test
    void aDirectoryIsMadeADeviceByQmkdevOnIt() throws Exception {
        // This qmkdev writes the device marker into its last argument, the mount point.
        GlobalConstants.getInstance().setOverrideValues(Map.of("makeDevice.qmkdevCommand",
                "for a in %s %s %s; do d=$a; done; echo device_id=7 > $d/" + DeviceDescriptor.MARKER_FILE));
        // The progress starts from the default TaskProgress. The same object is read for the final
        // step, so the task must update this instance.
        MakeDeviceTaskProgress progress = new MakeDeviceTaskProgress(MAINTENANCEDATAMODEL$TaskProgress.getDefaultInstance());
        // The temp directory is the device path, and the task hands it to the command as the last
        // of the three arguments.
        TaskContext context = new TaskContext(MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder().setTaskId("1.1")
                .setTaskType(MAINTENANCEDATAMODEL$TaskType.MAKE_DEVICE)
                .setMakeDeviceSettings(MAINTENANCEDATAMODEL$MakeDeviceSettings.newBuilder().setServiceUuid("data-1")
                        .setDevicePath(dir.toString()).setDeviceType(MAINTENANCEDATAMODEL$MakeDeviceSettings$DeviceType.DATA))
                .build(), progress);
        List<String> results = new ArrayList<>();
        new MakeDeviceTask(context, "localhost").setListener(new TaskListener() {
            public void finish(String message) { results.add("finish " + message); }
            public void abort(String message) { results.add("abort " + message); }
        });
        // Polls at most 100 times with a 100 ms sleep, about ten seconds in all. It stops as soon
        // as either listener callback has added an entry, and calls buildProgress on each pass.
        for (int i = 0; i < 100 && results.isEmpty(); i++) {
            Thread.sleep(100);
            progress.buildProgress();
        }
        // A successful run calls finish with a null message, giving "finish null". An abort, or no
        // callback within the time limit, fails here.
        assertEquals(List.of("finish null"), results);
        assertTrue(Files.exists(dir.resolve(DeviceDescriptor.MARKER_FILE)));
        assertEquals(MAINTENANCEDATAMODEL$MakeDeviceProgress$Step.DONE,
                progress.buildProgress().getMakeDeviceProgress().getStep());
    }
}
