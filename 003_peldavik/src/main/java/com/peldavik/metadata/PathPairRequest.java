/*
 * Resolves one path of a volume through a single backend request queued on the dispatcher and
 * returns its directory entries as the only batch. A flag set by that request makes every later
 * submit answer with an empty batch without touching the backend.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.common.common.MaintenanceEndpoint;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.maintenance.progress.IdSource;
import com.peldavik.task.throttle.LocalRequestScheduler;
import com.peldavik.task.throttle.TaskSubmitter;

import java.util.ArrayList;
import java.util.List;

/**
 * Task submitter that delivers the entries of a path of a volume, from the first directory below
 * the root down to the path's target, as one batch; the next batch is empty.
 */
class PathPairRequest implements TaskSubmitter {
    private static final String OPERATION = "RESOLVE_PATH_ENTRIES";

    private final LocalRequestScheduler dispatcher;
    private final FileSystemContext backend;
    private final String serviceName;
    private final int servicePort;
    private final ByteString volumeUuid;
    private final ByteString path;
    private final IdSource operationKeyFactory;
    /**
     * Volatile, since it is written by the request the dispatcher runs and read by the next
     * submit.
     */
    private volatile boolean delivered;

    PathPairRequest(LocalRequestScheduler dispatcher, FileSystemContext backend, String serviceName, int servicePort,
            ByteString volumeUuid, ByteString path, IdSource operationKeyFactory) {
        this.dispatcher = dispatcher;
        this.backend = backend;
        this.serviceName = serviceName;
        this.servicePort = servicePort;
        this.volumeUuid = volumeUuid;
        this.path = path;
        this.operationKeyFactory = operationKeyFactory;
    }

    @Override
    public void submit(int tasks, ResultHandler handler) {
        if (delivered) {
            handler.succeed(new ArrayList<>());
            return;
        }
        // The requested task count does not limit the batch; the whole path comes back at once.
        dispatcher.submit(new BackendRequest(serviceName, servicePort,
                operationKeyFactory.create(OPERATION, path, MaintenanceEndpoint.forVolume(volumeUuid.toStringUtf8())),
                () -> {
                    List<DirEntry> entries = new ArrayList<>();
                    for (FileMetadataRecord record : backend.resolvePath(volumeUuid, path)) {
                        // Null records and records with an id of 1 or less are skipped rather than
                        // delivered.
                        if (record != null && record.getId() > 1) {
                            entries.add(new DirEntry(record));
                        }
                    }
                    // Set only after resolvePath has returned. If that call throws, the flag stays
                    // false and a later submit resolves the path again.
                    delivered = true;
                    return entries;
                }), handler);
    }
}
