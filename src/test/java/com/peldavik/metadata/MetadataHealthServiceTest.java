/*
 * Checks that returnLease refuses an anonymous client. The service is built on a VolumeManager
 * obtained through CreateOrOpenTest.allocate and a new RpcAccessControl. A return-lease request
 * for volume v1, made under an anonymous identity from createAnonymousForTesting, must end in
 * AccessDeniedException.
 */
package com.peldavik.metadata;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.peldavik.authorization.ClientIdentity;
import com.peldavik.common.access.RpcAccessControl;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.metadata.attributes.VolumeManager;
import com.peldavik.proto.MRCREPLICATION$ReturnLeaseRequest;
import com.peldavik.rpc.RpcCall2;
import org.junit.jupiter.api.Test;

class MetadataHealthServiceTest {

    @Test
    void aClientMayNotMakeAVolumeReturnItsLease() throws Exception {
        MetadataHealthService service = new MetadataHealthService(
                (VolumeManager) CreateOrOpenTest.allocate(VolumeManager.class), new RpcAccessControl());
        assertThrows(AccessDeniedException.class, () -> service.returnLease(
                MRCREPLICATION$ReturnLeaseRequest.newBuilder().setVolumeUuid("v1").build(),
                new RpcCall2<>(ClientIdentity.createAnonymousForTesting(), null)));
    }
}
