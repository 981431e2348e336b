package com.peldavik.metadata.attributes;

import com.peldavik.database.transaction.ReadTransaction;
import com.peldavik.metadata.FileEntry;
import com.peldavik.metadata.FileMetadataRecord;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Keeps a volume's device and error accounting in step with changes to the placement and state
 * of its files, within the transaction making the change.
 */
public interface FileMetadataWriter {
    /** The file gets an error at the given version. */
    void setFileError(long fileId, long version, boolean withErrors, ReadTransaction tx);

    /** The error of the file is cleared. */
    void clearFileError(long fileId, long version, boolean withErrors, ReadTransaction tx);

    /** Replicas of the file are added on the devices. */
    void addReplicas(long fileId, Collection deviceIds, boolean withErrors, ReadTransaction tx);

    /** Replicas of the file are removed from the devices. */
    void removeReplicas(long fileId, List deviceIds, boolean withErrors, ReadTransaction tx);

    /** The file's replicas per device change from oldUsage to newUsage. */
    void updatePlacement(long fileId, Map oldUsage, Map newUsage, boolean withErrors, ReadTransaction tx);

    void writeAttributes(FileMetadataRecord file, FileEntry entry, ReadTransaction tx);

    /** The file needs (or no longer needs) a catch-up of some replica. */
    void setCatchUpRequired(long fileId, boolean catchUpRequired, ReadTransaction tx);

    void writeAttributesById(long fileId, FileEntry entry, boolean removeOld, ReadTransaction tx);

    void removeAttributesById(long fileId, FileEntry entry, boolean withErrors, ReadTransaction tx);
}
