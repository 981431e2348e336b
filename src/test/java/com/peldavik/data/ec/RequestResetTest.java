package com.peldavik.data.ec;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupResetState;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

/**
 * A primary that missed writes loads the missing objects of its reset, then requests the reset: it is
 * finished on the local replica.
 */
class RequestResetTest {
    @Test
    void requestResetFinishesTheLocalReset() {
        StringBuilder calls = new StringBuilder();
        ReplicationRpcs rpcs = (ReplicationRpcs) Proxy.newProxyInstance(ReplicationRpcs.class.getClassLoader(),
                new Class<?>[] {ReplicationRpcs.class}, (proxy, method, args) -> {
                    if (method.isDefault()) {
                        return InvocationHandler.invokeDefault(proxy, method, args);
                    }
                    calls.append(method.getName());
                    return null;
                });
        rpcs.requestReset(null, STORAGESERVICEREPLICATION$BackupResetState.getDefaultInstance(), 1, null, null);
        assertEquals("forwardBackupResetFinish", calls.toString());
    }
}
