/*
 * Identifies a file by LSN and file id, carrying its storage descriptor along, for use as a value
 * in equality or hashing.
 */
package com.peldavik.metadata.asyncreplication;

import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.FILEDATAMODEL$FileStorageDescriptor;

public class FileIdentity {
    final LogSequenceNumber lsn;
    final long fileId;
    final FILEDATAMODEL$FileStorageDescriptor storageDescriptor;

    public FileIdentity(LogSequenceNumber lsn, long fileId, FILEDATAMODEL$FileStorageDescriptor storageDescriptor) {
        // This is checked only when assertions are enabled; otherwise any id is accepted.
        assert fileId >= 1 : "unexpected file ID value: " + fileId;
        this.lsn = lsn;
        this.fileId = fileId;
        this.storageDescriptor = storageDescriptor;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof FileIdentity) {
            FileIdentity that = (FileIdentity) o;
            // The storage descriptor takes no part in equality, so two identities with the same
            // LSN and id are equal even if their descriptors differ. hashCode uses the same two
            // fields.
            return this.lsn.equals(that.lsn) && this.fileId == that.fileId;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return 31 * lsn.hashCode() + Long.hashCode(fileId);
    }

    public FILEDATAMODEL$FileStorageDescriptor getFileStorageDescriptor() {
        return storageDescriptor;
    }
}
