/*
 * Runs placement enforcement for single files outside any scheduled task. tryAcquire admits a file
 * only while fewer than the configured limit are running. It then records "in progress" and hands
 * enforce to the executor under the pseudo task id enabled in the constructor. enforce opens a
 * pool over a replica-set request bounded to the one file id, runs a FilePlacementEnforcer on each
 * item, and stores the result as the outcome. Exhaustion or a listing error frees the slot.
 * inProgress is guarded by the monitor; outcomes is a concurrent map because the callbacks write
 * it outside the monitor.
 */
package com.peldavik.maintenance;

import com.google.protobuf.ByteString;
import com.peldavik.client.ForwardingClient;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.fileaggregation.CopyRateLimiter;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.MetadataRequestFactory;
import com.peldavik.maintenance.progress.ProgressBase;
import com.peldavik.placement.enforce.FilePlacementEnforcer;
import com.peldavik.placement.enforce.PlacementState;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.task.throttle.FileProcessingPool;
import com.peldavik.task.throttle.KeyedItem;
import com.peldavik.task.throttle.LocalRegistry;
import com.peldavik.task.throttle.ProcessingCallback;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Enforces the placement of single files on request (the enforce_placement attribute): the
 * placement of the file is checked and its replicas corrected, with at most a limited number of
 * files at a time. The outcome of the latest enforcement of a file can be read back.
 */
public class PlacementResolver {
    /** The pseudo task all single-file requests run under. */
    static final String TASK_ID = "SINGLE_FILE_MAINTENANCE";
    /**
     * Read through get() on every tryAcquire, so the admission check always uses the current
     * value.
     */
    private static final IntegerConstant MAX_IN_PROGRESS =
            new IntegerConstant("maintenance.singleFileEnforcePlacement.limit", 10);
    /**
     * Once the map holds this many entries, tryAcquire clears all of them, including ones still in
     * progress. Those may then read back as null until their enforcement writes again.
     */
    private static final int MAX_REMEMBERED = 1000;

    private final MetadataRequestFactory metadata;
    private final CopyRateLimiter storage;
    private final ForwardingClient client;
    private final LocalRegistry registry;
    private final RemoteEcRequestDispatcher ecDispatcher;
    private final TaskExecutor executor;
    private final ProgressBase progress = new ProgressBase(MAINTENANCEDATAMODEL$TaskProgress.getDefaultInstance());
    /** Outcome by "volume:file id"; "in progress" while the enforcement runs. */
    private final Map<String, String> outcomes = new ConcurrentHashMap<>();
    /**
     * Counts admitted enforcements whose pool has not yet ended; it changes only in synchronized
     * tryAcquire and release.
     */
    private int inProgress;

    public PlacementResolver(MetadataRequestFactory metadata, CopyRateLimiter storage, ForwardingClient client,
            LocalRegistry registry, RemoteEcRequestDispatcher ecDispatcher, TaskExecutor executor) {
        this.metadata = metadata;
        this.storage = storage;
        this.client = client;
        this.registry = registry;
        this.ecDispatcher = ecDispatcher;
        this.executor = executor;
        executor.enableTask(TASK_ID);
    }

    /** Starts enforcing the placement of the file; false if too many files are in progress. */
    public synchronized boolean tryAcquire(FileMetadataRecord file) {
        // Example: with the limit at 10 and 10 files running, the eleventh call returns false and
        // leaves the map unchanged.
        if (inProgress >= MAX_IN_PROGRESS.get()) {
            return false;
        }
        inProgress++;
        final String key = key(file.getVolumeUuid(), file.getId());
        if (outcomes.size() >= MAX_REMEMBERED) {
            outcomes.clear();
        }
        outcomes.put(key, "in progress");
        final ByteString volume = file.getVolumeUuid();
        final long fileId = file.getId();
        // Volume and id are copied to locals, so the task captures them rather than the record.
        executor.executeAlways(() -> enforce(volume, fileId, key));
        return true;
    }

    /** The outcome of the latest enforcement of the file, null if there was none. */
    public String getEnforcedPlacement(FileMetadataRecord file) {
        return outcomes.get(key(file.getVolumeUuid(), file.getId()));
    }

    private void enforce(ByteString volume, long fileId, String key) {
        // The check is bounded to the one file.
        FileProcessingPool[] pool = new FileProcessingPool[1];
        // A one-element array holds the pool so the anonymous callback can reach it; a local
        // assigned from this very expression could not be captured.
        pool[0] = new FileProcessingPool(
                metadata.newBoundedReplicaSetRequest(volume, Collections.emptySet(), fileId, fileId),
                new ProcessingCallback() {
                    @Override
                    public void onItem(KeyedItem item) {
                        PlacementFile placementFile = (PlacementFile) item;
                        new FilePlacementEnforcer(placementFile, metadata, storage, client, registry, ecDispatcher,
                                false, progress, new ResultHandler<PlacementState, RPC$RPCHeader$ErrorResponse>() {
                                    @Override
                                    public void onSuccess(PlacementState state) {
                                        // The outcome is the enforcer's state, followed by ":
                                        // message" when it has an error message. The key is
                                        // finished in either case so the pool can end.
                                        outcomes.put(key, state.getErrorMessage() == null
                                                ? String.valueOf(state.getState())
                                                : state.getState() + ": " + state.getErrorMessage());
                                        pool[0].finish(placementFile.getKey());
                                    }

                                    @Override
                                    public void onFailure(RPC$RPCHeader$ErrorResponse error) {
                                        outcomes.put(key, "failed: " + error.getErrorMessage());
                                        pool[0].finish(placementFile.getKey());
                                    }
                                }).enforce();
                    }

                    @Override
                    public void onExhausted() {
                        // An entry that is missing (cleared meanwhile) or still "in progress"
                        // becomes "done", while an outcome the enforcer already wrote is kept.
                        outcomes.putIfAbsent(key, "done");
                        outcomes.replace(key, "in progress", "done");
                        release();
                    }

                    @Override
                    public void onError(RPC$RPCHeader$ErrorResponse error) {
                        outcomes.put(key, "failed: " + error.getErrorMessage());
                        release();
                    }
                }, 1, null);
        pool[0].scheduleFill();
    }

    private synchronized void release() {
        inProgress--;
    }

    private static String key(ByteString volume, long fileId) {
        // Example: file 42 in a volume whose UUID bytes read as text V gets the key "V:42".
        return volume.toStringUtf8() + ":" + fileId;
    }
}
