/*
 * Keeps local per-table copies of registry database tables in step with one change stream. Callers
 * first register each table with subscribe, which creates the TableCache they will read, then call
 * start once. start sends a single stream request naming every subscribed table, and the stream
 * base class hands each response to applyResponse, which writes or deletes keys in the matching
 * caches.
 */
package com.peldavik.registry.client;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.peldavik.common.stream.StreamSubscription;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.DIRDATAMODEL$TableHandle;
import com.peldavik.proto.REGISTRYDATABASE$DatabaseUpdate;
import com.peldavik.proto.REGISTRYDATABASE$StreamRegistryDatabaseChangesRequest;
import com.peldavik.proto.REGISTRYDATABASE$StreamRegistryDatabaseChangesResponse;
import com.peldavik.proto.REGISTRYDATABASEServiceClient;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

public class RegistryDatabaseSubscription
    extends
    StreamSubscription<REGISTRYDATABASE$StreamRegistryDatabaseChangesRequest, REGISTRYDATABASE$StreamRegistryDatabaseChangesResponse> {

    private final REGISTRYDATABASEServiceClient client;
    /**
     * An EnumMap keyed by table handle: subscribing the same table again replaces its cache, and
     * start lists the handles in the enum's declaration order.
     */
    private final Map<DIRDATAMODEL$TableHandle, TableCache> tablesByHandle;

    public RegistryDatabaseSubscription(final String logicalId,
            final ScheduledExecutorService backoffExecutor,
            final REGISTRYDATABASEServiceClient client) {
        super("registrydb", logicalId,
                REGISTRYDATABASE$StreamRegistryDatabaseChangesResponse.getDefaultInstance(),
                backoffExecutor);
        this.client = client;
        this.tablesByHandle = new EnumMap<DIRDATAMODEL$TableHandle, TableCache>(
                DIRDATAMODEL$TableHandle.class);
    }

    /**
     * Only valid before start, because the stream request built there names just the tables
     * registered so far; the returned cache is the object the stream fills later.
     */
    public TableCache subscribe(DIRDATAMODEL$TableHandle table, Message prototype) {
        assert ! isStarted() : "subscribe before start()";

        TableCache cache = new TableCache(prototype);
        tablesByHandle.put(table, cache);
        return cache;
    }

    public void start() {
        assert ! tablesByHandle.isEmpty() : "subscribe first";

        startStream(REGISTRYDATABASE$StreamRegistryDatabaseChangesRequest
                .newBuilder()
                .setStreamId(getStreamId())
                .addAllTableHandle(tablesByHandle.keySet())
                .build());
    }

    @Override
    protected void sendRequest(
            REGISTRYDATABASE$StreamRegistryDatabaseChangesRequest request,
            RpcControl rpcControl) {
        client.streamRegistryDatabaseChanges(request, rpcControl);
    }

    @Override
    protected void applyResponse(
            REGISTRYDATABASE$StreamRegistryDatabaseChangesResponse sdc,
            boolean hasMoreUpdates) {
        for (REGISTRYDATABASE$DatabaseUpdate update : sdc
                .getDatabaseUpdateList()) {
            // Each update is routed to the cache of its own table handle, so one response can
            // touch several tables.
            Map<ByteString, ByteString> tc = tablesByHandle.get(update
                    .getTableHandle());
            // A present value is stored under its key, replacing any older bytes; an absent value
            // removes the key from the cache.
            if (update.hasValue()) {
                tc.put(update.getKey(), update.getValue());
            } else {
                tc.remove(update.getKey());
            }
        }
    }

    @Override
    protected String describe() {
        return "configrepo";
    }

}
