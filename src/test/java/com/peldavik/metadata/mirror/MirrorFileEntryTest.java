/*
 * Creates directory d under the root of a one-volume metadata device. It then flushes a
 * MirrorFileEntry built for d with a null value and commits. Finally it checks in a new session
 * that the name d no longer resolves. The entry stands for the source's deletion record, so the
 * mirror must drop the name as the source did.
 */
package com.peldavik.metadata.mirror;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.protobuf.ByteString;
import com.peldavik.database.config.DeviceOptions;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.VolumeCache;
import com.peldavik.metadata.attributes.IsolationMode;
import com.peldavik.metadata.attributes.MetadataDevices;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.metadata.attributes.VolumeMetadataStore;
import com.peldavik.metadata.attributes.backend.VolumeStore;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.GlobalTypes$AccessControlList;
import com.peldavik.replication.DeviceId;
import com.peldavik.replication.ReplicaDevice;
import com.peldavik.replication.ReplicaDeviceFactory;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A name the source removed (a directory tree record without value) is removed on the mirror too. */
class MirrorFileEntryTest {
    @TempDir
    Path dir;

    @Test
    void removedNameIsRemovedOnTheMirror() throws Exception {
        BufferPool.configureForTesting();
        TimeSync.startSystemClock();
        ReplicaDevice device = ReplicaDeviceFactory.create(new DeviceOptions(false).newConfig("M1", dir.toFile()).build(),
                null, new DeviceId(1, DIRTYPES$ServiceOrDeviceType.METADATA_DEVICE), null, null, null);
        MetadataDevices devices = new MetadataDevices(new VolumeCache("t", null, null), null, null);
        devices.addDevice(1, device);
        ByteString uuid = ByteString.copyFromUtf8("v1"), root = ByteString.copyFromUtf8("root"), name = ByteString.copyFromUtf8("d");
        // Root metadata with mode 0777 goes into the device's store before assignVolume hands out
        // the volume whose root is id 1.
        VolumeMetadataStore.createRootMetadata(new VolumeStore(device.getDatabaseManager(), device.getStorage(), uuid, uuid),
                uuid, root, root, uuid, 0777, GlobalTypes$AccessControlList.getDefaultInstance(), Collections.singleton(1L));
        VolumeMetadataStore volume = devices.assignVolume(uuid, 1, false);
        try (MetadataSession session = volume.createOperation(IsolationMode.ISOLATED, null)) {
            // 040755 is octal for a directory with permissions 755. The record is stamped with the
            // snapshot version before updateFileAttributes stores it under parent 1 and name d.
            FileMetadataRecord d = FileMetadataRecord.createDirectory(uuid, uuid, 1L, name, session.getNextSequence(), 1L,
                    root, root, 040755, 0, null);
            d.setCreatedAtSnapshotVersion(session.getSnapshotVersion());
            session.updateFileAttributes(d, null, 1L, name);
            session.commit();
        }
        try (MetadataSession session = volume.createOperation(IsolationMode.ISOLATED, null)) {
            // createFile with these arguments returns the stored record for parent 1 and name d,
            // or null when there is none.
            FileMetadataRecord d = session.createFile(1L, name, 0, null);
            assertNotNull(d);
            // as MirrorFileIndex.applyDirectoryEntry builds it for the source's deletion record of /d
            new MirrorFileEntry(null, d.getId(), 1L, name, null, d).flush(null, null, new ArrayList<>(), session);
            // The entry flushed above gets null, d's id, parent 1, the name, a null value (the
            // deletion) and d's current record. flush gets two nulls, an empty list and the
            // session. The commit makes the result visible to the next session.
            session.commit();
        }
        try (MetadataSession session = volume.createOperation(IsolationMode.NON_ISOLATED, null)) {
            assertNull(session.createFile(1L, name, 0, null));
        }
        device.shutdown();
    }
}
