/*
 * Lists a directory in task batches. Each submit hands the dispatcher one backend request, which
 * reads pages through the file system context, keeps the entries the descriptor accepts and hands
 * them to the handler. The read position and the done flag carry over between calls, so each batch
 * picks up where the last one stopped.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.common.common.MaintenanceEndpoint;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.maintenance.progress.IdSource;
import com.peldavik.metadata.attributes.model.NodeLocation;
import com.peldavik.task.throttle.LocalRequestScheduler;
import com.peldavik.task.throttle.TaskSubmitter;

import java.util.ArrayList;
import java.util.List;

/**
 * Task submitter that lists the entries of a directory (node) page by page, from a location on,
 * as directory entries; only entries the descriptor matches are delivered. An empty batch ends the
 * listing.
 */
class NodeRequest implements TaskSubmitter {
    private static final String OPERATION = "LIST_NODE";

    private final LocalRequestScheduler dispatcher;
    private final FileSystemContext backend;
    private final String serviceName;
    private final int servicePort;
    private final ByteString volumeUuid;
    private final long nodeId;
    private final NodeDescriptor node;
    private final IdSource operationKeyFactory;
    /**
     * Key where the next page starts, taken from the location given. It is set to each page's next
     * key and becomes null once the last page is read. It is volatile because the request that
     * writes it may run on another thread than the next submit.
     */
    private volatile byte[] position;
    private volatile boolean done;

    NodeRequest(LocalRequestScheduler dispatcher, FileSystemContext backend, String serviceName, int servicePort,
            ByteString volumeUuid, long nodeId, NodeDescriptor node, NodeLocation location,
            IdSource operationKeyFactory) {
        this.dispatcher = dispatcher;
        this.backend = backend;
        this.serviceName = serviceName;
        this.servicePort = servicePort;
        this.volumeUuid = volumeUuid;
        this.nodeId = nodeId;
        this.node = node;
        this.position = location == null ? null : location.getKey();
        this.operationKeyFactory = operationKeyFactory;
    }

    @Override
    public void submit(int tasks, ResultHandler handler) {
        // After the last page no backend work is queued; the handler is answered with an empty
        // batch directly.
        if (done) {
            handler.succeed(new ArrayList<>());
            return;
        }
        dispatcher.submit(new BackendRequest(serviceName, servicePort,
                operationKeyFactory.create(OPERATION, nodeId, MaintenanceEndpoint.forVolume(volumeUuid.toStringUtf8())),
                () -> {
                    List<DirEntry> entries = new ArrayList<>();
                    // Pages whose entries the filter drops entirely are read past, so a batch is
                    // empty only when the last page was reached without a match. The last page's
                    // entries, if any, still come back in that batch.
                    while (entries.isEmpty() && !done) {
                        DirListing page = backend.filterFiles(null, volumeUuid, nodeId, position, tasks, false,
                                record -> node == null || node.matches(record));
                        entries.addAll(page.getEntries());
                        position = page.nextKey();
                        done = position == null;
                    }
                    return entries;
                }), handler);
    }
}
