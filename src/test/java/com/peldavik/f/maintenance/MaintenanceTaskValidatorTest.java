/*
 * Calls MaintenanceTaskValidator directly on StartTaskRequest messages and checks which ones it
 * rejects. The rejection's error type is read from the thrown ErrorResponseException. Device
 * checks look devices up through the lookup installed with DeviceDirectories.publish, which this
 * test replaces with a function that knows only device 7. Copy-job checks go through
 * validateCopyFilesTask, with jobs whose locations name volumes.
 */
package com.peldavik.f.maintenance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.DIRDATAMODEL$DeviceContent;
import com.peldavik.proto.DIRDATAMODEL$DeviceContent$ContentType;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status;
import com.peldavik.proto.MAINTENANCEAPI$CopyFilesSettings;
import com.peldavik.proto.MAINTENANCEAPI$CopyFilesSettings$Job;
import com.peldavik.proto.MAINTENANCEAPI$CopyFilesSettings$Job$Location;
import com.peldavik.proto.MAINTENANCEAPI$CopyFilesSettings$Job$Location$Peldavik;
import com.peldavik.proto.MAINTENANCEAPI$StartTaskRequest;
import com.peldavik.proto.MAINTENANCEAPI$StartTaskRequest$Builder;
import com.peldavik.proto.MAINTENANCEAPI$TaskType;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.server.devices.DeviceDirectories;
import org.junit.jupiter.api.Test;

class MaintenanceTaskValidatorTest {
    /**
     * Built with null for all three constructor arguments; every call below still either returns
     * or throws ErrorResponseException.
     */
    private final MaintenanceTaskValidator validator = new MaintenanceTaskValidator(null, null, null);

    /**
     * Starts a request of the given task type; callers add targets or settings before build().
     */
    private static MAINTENANCEAPI$StartTaskRequest$Builder request(MAINTENANCEAPI$TaskType type) {
        return MAINTENANCEAPI$StartTaskRequest.newBuilder().setTaskType(type);
    }

    /**
     * A copy location naming the given volume.
     */
    private static MAINTENANCEAPI$CopyFilesSettings$Job$Location peldavik(String volume) {
        return MAINTENANCEAPI$CopyFilesSettings$Job$Location.newBuilder()
                .setPeldavik(MAINTENANCEAPI$CopyFilesSettings$Job$Location$Peldavik.newBuilder().setVolume(volume)).build();
    }

    /**
     * Requires the call to throw ErrorResponseException, so any other outcome fails the test.
     * Returns the exception's error type for comparison.
     */
    private static RPC$ErrorType error(org.junit.jupiter.api.function.Executable call) {
        return assertThrows(ErrorResponseException.class, call).getErrorType();
    }

    @Test
    void taskRulesRejectBadRequests() throws Exception {
        // Requests carrying only a task type are refused for these three types. DRAIN is accepted
        // once it names a target device, even device 3, before any lookup is published.
        assertEquals(RPC$ErrorType.INVALID_ARGUMENTS, error(() -> validator.validate(request(MAINTENANCEAPI$TaskType.DRAIN).build())));
        assertEquals(RPC$ErrorType.INVALID_ARGUMENTS, error(() -> validator.validate(request(MAINTENANCEAPI$TaskType.ANALYZE_VOLUMES).build())));
        assertEquals(RPC$ErrorType.INVALID_ARGUMENTS, error(() -> validator.validate(request(MAINTENANCEAPI$TaskType.MAKE_DEVICE).build())));
        validator.validate(request(MAINTENANCEAPI$TaskType.DRAIN).addTargetDevice(3L).build());

        // SCRUB takes ONLINE devices only, CLEANUP also DRAIN ones; unknown ids are refused.
        DeviceDirectories.publish(id -> id != 7 ? null : DIRDATAMODEL$StorageDevice.newBuilder().setDeviceId(7)
                .setDeviceStatus(DIRDATAMODEL$StorageDevice$Status.DRAIN)
                .addContent(DIRDATAMODEL$DeviceContent.newBuilder().setContentType(DIRDATAMODEL$DeviceContent$ContentType.DATA_DEVICE))
                .build());
        validator.validate(request(MAINTENANCEAPI$TaskType.CLEANUP).addTargetDevice(7L).build());
        assertEquals(RPC$ErrorType.INVALID_ARGUMENTS, error(() -> validator.validate(request(MAINTENANCEAPI$TaskType.SCRUB).addTargetDevice(7L).build())));
        assertEquals(RPC$ErrorType.INVALID_ARGUMENTS, error(() -> validator.validate(request(MAINTENANCEAPI$TaskType.CLEANUP).addTargetDevice(8L).build())));
    }

    @Test
    void copyJobRules() {
        // Source and destination are on the same volume, v1.
        MAINTENANCEAPI$CopyFilesSettings$Job sameVolume = MAINTENANCEAPI$CopyFilesSettings$Job.newBuilder()
                .setSource(peldavik("v1")).setDestination(peldavik("v1")).build();
        // A job that copies a volume onto itself is refused, while the same job with destination
        // v2 passes.
        assertEquals(RPC$ErrorType.INVALID_ARGUMENTS, error(() -> validator.validateCopyFilesTask(request(MAINTENANCEAPI$TaskType.COPY_FILES)
                .setCopyFilesSettings(MAINTENANCEAPI$CopyFilesSettings.newBuilder().addJob(sameVolume)).build())));
        validator.validateCopyFilesTask(request(MAINTENANCEAPI$TaskType.COPY_FILES).setCopyFilesSettings(MAINTENANCEAPI$CopyFilesSettings
                .newBuilder().addJob(sameVolume.toBuilder().setDestination(peldavik("v2")))).build());
        // PUSH_DATA with runAsUser set and a job that has a source but no destination is refused.
        // The check only shows that this combination is refused, not which part of it.
        assertEquals(RPC$ErrorType.INVALID_ARGUMENTS, error(() -> validator.validateCopyFilesTask(request(MAINTENANCEAPI$TaskType.PUSH_DATA)
                .setCopyFilesSettings(MAINTENANCEAPI$CopyFilesSettings.newBuilder().setRunAsUser(true)
                        .addJob(MAINTENANCEAPI$CopyFilesSettings$Job.newBuilder().setSource(peldavik("v1")))).build())));
    }
}
