/*
 * Runs SnapshotDeleter.processPair on two cursor entries for versions 2 and 5 of file f under
 * parent 7, with a real volume behind a MetadataSession whose lookups are stubbed. The stubs
 * report no snapshots and a file that exists with no error record. They also record the withErrors
 * flag of each deleteFile call. The test expects a deleted file back and exactly one deleteFile
 * call, made with false.
 */
package com.peldavik.metadata.store.keyvalue.accounting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.peldavik.database.config.DeviceOptions;
import com.peldavik.database.cursor.CursorEntry;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.metadata.FileEntry;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.VolumeCache;
import com.peldavik.metadata.attributes.IsolationMode;
import com.peldavik.metadata.attributes.MetadataDevices;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.metadata.attributes.VolumeMetadataStore;
import com.peldavik.metadata.attributes.backend.VolumeStore;
import com.peldavik.metadata.index.DirectoryTreeIndexKeys;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.GlobalTypes$AccessControlList;
import com.peldavik.replication.DeviceId;
import com.peldavik.replication.ReplicaDevice;
import com.peldavik.replication.ReplicaDeviceFactory;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Deleting a superseded file version with its last link releases it from the volume accounting. */
class SnapshotDeleterTest {
    private static final ByteString NAME = ByteString.copyFromUtf8("f");

    @TempDir
    Path dir;

    /**
     * A cursor entry that only carries the versioned key of f under parent 7. parseValue returns
     * the default instance unchanged, because the session's toVersionedEntry stub never reads the
     * value.
     */
    private static CursorEntry entry(long version) {
        return new CursorEntry() {
            public byte[] getKey() {
                return DirectoryTreeIndexKeys.makeVersionedKey(7, NAME, version);
            }

            public <M extends Message> M parseValue(M defaultInstance) {
                return defaultInstance;
            }
        };
    }

    @Test
    void fileWithoutErrorIsNotCountedAsErrorFile() throws Exception {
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
        // The two entries are told apart by identity in toVersionedEntry: current maps to version
        // 2, and any other entry to 5.
        CursorEntry current = entry(2), next = entry(5);
        List<Boolean> errorFlags = new ArrayList<>();
        // a regular file with data and no error record, version 2 superseded by version 5, no snapshot between
        MetadataSession session = new MetadataSession(volume, IsolationMode.NON_ISOLATED, null, null, null) {
            // Returning this keeps any session the deleter opens on the same stubs.
            public MetadataSession newSession(IsolationMode mode, com.peldavik.foundation.transaction.Transaction t) {
                return this;
            }
            // No snapshots at all, so no snapshot lies between version 2 and version 5.
            public Collection getSnapshots() { return Collections.emptyList(); }
            public long getSnapshotVersion() { return 10; }
            public VersionedEntry toVersionedEntry(CursorEntry e) {
                long version = e == current ? 2 : 5;
                // Both versions describe the same file() record, a regular file under parent 7
                // named f.
                return new VersionedEntry(7, NAME, version, file(), false, false, e.getKey());
            }
            public FileMetadataRecord createFile(long parent, ByteString name, long version, Long id) {
                return file();
            }
            public FileEntry getFileAttributes(long fileId) { return new FileEntry(fileId); }
            public boolean hasFileId(long id) { return true; }
            // False here is the case under test: deleteFile must then get withErrors false.
            public boolean hasFileError(long fileId) { return false; }
            public void deleteFileRecord(FileMetadataRecord file) { }
            // Each call adds its flag, so the list shows both how often deleteFile ran and with
            // which flag.
            public void deleteFile(FileMetadataRecord file, FileEntry entry, boolean withErrors) {
                errorFlags.add(withErrors);
            }
            public void removeKey(byte[] key) { }
            public void commit() { }
        };
        SnapshotDeleter deleter = new SnapshotDeleter(session, null);
        // initialize runs once, before the first pair is processed.
        deleter.initialize();
        // For the pair current (version 2) and next (version 5), the result must name a deleted
        // file.
        assertNotNull(deleter.processPair(current, next).getDeletedFile());
        assertEquals(List.of(false), errorFlags);
        device.shutdown();
    }

    private static FileMetadataRecord file() {
        // Mode 0100644 is octal for a regular file with permissions 644. The parent list [7] and
        // name list [f] match the keys built by entry.
        return FileMetadataRecord.createFile(ByteString.EMPTY, ByteString.EMPTY, List.of(7L), List.of(NAME), 5, 1L,
                ByteString.copyFromUtf8("u"), ByteString.copyFromUtf8("g"), 0100644, 0, false, 0, 0, null);
    }
}
