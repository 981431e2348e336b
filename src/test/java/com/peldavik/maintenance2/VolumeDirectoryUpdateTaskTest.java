/*
 * Drives VolumeDirectoryUpdateTask through a MetadataRequestFactory whose overridden methods each
 * answer their callback at once. Because of that, the whole update has run by the time setListener
 * returns and the assertions read the results, with no waiting. Each stub appends a short tag to
 * calls, so the test can compare the exact order of offline, scan, update, layout and online
 * steps. The progress count and correctedBackLinks are derived from the counts the stubs return.
 */
package com.peldavik.maintenance2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.async.Callback;
import com.peldavik.maintenance.BlobBackedTask;
import com.peldavik.maintenance.TaskListener;
import com.peldavik.maintenance.volume.VolumeContext;
import com.peldavik.metadata.MetadataRequestFactory;
import com.peldavik.metadata.ReplicaPlacement;
import com.peldavik.metadata.SizeAndFileCount;
import com.peldavik.metadata.update.BatchUpdateResult;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;
import com.peldavik.proto.MRCMANAGEMENT$VolumeMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

/**
 * UPDATE_VOLUME on a volume of an older directory tree layout: the volume goes offline, its file
 * entries are scanned, its directory tree rewritten and checked in a second pass, then it gets the
 * target layout version and goes online again; the progress counts the entries of both passes.
 */
class VolumeDirectoryUpdateTaskTest {

    @Test
    void anOldLayoutIsRewrittenWhileTheVolumeIsOffline() {
        List<String> calls = new ArrayList<>();
        // A fixed key that every update batch returns as its last key.
        byte[] lastKey = {7};
        MetadataRequestFactory metadata = new MetadataRequestFactory() {
            @Override
            public void fetchVolumeStatistics(ByteString volume, ReplicaPlacement usage, Set<Long> devices,
                    Callback callback) {
                callback.onSuccess(new SizeAndFileCount(3, 30));
            }

            @Override
            public void getLayoutVersion(String volume, Callback callback) {
                // The volume reports layout version 5, and the expected calls show the task
                // targeting version 6 ("update to 6", "layout 6").
                callback.onSuccess(5);
            }

            @Override
            public void setVolumeMode(String volume, MRCMANAGEMENT$VolumeMode mode, int layoutVersion,
                    Callback callback) {
                calls.add(mode + " " + volume);
                callback.onSuccess(null);
            }

            @Override
            public void getVolumeStatus(String volume, Callback callback) {
                callback.onSuccess(0L);
            }

            @Override
            public void scanTreeIndex(ByteString volume, int batchSize, long offset, int targetLayoutVersion,
                    Callback callback) {
                calls.add("scan from " + offset);
                // The scan at offset 0 returns 2 entries and is not done. The task resumes at
                // offset 0 + 2 = 2, and that scan returns 1 entry with the done flag set. So
                // exactly two scans appear, "scan from 0" and "scan from 2".
                callback.onSuccess(new BatchUpdateResult(offset == 0 ? 2 : 1, 0, null, offset > 0));
            }

            @Override
            public void updateTreeIndex(ByteString volume, int targetLayoutVersion, int batchSize, byte[] startKey,
                    boolean secondPass, Callback callback) {
                calls.add((secondPass ? "second pass" : "update") + " to " + targetLayoutVersion);
                // Each pass returns 3 entries and finishes in one batch. The first pass reports 1
                // correction and the second pass reports 0.
                callback.onSuccess(new BatchUpdateResult(3, secondPass ? 0 : 1, lastKey, true));
            }

            @Override
            public void setLayoutVersion(String volume, int layoutVersion, Callback callback) {
                calls.add("layout " + layoutVersion);
                callback.onSuccess(null);
            }
        };
        // Wraps an empty progress message; the task writes its file counts into it, and the test
        // reads them back with build().
        VolumeContext progress = new VolumeContext(MAINTENANCEDATAMODEL$TaskProgress.getDefaultInstance());
        // The descriptor restricts the task to volume v1, which is the name the stubs record, as
        // in "OFFLINE v1".
        BlobBackedTask task = new BlobBackedTask(MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder().setTaskId("1.1")
                .setTaskType(MAINTENANCEDATAMODEL$TaskType.UPDATE_VOLUME).addRestrictToVolumes("v1").build(),
                ByteString.EMPTY, progress);
        VolumeDirectoryUpdateTask update = new VolumeDirectoryUpdateTask(task, metadata);
        // Records how the task ends: finish with a null message is the expected success, and an
        // abort would add its message instead.
        update.setListener(new TaskListener() {
            public void finish(String message) { calls.add("finish " + message); }
            public void abort(String message) { calls.add("abort " + message); }
        });
        // OFFLINE comes first, and ONLINE comes only after "layout 6", so the tree is rewritten
        // and checked while the volume is offline.
        assertEquals(List.of("OFFLINE v1", "scan from 0", "scan from 2", "update to 6", "second pass to 6",
                "layout 6", "ONLINE v1", "finish null"), calls);
        // 6 = 3 entries of the first pass + 3 entries of the second pass.
        assertEquals(6, progress.build().getFileProgress().getFilesProcessed());
        // 1 comes from the first pass's correction count; the second pass adds 0.
        assertEquals(1, update.correctedBackLinks);
    }
}
