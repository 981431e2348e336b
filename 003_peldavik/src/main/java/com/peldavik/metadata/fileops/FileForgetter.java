/*
 * Removes the metadata of unlinked files from a MetadataSession and, for regular files with a data
 * layout, returns a storage descriptor holding a read-write capability for the file's device ids.
 * For regular files, forget, forgetOrphanedFile and forgetDeletedFile first read the attributes
 * and error flag, then update the record or its snapshot, call deleteFile, and remove the record
 * once it reports being deleted at its snapshot. buildDescriptor then turns the attributes read
 * before deletion into the descriptor. Special files pass through the same session calls without
 * attributes and produce no descriptor.
 */
package com.peldavik.metadata.fileops;

import com.peldavik.common.GlobalFileIdBytes;
import com.peldavik.common.capability.CapabilityIssuer;
import com.peldavik.common.devices.DeviceRegistry;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.FileEntry;
import com.peldavik.metadata.FileLayoutBuilder;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.proto.FILEDATAMODEL$FileAccessCapability;
import com.peldavik.proto.FILEDATAMODEL$FileStorageDescriptor;
import com.peldavik.proto.MRCDATAMODEL$FileLayout;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.rpc.RpcChecks;
import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.List;

/**
 * Removes file metadata from the session and returns descriptors of the
 * storage that belonged to the removed files.
 */
public class FileForgetter {

    private final DeviceRegistry locator;
    /**
     * Issues the read-write capability placed in each descriptor.
     */
    private final CapabilityIssuer accessIssuer;

    public FileForgetter(CapabilityIssuer accessIssuer, DeviceRegistry locator) {
        this.accessIssuer = accessIssuer;
        this.locator = locator;
    }

    /**
     * Collects only the non-null results of forget, so the list can be shorter than the input. An
     * empty input yields an empty list, and the first exception stops the loop.
     */
    public List forgetAll(MetadataSession session,
                          List fileEntries) {
        List fileStorageDescriptors = new ArrayList<>(fileEntries.size());

        for (FileMetadataRecord record : (List<FileMetadataRecord>) fileEntries) {
            FILEDATAMODEL$FileStorageDescriptor fileStorageDescriptor = forget(session, record);
            if(fileStorageDescriptor != null) {
                fileStorageDescriptors.add(fileStorageDescriptor);
            }
        }
        return fileStorageDescriptors;
    }

    @SneakyThrows
    public FILEDATAMODEL$FileStorageDescriptor forget(MetadataSession session,
                                                      FileMetadataRecord fileEntry) {

        assert fileEntry.getFileType() != FileType.DIRECTORY : fileEntry;

        // A record still linked from a directory entry is rejected with EIO before any session
        // call.
        if (fileEntry.hasLinks()) {
            throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_EIO,
                    "Cannot forget of file metadata that is still linked in a directory entry");
        }
        // Copy-file tombstones, and records the session still references after unlinking, are left
        // untouched and produce no descriptor.
        if (fileEntry.isCopyFileTombstone()) {
            return null;
        }
        if (session.isUnlinkedButReferenced(fileEntry)) {
            return null;
        }

