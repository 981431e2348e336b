/*
 * Turns a file-listing request into a scheduled FetchTask. submit builds an Operation from the
 * IdSource, using a fixed operation name, the cursor bytes and an endpoint parsed from the cursor
 * text, then hands a FetchTask and the caller's handler to the dispatcher. The payload, ready and
 * sequence fields are not final and are visible to the package. The scheduler's capacity hint is
 * read from sequence.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.common.common.MaintenanceEndpoint;
import com.peldavik.task.throttle.LocalRequestScheduler;
import com.peldavik.task.operation.Operation;
import com.peldavik.maintenance.progress.IdSource;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.task.throttle.TaskSubmitter;

public class GetFilesRequest implements TaskSubmitter {
    private final LocalRequestScheduler dispatcher;

    /**
     * Operation name given to every Operation this request creates.
     */
    private final static String FILES_OP = "GET_FILES";

    /**
     * One shared zero-length array stands in for a null payload, so no per-request empty array is
     * allocated.
     */
    private final static byte[] EMPTY_BYTES = new byte[0];

    final FileSystemContext owner;

    private final String path;

    private final int limit;

    final ByteString cursor;

    private final IdSource requestFactory;

    final boolean cacheable;

    byte[] payload;

    boolean ready;

    long sequence;

    GetFilesRequest(LocalRequestScheduler dispatcher, FileSystemContext owner, String path, int limit,
            ByteString cursor, byte[] payload, boolean cacheable, IdSource requestFactory) {
        this.dispatcher = dispatcher;
        this.owner = owner;
        this.path = path;
        this.limit = limit;
        this.cursor = cursor;
        // A null payload argument is stored as the empty array rather than as null.
        this.payload = payload != null ? payload : EMPTY_BYTES;
        this.requestFactory = requestFactory;
        this.cacheable = cacheable;
        this.ready = true;

    }

    @Override
    public void submit(int priority, ResultHandler result) {
        // When payload is null at submit time, the handler succeeds with null and nothing is
        // scheduled.
        if (this.payload == null) {
            result.succeed(null);
            return;
        }

        // The cursor is used twice: as raw bytes for the operation and, decoded as UTF-8 text, to
        // derive the endpoint.
        Operation op = this.requestFactory.create(FILES_OP, cursor, MaintenanceEndpoint.toEndpoint(cursor
                .toStringUtf8()));
        dispatcher.submit(new FetchTask(this, path, limit, op, priority), result);
    }

    @Override
    public long getCapacityHint() {
        // Returns sequence as is; a long field starts at 0, so the hint is 0 until something
        // assigns it.
        return this.sequence;
    }

}
