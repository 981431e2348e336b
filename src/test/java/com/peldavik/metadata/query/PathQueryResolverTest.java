/*
 * Builds root 1 with children a and b, and x under a, on a real metadata device. It then walks the
 * volume's directory tree in batches with two iterators, using a processor that records each
 * entry's id and rejects it. PathQueryResolver must hand out root, x, a, b in that order, each
 * once. DirectoryTreeIndexScanner must hand out each of the four once, in any order. Every batch
 * restarts from the previous batch's nextKey, so a resume key that falls back before the last
 * handled entry shows up as a repeated id.
 */
package com.peldavik.metadata.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;
import com.peldavik.database.config.DeviceOptions;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.VolumeCache;
import com.peldavik.metadata.attributes.IsolationMode;
import com.peldavik.metadata.attributes.MetadataDevices;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.metadata.attributes.VolumeManager;
import com.peldavik.metadata.attributes.VolumeMetadataStore;
import com.peldavik.metadata.attributes.backend.VolumeStore;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.GlobalTypes$AccessControlList;
import com.peldavik.proto.MRCQUERYRUNNER$QueryFilter;
import com.peldavik.proto.MRCQUERYRUNNER$QueryResponse$Builder;
import com.peldavik.replication.DeviceId;
import com.peldavik.replication.ReplicaDevice;
import com.peldavik.replication.ReplicaDeviceFactory;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Batches of the directory tree scans whose processor stops after each entry. */
class PathQueryResolverTest {
    @TempDir
    Path dir;

    @Test
    void processorStopResumesAfterTheHandledEntry() throws Exception {
        BufferPool.configureForTesting();
        TimeSync.startSystemClock();
        ReplicaDevice device = ReplicaDeviceFactory.create(new DeviceOptions(false).newConfig("M1", dir.toFile()).build(),
                null, new DeviceId(1, DIRTYPES$ServiceOrDeviceType.METADATA_DEVICE), null, null, null);
        MetadataDevices devices = new MetadataDevices(new VolumeCache("t", null, null), null, null);
        devices.addDevice(1, device);
        ByteString uuid = ByteString.copyFromUtf8("v1"), root = ByteString.copyFromUtf8("root");
        VolumeMetadataStore.createRootMetadata(new VolumeStore(device.getDatabaseManager(), device.getStorage(), uuid, uuid),
                uuid, root, root, uuid, 0777, GlobalTypes$AccessControlList.getDefaultInstance(), Collections.singleton(1L));
        VolumeMetadataStore volume = devices.assignVolume(uuid, 1, false);
        long a, x, b;
        try (MetadataSession session = volume.createOperation(IsolationMode.ISOLATED, null)) {
            a = mkdir(session, uuid, root, 1L, "a");
            x = mkdir(session, uuid, root, a, "x");
            b = mkdir(session, uuid, root, 1L, "b");
            session.commit();
        }
        // The VolumeManager wraps the same devices the volume was assigned from, so both iterators
        // read the rows committed above.
        VolumeManager volumes = new VolumeManager(devices, null, null, null);
        assertEquals(List.of(1L, x, a, b), walk(new PathQueryResolver(volumes, null), uuid));
        // the directory tree index scan (same resume rule) sees each row once as well
        List<Long> rows = walk(new DirectoryTreeIndexScanner(volumes), uuid);
        // A set of the ids that is the same size as the list means no row was handed out twice.
        assertEquals(new HashSet<>(rows).size(), rows.size(), rows.toString());
        assertTrue(rows.containsAll(List.of(1L, x, a, b)), rows.toString());
        device.shutdown();
    }

    /** The ids handed to a processor that takes one entry per batch, over all batches (20 at most). */
    private static List<Long> walk(IndexIterator iterator, ByteString uuid) {
        List<Long> seen = new ArrayList<>();
        // accept records the id and returns false, which the test treats as the processor stopping
        // after each entry, so every batch ends there.
        QueryProcessor oneEach = new QueryProcessor() {
            @Override
            protected boolean accept(QueryEntry entry, MetadataSession session) {
                seen.add(entry.getMetadata().getId());
                return false;
            }

            @Override
            public void fillResponse(MRCQUERYRUNNER$QueryResponse$Builder response) {
            }
        };
        // The default, empty filter, which the walk relies on to let every entry through.
        QueryFilterMatcher all = new QueryFilterMatcher(MRCQUERYRUNNER$QueryFilter.getDefaultInstance(), null);
        ByteString key = ByteString.EMPTY;
        // The loop ends when iterate returns a null nextKey or after 20 batches. Four entries need
        // far fewer batches, and the cap keeps a key that never advances from looping forever.
        for (int batch = 0; key != null && batch < 20; batch++) {
            key = iterator.iterate(oneEach, all, uuid, 100, key).nextKey;
        }
        return seen;
    }

    /**
     * Writes a directory record under parent with the given name and returns its id without
     * committing; the caller commits all three together.
     */
    private static long mkdir(MetadataSession session, ByteString uuid, ByteString owner, long parent, String name)
            throws Exception {
        ByteString n = ByteString.copyFromUtf8(name);
        FileMetadataRecord d = FileMetadataRecord.createDirectory(uuid, uuid, parent, n, session.getNextSequence(), 1L,
                owner, owner, 040755, 0, null);
        d.setCreatedAtSnapshotVersion(session.getSnapshotVersion());
        session.updateFileAttributes(d, null, parent, n);
        return d.getId();
    }
}
