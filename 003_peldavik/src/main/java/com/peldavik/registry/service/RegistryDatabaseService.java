/*
 * Exposes the registry database change stream over RPC. Each call passes an access check, then
 * hands the stream id, the table handles and the call to DatabaseChangeStreamer.
 */
package com.peldavik.registry.service;

import com.peldavik.authorization.ServiceAccessControl;
import com.peldavik.proto.REGISTRYDATABASE$StreamRegistryDatabaseChangesRequest;
import com.peldavik.proto.REGISTRYDATABASEServiceSkeleton;
import com.peldavik.registry.database.DatabaseChangeStreamer;
import com.peldavik.rpc.RpcCall;

public class RegistryDatabaseService extends REGISTRYDATABASEServiceSkeleton {
    private final DatabaseChangeStreamer registryDatabase;

    public RegistryDatabaseService(DatabaseChangeStreamer registryDatabase) {
        this.registryDatabase = registryDatabase;
    }

    @Override
    public void streamRegistryDatabaseChanges(
            REGISTRYDATABASE$StreamRegistryDatabaseChangesRequest request,
            RpcCall call) {
        // Called before streaming begins, so the check can reject a caller before any change is
        // sent.
        ServiceAccessControl.allowOnlyServices(call);

        registryDatabase.streamChanges(request.getStreamId(), 
                           request.getTableHandleList(), call);
    }
}
