/*
 * Runs a reaccount task for volume "v1" against stubbed metadata calls. The task first creates a
 * volume checkpoint, then writes new accounting from it, and the test checks the reported
 * progress. A failed checkpoint ends the task either with finish or with abort, depending on the
 * error type.
 */
package com.peldavik.maintenance.reaccount;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.maintenance.TaskContext;
import com.peldavik.maintenance.TaskListener;
import com.peldavik.metadata.MetadataRequestFactory;
import com.peldavik.metadata.SizeAndFileCount;
import com.peldavik.metadata.attributes.storage.StorageLocation;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class ReaccountVolumeTaskTest {

    /** Answers the checkpoint with the given error (or success) and records the calls. */
    static class Metadata extends MetadataRequestFactory {
        /**
         * Records calls in order. The same Metadata object is reused across runs, so later runs
         * keep appending here.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * null makes the checkpoint succeed; any other value fails it with this error type and the
         * message "x".
         */
        RPC$ErrorType checkpointError;

        @Override
        public void createVolumeCheckpoint(ByteString volume, ResultHandler handler) {
            calls.add("checkpoint " + volume.toStringUtf8());
            if (checkpointError == null) {
                handler.succeed(null);
            } else {
                handler.fail(RPC$RPCHeader$ErrorResponse.newBuilder().setErrorType(checkpointError).setErrorMessage("x").build());
            }
        }

        @Override
        public void writeNewVolumeAccounting(StorageLocation checkpoint, ByteString volume, ResultHandler handler) {
            calls.add("accounting " + volume.toStringUtf8());
            // The fixed result of 3 files and 900 bytes is where the asserted counts and the "3
            // files, 900 bytes" description come from.
            handler.succeed(new SizeAndFileCount(3, 900));
        }
    }

    /**
     * run replaces this each time, so after a run it holds that run's progress.
     */
    static ReaccountProgress progress;

    /**
     * Runs the task once for volume "v1" and returns the listener outcomes. It relies on the task
     * completing within setListener.
     */
    static List<String> run(Metadata metadata) {
        List<String> outcome = new ArrayList<>();
        progress = new ReaccountProgress(MAINTENANCEDATAMODEL$TaskProgress.getDefaultInstance());
        new ReaccountVolumeTask(new TaskContext(MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder().addRestrictToVolumes("v1")
                .build(), progress), metadata).setListener(new TaskListener() {
                    public void finish(String message) { outcome.add("finish " + message); }
                    public void abort(String message) { outcome.add("abort " + message); }
                });
        return outcome;
    }

    @Test
    void reaccountWritesTheAccountingFromACheckpointAndFailsByErrorKind() {
        Metadata metadata = new Metadata();
        assertEquals(List.of("finish null"), run(metadata));
        // The checkpoint is created before the accounting is written.
        assertEquals(List.of("checkpoint v1", "accounting v1"), metadata.calls);
        // the reaccounted file count is the task's processed files and estimate
        MAINTENANCEDATAMODEL$TaskProgress reported = progress.buildProgress().build();
        assertEquals(3, reported.getFileProgress().getFilesProcessed());
        assertEquals(3, reported.getCollectedMetrics().getTargetFileCountEstimate());
        assertEquals("3 files, 900 bytes reaccounted", progress.describe());

        metadata.checkpointError = RPC$ErrorType.TIMEOUT;
        // A TIMEOUT on the checkpoint ends with finish, while INVALID_ARGUMENTS ends with abort.
        // Both messages read "Failed creating the volume checkpoint: <message> / <error type>".
        assertEquals(List.of("finish Failed creating the volume checkpoint: x / TIMEOUT"), run(metadata));
        metadata.checkpointError = RPC$ErrorType.INVALID_ARGUMENTS;
        assertEquals(List.of("abort Failed creating the volume checkpoint: x / INVALID_ARGUMENTS"), run(metadata));
    }
}
