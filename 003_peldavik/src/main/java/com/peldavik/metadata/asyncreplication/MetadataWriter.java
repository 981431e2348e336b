/*
 * Interface of seven void write operations taking paths, ids, JSON payloads, LSN records, byte
 * chunks and flags; implementations decide how to store them.
 */
package com.peldavik.metadata.asyncreplication;

import com.peldavik.db.log.LogSequenceNumber;

import java.util.Collection;
import java.util.List;

public interface MetadataWriter {
    void putEntryList(String entityPath, String ecs, String entityPayloadAsJson, List children);

    void putEntries(String sourceFsId, Collection entries);

    void putLsnRecord(String ecs, LogSequenceNumber lsn, Long creationTime);

    void dropEntry(String batchId);

    void dropFile(String entityPath);

    void putBytes(String writeId, byte[] dataChunk, long offset, long length);

    void setFlag(String flagName, boolean value);
}