        if (fileEntry.getFileType() == FileType.FILE) {
            // Attributes and error state are read before removeFile and passed to it; the same
            // attributes are then used to build the descriptor.
            FileEntry file = session.getFileAttributes(fileEntry.getId());
            boolean hasError = session.hasFileError(fileEntry.getId());
            // Here the record is updated before deleteFile; the special-file branch below calls
            // the two in the opposite order.
            session.updateFile(fileEntry);
            session.deleteFile(fileEntry, file, hasError);

            // With assertions disabled the assert does nothing, and the if still makes record
            // removal depend on deleteFile having marked the record.
            assert fileEntry.isDeletedAtSnapshot() : fileEntry;
            if (fileEntry.isDeletedAtSnapshot()) {
                session.deleteFileRecord(fileEntry);
            }

            return buildDescriptor(session, fileEntry, file);
        } else {
            // A non-file reaching here is expected to be a special file, so deleteFile gets no
            // attributes and a false error flag.
            assert fileEntry.isSpecialFile();
            session.deleteFile(fileEntry, null, false);
            session.updateFile(fileEntry);
            return null;
        }
    }

    /**
     * Accepts only a regular file that isPurgeable reports as purgeable, and rejects anything else
     * through RpcChecks.checkArgument with the volume name and id in the message. Unlike forget,
     * it updates the record's snapshot and removes it with removeFileEntry.
     */
    public FILEDATAMODEL$FileStorageDescriptor forgetOrphanedFile(MetadataSession session,
                                                                  FileMetadataRecord fileEntry) {
        RpcChecks.checkArgument(fileEntry.getFileType() == FileType.FILE,
                   "forgetOrphanedFile parameter is not a file: %s:%d",
                   fileEntry.getVolumeName().toStringUtf8(),
                   fileEntry.getId());
        RpcChecks.checkArgument(fileEntry.isPurgeable(session),
                    "forgetOrphanedFile parameter is not orphaned: %s:%d",
                    fileEntry.getVolumeName().toStringUtf8(),
                    fileEntry.getId());

        FileEntry file = session.getFileAttributes(fileEntry.getId());
        boolean hasError = session.hasFileError(fileEntry.getId());
        session.updateFileSnapshot(fileEntry);
        session.deleteFile(fileEntry, file, hasError);
        assert fileEntry.isDeletedAtSnapshot() : fileEntry;
        if (fileEntry.isDeletedAtSnapshot()) {
            session.removeFileEntry(fileEntry);
        }

        return buildDescriptor(session, fileEntry, file);
    }

    /**
     * Accepts a regular or special file with no links. Attributes are fetched only for regular
     * files, so a special file is removed and yields null.
     */
    public FILEDATAMODEL$FileStorageDescriptor forgetDeletedFile(MetadataSession session,
                                                                 FileMetadataRecord fileEntry) {
        assert fileEntry.hasNoLinks() : fileEntry;

        FileEntry file = null;
        boolean hasError = false;
        if (fileEntry.getFileType() == FileType.FILE) {
            file = session.getFileAttributes(fileEntry.getId());
            hasError = session.hasFileError(fileEntry.getId());
        }
        session.updateFileSnapshot(fileEntry);
        session.deleteFile(fileEntry, file, hasError);

        assert fileEntry.isDeletedAtSnapshot() : fileEntry;
        if (fileEntry.isDeletedAtSnapshot()) {
            session.removeFileEntry(fileEntry);
        }

        if (file == null) {
            assert fileEntry.getFileType() != FileType.FILE;
            return null;
        }
        return buildDescriptor(session, fileEntry, file);
    }

    /**
     * Static removal with no link, tombstone or reference check and no descriptor. A regular
     * file's record is removed unconditionally after deleteFile, while a special file only gets
     * updateFile.
     */
    public static void dropFileEntry(FileMetadataRecord record, MetadataSession session) {
        if (record.getFileType() == FileType.FILE) {
            FileEntry disposedFileEntry = session.getFileAttributes(record.getId());
            boolean hasError = session.hasFileError(record.getId());
            session.updateFile(record);
            session.deleteFile(record, disposedFileEntry, hasError);
            session.deleteFileRecord(record);
        } else {
            assert record.isSpecialFile() : record;
            session.updateFile(record);
        }
    }

    /**
     * Returns null when the disposed attributes have no file layout. Otherwise it resolves the
     * layout against the current device table and grants read-write access, for the id formatted
     * from the volume name and file id, over the entry's device ids.
     */
    private FILEDATAMODEL$FileStorageDescriptor buildDescriptor(MetadataSession session,
                                                                FileMetadataRecord file,
                                                                FileEntry disposedEntry) {
        assert file.getFileType() == FileType.FILE : file;
        if (disposedEntry.getFileLayout() == null) {
            return null;
        }
        MRCDATAMODEL$FileLayout layout =
                disposedEntry.getLayout(locator.getDeviceTable());
        assert layout.getSegmentCount() > 0 : "empty layout for file " + file;
        FILEDATAMODEL$FileAccessCapability dataservice =
                accessIssuer.readWrite(
                        GlobalFileIdBytes.format(session.getVolumeName(), file.getId()),
                        disposedEntry.getDeviceIds());
        return new FileLayoutBuilder(null)
                .setAccessCapability(dataservice)
                .setStorageLayout(file.getStorageLayout())
                .setFileLayout(layout)
                .setMixedLayout(file.hasMixedLayout())
                .build();
    }
}
