/*
 * Feeds catch-up work for one volume in batches. Each submit hands the local scheduler a backend
 * request, which scans the file id index after the saved position for stripes with a replica on
 * the given devices. The request stores the last file id read as the next position, so submits
 * must run one after another. A negative position ends the range, and from then on submit answers
 * empty lists.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.common.common.MaintenanceEndpoint;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.maintenance.progress.IdSource;
import com.peldavik.maintenance.range.RangeHandle;
import com.peldavik.task.throttle.LocalRequestScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The stripes of a volume's files that have a replica on the devices being caught up, read batch
 * by batch in file id order from a start file on. An empty batch ends the range.
 */
class CatchUpRange implements RangeHandle {
    private static final String OPERATION = "CATCH_UP_RANGE";

    private final LocalRequestScheduler dispatcher;
    private final FileSystemContext backend;
    private final String serviceName;
    private final int servicePort;
    private final IdSource operationKeyFactory;
    private final ByteString volumeUuid;
    private final Set<Long> devices;
    private final boolean onlyMarkedCatchUpRequired;
    /**
     * This is the last file id scanned, and the next scan starts after it; it is negative once the
     * index is exhausted. It is volatile so that the value written inside the request is seen by
     * the next submit.
     */
    private volatile long position;

    CatchUpRange(LocalRequestScheduler dispatcher, FileSystemContext backend, String serviceName, int servicePort,
            IdSource operationKeyFactory, ByteString volumeUuid, Set<Long> devices, long fromFileId,
            boolean onlyMarkedCatchUpRequired) {
        this.dispatcher = dispatcher;
        this.backend = backend;
        this.serviceName = serviceName;
        this.servicePort = servicePort;
        this.operationKeyFactory = operationKeyFactory;
        this.volumeUuid = volumeUuid;
        this.devices = devices;
        this.onlyMarkedCatchUpRequired = onlyMarkedCatchUpRequired;
        // A negative start is raised to 0, so the first scan begins after file id 0.
        this.position = Math.max(0, fromFileId);
    }

    @Override
    public void submit(int tasks, ResultHandler handler) {
        if (position < 0) {
            handler.succeed(new ArrayList<>());
            return;
        }
        dispatcher.submit(new BackendRequest(serviceName, servicePort,
                operationKeyFactory.create(OPERATION, position, MaintenanceEndpoint.forVolume(volumeUuid.toStringUtf8()),
                        devices),
                () -> {
                    List<CatchUpStripe> stripes = new ArrayList<>();
                    // A batch with no matching stripes still moves the position on, so the loop
                    // keeps going. For example, with tasks 100 and position 0, if files 1 to 100
                    // match nothing the call returns 100 and the next pass starts at 101. Once the
                    // index is exhausted the call returns -1, which ends the loop.
                    while (stripes.isEmpty() && position >= 0) {
                        position = backend.findCatchUpStripes(volumeUuid, position, tasks, devices,
                                onlyMarkedCatchUpRequired, stripes);
                    }
                    return stripes;
                }), handler);
    }
}
