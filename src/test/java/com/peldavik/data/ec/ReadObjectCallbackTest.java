/*
 * Builds an RpcControl and feeds it a successful response header with a 4096-byte zero-filled
 * attachment. It then hands the control to a ReadObjectCallback whose result handler stores either
 * the result or the error in a one-slot array. The stored value must be an ObjectReadResult whose
 * buffer still has all 4096 bytes remaining, and that buffer is then returned to the pool.
 */
package com.peldavik.data.ec;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldavik.data.read.ObjectReadResult;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.RPC$MessageType;
import com.peldavik.proto.RPC$RPCHeader;
import com.peldavik.proto.STORAGESERVICEREPLICATION$ReadObjectResponse;

import org.junit.jupiter.api.Test;

/** An object a replica loads from a peer (catching up after it was stopped) comes with the bytes of the peer's reply. */
class ReadObjectCallbackTest {
    @Test
    void loadedObjectCarriesThePeersBytes() {
        // A one-element array lets the anonymous handler store a value the test reads afterwards.
        Object[] loaded = new Object[1];
        ResultHandler<Object, Object> loader = new ResultHandler<Object, Object>() {
            @Override
            public void onSuccess(Object result) {
                loaded[0] = result;
            }

            @Override
            public void onFailure(Object error) {
                loaded[0] = error;
            }
        };
        RpcControl control = new RpcControl(STORAGESERVICEREPLICATION$ReadObjectResponse.getDefaultInstance());
        ReusableBuffer data = BufferPool.allocate(4096);
        data.put(new byte[4096]);
        data.flip();
        // Call id 1 and a success message type; the response message is null and the buffer is the
        // attached data.
        control.responseReceived(null, RPC$RPCHeader.newBuilder().setCallId(1)
                .setMessageType(RPC$MessageType.RPC_RESPONSE_SUCCESS).build(), null, data);
        new ReadObjectCallback(null, () -> 0L, loader).onResponse(control);
        // If the failure path stored an error instead, this cast throws ClassCastException.
        ObjectReadResult read = (ObjectReadResult) loaded[0];
        assertEquals(4096, read.getBuffer().remaining());
        // The test frees the buffer it got from the result.
        BufferPool.free(read.getBuffer());
    }
}
