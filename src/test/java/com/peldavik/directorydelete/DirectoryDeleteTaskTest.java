/*
 * Runs a DirectoryDeleteTask end to end against fakes. A MetadataRequestFactory resolves any path
 * to one directory and lists three files below it. A JniClient subclass only records the target of
 * each unlink and rmdir call. The task reaches that client through a ForwardingClient and a
 * MaintenanceClient, whose two-thread PrioritizedExecutor runs the unlinks, while the TaskExecutor
 * runs work on the calling thread. The listener's finish or abort completes a future, which the
 * test waits on before checking the recorded calls, their order and the progress counters.
 */
package com.peldavik.directorydelete;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.protobuf.ByteString;
import com.peldavik.client.ForwardingClient;
import com.peldavik.client.JniClient;
import com.peldavik.client.MaintenanceClient;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.concurrent.PrioritizedExecutor;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.maintenance.BlobBackedTask;
import com.peldavik.maintenance.TaskExecutor;
import com.peldavik.maintenance.TaskListener;
import com.peldavik.metadata.DirEntry;
import com.peldavik.metadata.DirListing;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.MetadataRequestFactory;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.MAINTENANCEDATAMODEL$DeleteFilesSettings;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress;
import com.peldavik.proto.RPC$UserCredentials;
import com.peldavik.rpc.RetryOptions$RetryBehavior;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

/**
 * DELETE_FILES_IN_VOLUME unlinks every file below the directory through a maintenance client with
 * fewer worker threads than files (the listed files are unlinked in parallel), then removes the
 * directory.
 */
class DirectoryDeleteTaskTest {

    /**
     * The names the task sends to the client start with this volume's name, as in vol/d/a.
     */
    static final ByteString VOLUME = ByteString.copyFromUtf8("vol");

    /**
     * Builds a regular-file record (mode 0100644) with the given id and name, whose parent is 2,
     * the directory's id.
     */
    static FileMetadataRecord file(long id, String name) {
        return FileMetadataRecord.createFile(VOLUME, VOLUME, List.of(2L), List.of(ByteString.copyFromUtf8(name)), id, 0,
                ByteString.EMPTY, ByteString.EMPTY, 0100644, 0, false, 0, 0, null);
    }

    @Test
    void filesBelowTheDirectoryAreUnlinkedAndTheDirectoryRemoved() throws Exception {
        // Starts the TimeSync clock before any of the task machinery is built.
        TimeSync.startSystemClock();
        // Unlinks are recorded from pool threads while the test thread reads the list, hence a
        // thread-safe list.
        List<String> calls = new CopyOnWriteArrayList<>();
        // Subclassed so that unlinkFile and removeDirectory record their target instead of sending
        // a request.
        JniClient jni = new JniClient(new String[] {"localhost:1"}, null, "test", DIRTYPES$ServiceOrDeviceType.CLIENT,
                0, RetryOptions$RetryBehavior.NEVER, true, false, true, null, true) {
            @Override
            public String getClientUuid() {
                return "metadata-1";
            }

            @Override
            public void unlinkFile(RPC$UserCredentials credentials, ByteString name) {
                calls.add("unlink " + name.toStringUtf8());
                try {
                    // Slows each unlink. The later check that rmdir is the last recorded call then
                    // only passes if the directory is removed after the unlinks have finished, not
                    // merely after they started.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag rather than dropping it.
                    Thread.currentThread().interrupt();
                }
            }

            @Override
            public void removeDirectory(RPC$UserCredentials credentials, ByteString name) {
                calls.add("rmdir " + name.toStringUtf8());
            }
        };
        // Runnable::run executes work on the submitting thread. The enabled id matches the task id
        // in the descriptor below.
        TaskExecutor tasks = new TaskExecutor(Runnable::run);
        tasks.enableTask("7.1");
        MaintenanceClient maintenance = new MaintenanceClient("test", jni, tasks, null,
                new PrioritizedExecutor(Executors.newFixedThreadPool(2), 0, 2));
        FileMetadataRecord directory = FileMetadataRecord.createDirectory(VOLUME, VOLUME, 1, ByteString.copyFromUtf8("d"),
                2, 0, ByteString.EMPTY, ByteString.EMPTY, 040755, 0, null);
        MetadataRequestFactory metadata = new MetadataRequestFactory() {
            @Override
            public void resolvePath(ByteString volumeUuid, ByteString path, ResultHandler handler) {
                // Every path resolves to the same directory record: id 2, named d.
                handler.succeed(directory);
            }

            @Override
            public void filterFiles(RPC$UserCredentials credentials, ByteString volumeId, Long directoryId, byte[] position,
                    int maxResults, boolean recursive, Predicate<FileMetadataRecord> filter, ResultHandler handler) {
                // The file listing sees two files, the directory walk no subdirectories.
                handler.succeed(new DirListing(recursive ? List.of(
                        new DirEntry(file(3, "a"), 2, ByteString.copyFromUtf8("a")),
                        new DirEntry(file(4, "b"), 2, ByteString.copyFromUtf8("b")),
                        new DirEntry(file(5, "c"), 2, ByteString.copyFromUtf8("c"))) : Collections.emptyList(), null));
            }
        };
        // The tracker serves as the task's progress and as the ForwardingClient's id source, and
        // it is read back at the end for deletion errors.
        DeleteProgressTracker progress = new DeleteProgressTracker(MAINTENANCEDATAMODEL$TaskProgress.getDefaultInstance());
        // Task 7.1 is limited to volume vol and deletes below /d. The fake resolvePath ignores the
        // path, so any value would reach the same directory.
        BlobBackedTask task = new BlobBackedTask(MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder().setTaskId("7.1")
                .addRestrictToVolumes("vol").setDeleteFilesSettings(MAINTENANCEDATAMODEL$DeleteFilesSettings.newBuilder()
                        .setDirectoryPath("/d")).build(), ByteString.EMPTY, progress);
        // Completed by whichever listener method runs; the prefix tells finish from abort.
        CompletableFuture<String> finished = new CompletableFuture<>();
        // Nothing else starts the task, so building it and setting the listener are enough for it
        // to run to the end this future waits for, up to 30 seconds.
        new DirectoryDeleteTask(task, metadata, new ForwardingClient("7.1", 0, progress.getIdSource(), maintenance))
                .setListener(new TaskListener() {
                    public void finish(String message) { finished.complete("finish " + message); }
                    public void abort(String message) { finished.complete("abort " + message); }
                });

        // A successful run finishes with a null message.
        assertEquals("finish null", finished.get(30, TimeUnit.SECONDS));
        // Sorting makes the check independent of the order in which the pool threads recorded the
        // unlinks.
        assertEquals(List.of("rmdir vol/d", "unlink vol/d/a", "unlink vol/d/b", "unlink vol/d/c"),
                calls.stream().sorted().collect(Collectors.toList()));
        // The unsorted list then checks that the directory removal came last.
        assertEquals("rmdir vol/d", calls.get(calls.size() - 1));
        // No unlink counted as a deletion error.
        assertEquals(0, progress.build().getDeleteFilesProgress().getFilesWithDeletionErrors());
    }
}
