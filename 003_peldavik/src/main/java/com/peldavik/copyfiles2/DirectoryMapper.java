/*
 * Maps source directory ids to destination directory ids, creating missing destination directories
 * through the copy worker, and notes temporary copy directories so that their contents are
 * skipped. initRoot must complete first. mapEntry then walks upward from an entry's parent through
 * SourceDirectoryCallback and SourceFileCallback until it meets a mapped ancestor (source id 1
 * always counts as mapped), then creates or records each directory on the way back down. Requests
 * for a directory that is already being resolved wait in backlog, and completeMapping gives them
 * the same outcome. Skips arrive on the failure path as MappingSuccess; real errors arrive as
 * MappingFailure.
 */
package com.peldavik.copyfiles2;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.protobuf.ByteString;
import com.peldavik.common.FilePath;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.foundation.LruMap;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.instrumentation.metrics.Metric3;
import com.peldavik.maintenance.TaskExecutor;
import com.peldavik.metadata.FileType;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.util.ByteStringUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DirectoryMapper {
    /**
     * Capacity passed to the LruMap behind directoryMap.
     */
    private static final IntegerConstant lruCacheSize =
        new IntegerConstant("maintenance.directoryMapper.lruCacheSize", 100_000);
    private static final Metric3 totalMappedDirectories =
        new Metric3("maintenance/directory_mapper/total_mapped_directories", Metrics$MetricDescription$Unit.NO_UNIT,
                "Total number of directories mapped to (and possibly created at) the destination");
    private static final Metric3 totalSkippedDirectories =
        new Metric3("maintenance/directory_mapper/total_skipped_directories", Metrics$MetricDescription$Unit.NO_UNIT,
                "Total number of directories that were skipped as they are located in a tmp copy directory");
    private static final Metric3 totalSkippedFiles =
        new Metric3("maintenance/directory_mapper/total_skipped_files", Metrics$MetricDescription$Unit.NO_UNIT,
                "Total number of files that were skipped as they are located in a tmp copy directory");
    private static final Metric3 inFlightMappings =
        new Metric3("maintenance/directory_mapper/in_flight_mappings", Metrics$MetricDescription$Unit.NO_UNIT,
                "Number of directories currently being mapped");
    private static final Metric3 backloggedRequests =
        new Metric3("maintenance/directory_mapper/backlogged_requests", Metrics$MetricDescription$Unit.NO_UNIT,
                "Number of backlogged requests due to in-flight directory mappings");

    /**
     * Label for every metric here and the key passed to guardFuture.
     */
    final String mountPath;
    /**
     * guardFuture on this executor may return null; each caller then returns without sending a
     * request or calling any callback.
     */
    final TaskExecutor sourceDirectories;
    private final CopyWorkerClient directoryIdResolver;
    final CopyWorkerApi copyWorker;
    /**
     * When true, each source directory maps to its own id and no destination directory is created.
     */
    final boolean inPlace;

    /**
     * Either empty or ending with FilePath.SEPARATOR after normalizePath.
     */
    private final ByteString destinationPath;
    // maps source directory id to destination directory id
    private final Map directoryMap;
    // The set of all known tmp directory ids. Any file mapping to a directory in this set can be ignored.
    final Set tmpCopyIds;
    /**
     * Source directory ids currently being resolved; a further request for one of them goes to
     * backlog instead.
     */
    private final Set mappingInFlight;
    /**
     * Maps a source directory id to the requests waiting on it; completeMapping drains it.
     */
    private final Multimap backlog;
    /**
     * -1 until initRoot completes; mapEntry asserts that it is positive.
     */
    long rootDirectoryId;

    public DirectoryMapper(String mountPath, TaskExecutor sourceDirectories, CopyWorkerClient directoryIdResolver,
            CopyWorkerApi copyWorker, boolean inPlace, ByteString destinationPath) {
        // In-place recode cannot target a destination path; this is checked only when assertions
        // are enabled.
        assert !inPlace || ByteStringUtil.isEmpty(destinationPath) : "Unsupported destination path for in-place recode: "
            + destinationPath;
        this.mountPath = mountPath;
        this.sourceDirectories = sourceDirectories;
        this.directoryIdResolver = directoryIdResolver;
        this.copyWorker = copyWorker;
        this.inPlace = inPlace;
        this.destinationPath = normalizePath(destinationPath);
        // Wrapped with Collections.synchronizedMap. An id other than 1 that is absent from the map
        // counts as unmapped and is resolved again.
        this.directoryMap = Collections.synchronizedMap(new LruMap(lruCacheSize.get()));
        this.tmpCopyIds = new HashSet();
        this.mappingInFlight = new HashSet();
        this.backlog = ArrayListMultimap.create();
        rootDirectoryId = -1;
    }

    private static ByteString normalizePath(ByteString path) {
        if (ByteStringUtil.isEmpty(path)) {
            return ByteString.EMPTY;
        }
        // A path without a trailing separator gets one appended, and a path that already ends with
        // it is returned unchanged.
        return path.endsWith(FilePath.SEPARATOR) ? path : path.concat(FilePath.SEPARATOR);
    }

    /**
     * Initialize the root id, i.e. the id of the directory that files and sub-directories will be created under.
     */
    public void initRoot(ResultHandler c) {
        // With no destination path, entries land under destination id 1 and no RPC is made.
        if (ByteStringUtil.isEmpty(destinationPath)) {
            rootDirectoryId = 1;
            c.succeed(null);
            return;
        }
        // RootDirectoryCallback stores the resolved id before succeeding c; an error reaches c
        // unchanged.
        copyWorker.resolveDirectory(destinationPath, new RootDirectoryCallback(this, c));
    }

    public void lookupDestination(SourceFileInfo file, ResultHandler c) {
        // ParentMappingCallback turns a successful mapping into the destination id of the entry's
        // parent.
        mapEntry(file, new ParentMappingCallback(this, c, file));
    }

    /**
     * Example: file f in directory 20, whose owner is 10, which sits under root 1, with nothing
     * mapped yet. Directory 20 goes in flight and is loaded; mapEntry on 20 puts 10 in flight;
     * mapEntry on 10 finds 1 mapped and succeeds. Then 10 is created under rootDirectoryId, 20
     * under 10's destination, and f's callback succeeds last.
     */
    public void mapEntry(SourceFileInfo file, ResultHandler c) {
        // Make sure that the root directory has been initialized
        assert rootDirectoryId > 0 : "Missing initialization.";

        // Find first mapped parent and work our way downwards, creating target directories where necessary.

        // Source directory that has to be mapped
        long parentId = file.getType() == FileType.DIRECTORY ? file.getOwnerId() : file.getParentId();
        assert file.getType() != FileType.DIRECTORY || !tmpCopyIds.contains(parentId) : "Unexpected directory in tmp copy directory.";
        // parentId is the owner id for a directory and the parent id otherwise. This check runs
        // before the temporary and tmp-copy tests, so an entry whose parent is already mapped
        // succeeds at once.
        if (hasMapping(parentId)) {
            c.succeed(null);
            return;
        }
        if (file.isTemporary()) {
            // Found a tmp copy directory. Keep note of it, so files located in it can be skipped.
            tmpCopyIds.add(file.getFileId());
            totalSkippedDirectories.increment(mountPath, 1);
            // A skip goes through fail with MappingSuccess rather than succeed, so callers can
            // tell a skipped entry from a mapped one.
            c.fail(new MappingSuccess());
            return;
        }
        // Only regular files are skipped here; the assertion above rules out a directory inside a
        // tmp copy directory.
        if (file.getType() == FileType.FILE && tmpCopyIds.contains(parentId)) {
            totalSkippedFiles.increment(mountPath, 1);
            c.fail(new MappingSuccess());
            return;
        }

        if (mappingInFlight.contains(parentId)) {
            // Multiple files belong to the same directory, and we're fetching entries in parallel; make sure that we
            // know this is handled already
            backlog.put(parentId, new PendingMapping(file, c));
            backloggedRequests.set(mountPath, backlog.size());
        } else {
            // The first request for a directory starts resolution and is answered first; later
            // requests wait in backlog until completeMapping.
            mappingInFlight.add(parentId);
            inFlightMappings.set(mountPath, mappingInFlight.size());
            resolveSourceDirectory(parentId, c);
        }
    }

    /**
     * Clears the in-flight mark, answers c, then gives every backlogged request for the same
     * directory the same outcome. A null result means success.
     */
    final void completeMapping(long sourceDirectoryId, MappingResult result, ResultHandler c) {
        mappingInFlight.remove(sourceDirectoryId);
        inFlightMappings.set(mountPath, mappingInFlight.size());

        if (result != null) {
            if (result instanceof MappingSuccess) {
                // For the first request a MappingSuccess is always counted as a skipped directory;
                // backlogged requests are counted below by their own type.
                totalSkippedDirectories.increment(mountPath, 1);
            }
            c.fail(result);
        } else {
            c.succeed(null);
        }

        // Example: if files in directory 20 were waiting while 20 was resolved, each gets this
        // same result and the backlog gauge drops by one per request.
        for (PendingMapping mapping : (Collection<PendingMapping>) backlog.get(sourceDirectoryId)) {
            if (result != null) {
                if (result instanceof MappingSuccess) {
                    if (mapping.directory.getType() == FileType.DIRECTORY) {
                        totalSkippedDirectories.increment(mountPath, 1);
                    } else {
                        totalSkippedFiles.increment(mountPath, 1);
                    }
                }
                mapping.callback.fail(result);
            } else {
                mapping.callback.succeed(null);
            }
            backloggedRequests.decrement(mountPath, 1);
        }
        // The entries are removed only after the loop, so the loop never changes the collection it
        // is iterating.
        backlog.removeAll(sourceDirectoryId);
    }

    private void resolveSourceDirectory(long sourceDirectoryId, ResultHandler c) {
        assert sourceDirectoryId >= 1 : "Invalid sourceDirectoryId: " + sourceDirectoryId;
        // If guardFuture returns null, no lookup is sent and c is never called.
        ResultHandler wrapper = sourceDirectories.guardFuture(mountPath, new SourceDirectoryCallback(this, c, sourceDirectoryId));
        if (wrapper == null) {
            return;
        }
        // The loaded metadata goes to SourceDirectoryCallback, which continues the walk upward.
        directoryIdResolver.ensureFile(sourceDirectoryId, wrapper);
    }

    long getDestinationId(long sourceDirectoryId) {
        assert sourceDirectoryId > 0 : "Invalid sourceDirectoryId: " + sourceDirectoryId;
        assert hasMapping(sourceDirectoryId) : "Missing mapping for " + sourceDirectoryId + ": "
            + directoryMap.toString();
        // Source id 1 is never stored in directoryMap; it maps to rootDirectoryId.
        if (sourceDirectoryId > 1) {
            return (Long)directoryMap.get(sourceDirectoryId);
        }
        return rootDirectoryId;
    }

    void putMapping(long sourceDirectoryId, long destinationDirectoryId) {
        // Ids 0 and 1 are rejected here, because the source root is handled by hasMapping and
        // getDestinationId instead.
        assert sourceDirectoryId > 1 : "Invalid sourceDirectoryId: " + sourceDirectoryId;
        assert destinationDirectoryId > 1 : "Invalid destinationDirectoryId: " + destinationDirectoryId;
        totalMappedDirectories.increment(mountPath, 1);
        directoryMap.put(sourceDirectoryId, destinationDirectoryId);
    }

    boolean hasMapping(long sourceDirectoryId) {
        assert sourceDirectoryId > 0 : "Invalid sourceDirectoryId: " + sourceDirectoryId;
        if (directoryMap.containsKey(sourceDirectoryId)) {
            return true;
        }
        // Source id 1 always counts as mapped, so an upward walk that reaches it stops there.
        return sourceDirectoryId == 1;
    }
}
