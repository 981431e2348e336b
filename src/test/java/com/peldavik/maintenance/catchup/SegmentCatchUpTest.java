/*
 * Runs one segment catch-up group for file 7 on device 4, using a fake data service and a proxy
 * metadata store that both append to the same list. The test checks three things: only the segment
 * whose stripe holds device 4 is dispatched, its catch-up marker is then removed through the
 * metadata store, and a single result with no error type reaches the callback. Because both fakes
 * answer their handlers inside the call, the group finishes before start returns, and the
 * assertions rely on that.
 */
package com.peldavik.maintenance.catchup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.async.Callback;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.maintenance.FileEntry;
import com.peldavik.maintenance.RebuildObjectSpec;
import com.peldavik.maintenance.RemoteEcRequestDispatcher;
import com.peldavik.maintenance.range.TraceLog;
import com.peldavik.metadata.MetadataStore;
import com.peldavik.proto.FILEDATAMODEL$FileLayout;
import com.peldavik.proto.FILEDATAMODEL$FileStorageDescriptor;
import com.peldavik.proto.FILEDATAMODEL$ReplicaSet;
import com.peldavik.proto.FILEDATAMODEL$Segment;
import com.peldavik.proto.MRCMANAGEMENT$Condition;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.task.throttle.LocalRegistry;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** A file's segments with a replica on the caught-up device are caught up by a data service. */
class SegmentCatchUpTest {
    @Test
    void replicatedSegmentOnTheDeviceIsCaughtUpAndTheFileCounted() throws Exception {
        // The segment at offset 0 has devices 2, 3 and 4 in its stripe, and the segment at 1 << 20
        // (1048576) has devices 1, 2 and 3. With device 4 being caught up, only offset 0 should be
        // touched.
        FILEDATAMODEL$FileLayout layout = FILEDATAMODEL$FileLayout.newBuilder()
                .addSegment(FILEDATAMODEL$Segment.newBuilder().setStartOffset(0)
                        .addStripe(FILEDATAMODEL$ReplicaSet.newBuilder().addAllDeviceId(Arrays.asList(2L, 3L, 4L))))
                .addSegment(FILEDATAMODEL$Segment.newBuilder().setStartOffset(1 << 20)
                        .addStripe(FILEDATAMODEL$ReplicaSet.newBuilder().addAllDeviceId(Arrays.asList(1L, 2L, 3L))))
                .build();
        // The data service and the metadata store both write here, so the asserted list also fixes
        // the order of their calls.
        List<String> caughtUp = new ArrayList<>();
        RemoteEcRequestDispatcher dataServices = new RemoteEcRequestDispatcher("1.1", 1, null, null, null, null, null) {
            @Override
            public void dispatchCatchUpSegment(FileEntry entry, long segmentOffset, Collection<Long> stripeIds,
                    LocalRegistry reporter, ResultHandler result) {
                caughtUp.add(entry.getFileId() + "@" + segmentOffset + " " + stripeIds);
                result.succeed(null);
            }
        };
        MetadataStore metadata = (MetadataStore) Proxy.newProxyInstance(MetadataStore.class.getClassLoader(),
                new Class<?>[] {MetadataStore.class}, (proxy, method, args) -> {
                    // Every MetadataStore method is handled alike: it records the method name with
                    // arguments 1, 2 and 4, then succeeds the handler at index 5. A call with
                    // fewer than six arguments would throw here.
                    caughtUp.add(method.getName() + " " + args[1] + "@" + args[2] + " " + args[4]);
                    ((ResultHandler) args[5]).succeed(null);
                    // Returning null suits void methods, but a metadata method with a primitive
                    // return type would fail on unboxing.
                    return null;
                });
        List<SegmentResult> results = new ArrayList<>();
        // The singleton list names device 4 as the device being caught up.
        new SegmentCatchUpGroup(file(layout), Collections.singletonList(4L), metadata, null, new TraceLog(), dataServices,
                new Callback<SegmentResult, RPC$RPCHeader$ErrorResponse>() {
                    @Override
                    public void onSuccess(SegmentResult result) {
                        results.add(result);
                    }

                    @Override
                    public void onFailure(RPC$RPCHeader$ErrorResponse error) {
                        // Any failure path turns into a test failure.
                        throw new AssertionError(error);
                    }
                }).start();
        // The segment at 1 << 20 leaves no entry, because device 4 is not in its stripe.
        assertEquals(List.of("7@0 [0]", "removeCatchUpRequired 7@0 [device 2, device 3, device 4]"), caughtUp);
        assertEquals(1, results.size());
        assertNull(results.get(0).getErrorType());
    }

    /**
     * Builds a fixed FileEntry with id 7 in volume "vol" and size 5000. The storage descriptor is
     * rebuilt from the same layout on each call.
     */
    private static FileEntry file(FILEDATAMODEL$FileLayout layout) {
        return new FileEntry() {
            public Comparable getId() {
                return 7L;
            }

            public Long getFileId() {
                return 7L;
            }

            public String getVolumeId() {
                return "vol";
            }

            public ByteString getVolumeIdBytes() {
                return ByteString.copyFromUtf8("vol");
            }

            public String getGlobalFileId() {
                return "vol:7";
            }

            public long getFileSize() {
                return 5000;
            }

            public FILEDATAMODEL$FileLayout getFileLayout() {
                return layout;
            }

            public FILEDATAMODEL$FileStorageDescriptor getFileStorageDescriptor() {
                return FILEDATAMODEL$FileStorageDescriptor.newBuilder().setFileLayout(layout).build();
            }

            public RebuildObjectSpec getStripe() {
                return null;
            }

            public MRCMANAGEMENT$Condition getPlacementCheck() {
                return MRCMANAGEMENT$Condition.OK;
            }
        };
    }
}
