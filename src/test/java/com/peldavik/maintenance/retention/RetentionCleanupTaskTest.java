/*
 * Runs a retention cleanup task for volume "v1" over files served by a stubbed volume listing. The
 * forwarding client's offset request serves as the unlink, and each call is recorded by its file's
 * cookie. The test checks which files are unlinked, how many are counted as processed, and that a
 * listing failure aborts the task.
 */
package com.peldavik.maintenance.retention;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.protobuf.ByteString;
import com.peldavik.client.ForwardingClient;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.maintenance.BlobBackedTask;
import com.peldavik.maintenance.PlacementFile;
import com.peldavik.maintenance.TaskListener;
import com.peldavik.maintenance.progress.ProgressBase;
import com.peldavik.metadata.MetadataRequestFactory;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress;
import com.peldavik.proto.MRCMANAGEMENT$Condition;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.task.throttle.TaskSubmitter;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;

class RetentionCleanupTaskTest {

    /**
     * Proxies a PlacementFile that answers only the listed methods. Any other method returns null,
     * which would fail on unboxing for a primitive return type.
     */
    static PlacementFile file(long id, MRCMANAGEMENT$Condition condition, boolean retained) {
        return (PlacementFile) Proxy.newProxyInstance(PlacementFile.class.getClassLoader(), new Class<?>[] {PlacementFile.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getKey": case "getFileId": return id;
                        case "getFileSize": case "getEpoch": return 0L;
                        case "getCondition": return condition;
                        case "hasRetentionData": return retained;
                        case "getVolumeUuid": return ByteString.copyFromUtf8("v1");
                        // The cookie "c<id>" is what the recorded unlink shows, so it identifies
                        // which file was unlinked.
                        case "getCookie": return ByteString.copyFromUtf8("c" + id);
                        default: return null;
                    }
                });
    }

    /**
     * Wires the given TaskSubmitter in as the volume's file listing, ignoring volume and zone, and
     * returns every unlink and listener outcome in order.
     */
    static List<String> run(TaskSubmitter files, ProgressBase progress) {
        List<String> calls = new ArrayList<>();
        MetadataRequestFactory metadata = new MetadataRequestFactory() {
            @Override
            public TaskSubmitter newVolumeReplicaSetRequest(ByteString volume, long zone) {
                return files;
            }
        };
        ForwardingClient client = new ForwardingClient("v1", 0, null, null) {
            @Override
            public void sendOffsetRequest(ByteString volume, long epoch, ByteString cookie, long fileId, ResultHandler done) {
                calls.add("unlink " + cookie.toStringUtf8());
                done.succeed(null);
            }
        };
        new RetentionCleanupTask(new BlobBackedTask(MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder().addRestrictToVolumes("v1")
                .build(), ByteString.EMPTY, progress), metadata, client).setListener(new TaskListener() {
                    public void finish(String message) { calls.add("finish " + message); }
                    public void abort(String message) { calls.add("abort " + message); }
                });
        return calls;
    }

    @Test
    void onlyExpiredRetainedFilesAreUnlinked() {
        // A mutable list so the lister can remove the batch. The first listing returns the three
        // files and every later one returns an empty list, after which the task finishes.
        List<List<PlacementFile>> batches = new ArrayList<>(List.of(List.of(
                file(1, MRCMANAGEMENT$Condition.RETENTION_EXPIRED, true),
                file(2, MRCMANAGEMENT$Condition.RETENTION_EXPIRED, false),
                file(3, MRCMANAGEMENT$Condition.OK, true))));
        ProgressBase progress = new ProgressBase(MAINTENANCEDATAMODEL$TaskProgress.getDefaultInstance());
        // Only file 1 is unlinked: it is RETENTION_EXPIRED and has retention data. File 2 is
        // expired but has no retention data, and file 3 has retention data but its condition is
        // OK.
        assertEquals(List.of("unlink c1", "finish null"),
                run((tasks, handler) -> handler.succeed(batches.isEmpty() ? Collections.emptyList() : batches.remove(0)), progress));
        // All three listed files count as processed, not just the one unlinked.
        assertEquals(3, progress.getFilesProcessed());

        // A listing failure with ENTITY_NOT_FOUND aborts with "Failed listing files: <message> /
        // <error type>", and nothing is unlinked.
        assertEquals(List.of("abort Failed listing files: gone / ENTITY_NOT_FOUND"), run((tasks, handler) -> handler.fail(
                RPC$RPCHeader$ErrorResponse.newBuilder().setErrorType(RPC$ErrorType.ENTITY_NOT_FOUND).setErrorMessage("gone").build()),
                new ProgressBase(MAINTENANCEDATAMODEL$TaskProgress.getDefaultInstance())));
    }
}
