package com.peldavik.data.ec;

import com.peldavik.data.read.ObjectReadResult;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.instrumentation.timing.TimeSource;
import com.peldavik.proto.GlobalTypes$OSDWriteResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION$ReadObjectResponse;
import com.peldavik.rpc.RpcChecks;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.foundation.pbrpc.client.RpcListener;

/**
 * Completes the caller when the peer's reply arrives. The peer's object (versions, block metadata); the data comes with the reply.
 */
class ReadObjectCallback implements RpcListener {
    final ReplicaRpcSender owner;
    final TimeSource since;
    final ResultHandler callback;

    ReadObjectCallback(ReplicaRpcSender owner, TimeSource since, ResultHandler callback) {
        this.owner = owner;
        this.since = since;
        this.callback = callback;
    }

    @Override
    public void onResponse(RpcControl control) {
        since.start();
        try {
            // the bytes are the reply's data, which get() frees: the loader keeps a view of it
            final ReusableBuffer data = control.getResponseData() == null ? null : control.getResponseData().createViewBuffer();
            final STORAGESERVICEREPLICATION$ReadObjectResponse response = (STORAGESERVICEREPLICATION$ReadObjectResponse) control.get();
            // the object loader takes the read as an ObjectReadResult
            callback.succeed(new ObjectReadResult(response.getObjectVersion(), response.getEcObjectCommitId(),
                    response.getBlockMetadataList(), data));
        } catch (Throwable exc) {
            callback.fail(RpcChecks.error(exc.toString()));
        }
    }
}
