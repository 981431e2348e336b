/*
 * Builds /d and /d/e on a real metadata device in one committed session. In a second session it
 * loads the root, d and e and asks the Renamer to move d into e under the name x. The rename must
 * fail with an ErrorResponseException carrying EINVAL.
 */
package com.peldavik.metadata.fileops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.protobuf.ByteString;
import com.peldavik.database.config.DeviceOptions;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.VolumeCache;
import com.peldavik.metadata.access.AccessContext;
import com.peldavik.metadata.attributes.IsolationMode;
import com.peldavik.metadata.attributes.MetadataDevices;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.metadata.attributes.VolumeMetadataStore;
import com.peldavik.metadata.attributes.backend.VolumeStore;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.GlobalTypes$AccessControlList;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.replication.DeviceId;
import com.peldavik.replication.ReplicaDevice;
import com.peldavik.replication.ReplicaDeviceFactory;

import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A directory cannot be moved under a new name into its own subdirectory. */
class RenamerTest {
    @TempDir
    Path dir;

    @Test
    void directoryIsNotMovedIntoItsOwnSubdirectory() throws Exception {
        BufferPool.configureForTesting();
        TimeSync.startSystemClock();
        // A metadata device on the temporary directory, registered below as device 1 of the volume
        // cache.
        ReplicaDevice device = ReplicaDeviceFactory.create(new DeviceOptions(false).newConfig("M1", dir.toFile()).build(),
                null, new DeviceId(1, DIRTYPES$ServiceOrDeviceType.METADATA_DEVICE), null, null, null);
        MetadataDevices devices = new MetadataDevices(new VolumeCache("t", null, null), null, null);
        devices.addDevice(1, device);
        ByteString uuid = ByteString.copyFromUtf8("v1"), root = ByteString.copyFromUtf8("root");
        // d is created under the root (id 1), and e under d.
        ByteString d = ByteString.copyFromUtf8("d"), e = ByteString.copyFromUtf8("e");
        // Root metadata with mode 0777 is written to the device's store before assignVolume hands
        // out the volume.
        VolumeMetadataStore.createRootMetadata(new VolumeStore(device.getDatabaseManager(), device.getStorage(), uuid, uuid),
                uuid, root, root, uuid, 0777, GlobalTypes$AccessControlList.getDefaultInstance(), Collections.singleton(1L));
        VolumeMetadataStore volume = devices.assignVolume(uuid, 1, false);
        try (MetadataSession session = volume.createOperation(IsolationMode.ISOLATED, null)) {
            FileMetadataRecord dirD = FileMetadataRecord.createDirectory(uuid, uuid, 1L, d, session.getNextSequence(), 1L,
                    root, root, 040755, 0, null);
            dirD.setCreatedAtSnapshotVersion(session.getSnapshotVersion());
            session.updateFileAttributes(dirD, null, 1L, d);
            // e's parent is d's id, read straight from the record created above; the id is there
            // before anything is committed.
            FileMetadataRecord dirE = FileMetadataRecord.createDirectory(uuid, uuid, dirD.getId(), e,
                    session.getNextSequence(), 1L, root, root, 040755, 0, null);
            dirE.setCreatedAtSnapshotVersion(session.getSnapshotVersion());
            session.updateFileAttributes(dirE, null, dirD.getId(), e);
            session.commit();
        }
        try (MetadataSession session = volume.createOperation(IsolationMode.ISOLATED, null)) {
            // The second session reads all three records back; createFile with these arguments
            // returns the one stored under the given parent and name.
            FileMetadataRecord rootDir = session.getFileById(1L);
            FileMetadataRecord dirD = session.createFile(1L, d, 0, null);
            FileMetadataRecord dirE = session.createFile(dirD.getId(), e, 0, null);
            // mv /d /d/e/x
            ErrorResponseException error = assertThrows(ErrorResponseException.class, () -> new Renamer().rename(session,
                    AccessContext.forAddress(null), dirD, rootDir, d, dirE, ByteString.copyFromUtf8("x"), 1L, true));
            // The rename passes source d with its parent root and name d, then target parent e and
            // new name x; moving a directory under its own child is what EINVAL stands for here.
            // The errno is checked, not only the exception type, so a failure for another reason
            // does not pass.
            assertEquals(RPC$POSIXErrno.POSIX_ERROR_EINVAL, error.getPosixErrno());
        }
        device.shutdown();
    }
}
