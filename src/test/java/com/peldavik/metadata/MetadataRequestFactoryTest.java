/*
 * Checks that newReplicaSetRequest with false as its last argument builds the same request as
 * newBoundedReplicaSetRequest. Both get volume v1, an empty device set and the arguments 5 and 10,
 * and the two requests are compared by their string forms.
 */
package com.peldavik.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.protobuf.ByteString;

import java.util.Collections;

import org.junit.jupiter.api.Test;

/** The replica-set requests the factory builds. */
class MetadataRequestFactoryTest {
    @Test
    void replicaSetRequestStartsAtTheZoneIdAsTheBoundedOneDoes() {
        MetadataRequestFactory factory = new MetadataRequestFactory();
        ByteString volume = ByteString.copyFromUtf8("v1");
        assertEquals(factory.newBoundedReplicaSetRequest(volume, Collections.emptySet(), 5, 10).toString(),
                factory.newReplicaSetRequest(volume, Collections.emptySet(), 5, 10, false).toString());
    }
}
