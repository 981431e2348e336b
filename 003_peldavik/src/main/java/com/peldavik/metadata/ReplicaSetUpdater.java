/*
 * Sends a volume's replica set, with its version and metadata device ids, to the registry's volume
 * service without waiting. A ReplicaSetUpdateCallback holding the volume, the set and the caller's
 * handler receives the reply.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.DIRVOLUMESServiceClient;
import com.peldavik.proto.DIRVOLUMES$UpdateReplicaSetRequest;
import com.peldavik.proto.DIRVOLUMES$UpdateReplicaSetRequest$Builder;
import com.peldavik.proto.DIRVOLUMES$UpdateReplicaSetResponse;

/** Reports a volume's new replica set to the registry; ReplicaSetUpdateCallback handles the reply. */
public class ReplicaSetUpdater implements TenantMetadata {

    private final DIRVOLUMESServiceClient client;

    public ReplicaSetUpdater(DIRVOLUMESServiceClient client) {
        this.client = client;
    }

    @Override
    public void updateReplicaSet(ByteString volumeUuid, ReplicaSet replicaSet, ResultHandler handler) {
        DIRVOLUMES$UpdateReplicaSetRequest$Builder request = DIRVOLUMES$UpdateReplicaSetRequest.newBuilder()
                .setUuid(volumeUuid.toStringUtf8())
                .setReplicaSetVersion(replicaSet.getVersion());
        // Each device id is cast to Long; any other element type fails with a ClassCastException
        // before the request is sent.
        for (Object deviceId : replicaSet.getDeviceIds()) {
            request.addMetadataDeviceId((Long) deviceId);
        }
        RpcControl control = new RpcControl(DIRVOLUMES$UpdateReplicaSetResponse.getDefaultInstance());
        // Set before the request goes out, so no reply can come back to a control that has no
        // listener.
        control.setListener(new ReplicaSetUpdateCallback(this, volumeUuid, replicaSet, handler));
        client.updateReplicaSet(request.build(), control);
    }
}
