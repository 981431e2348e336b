/*
 * Lists a directory lazily, one page at a time from the metadata service, and turns each entry
 * into a child FileStatus carrying its stat data. hasNext keeps reading pages until one leaves at
 * least one entry after skipping and filtering, or until the listing ends. Each page's iteration
 * cursor is sent with the next request.
 */
package com.peldavik.client;

import com.google.common.base.Predicate;
import com.google.protobuf.ByteString;
import com.peldavik.proto.MRCLOWLEVEL$DirectoryEntries;
import com.peldavik.proto.MRCLOWLEVEL$DirectoryEntry;
import com.peldavik.proto.MRCLOWLEVEL$StatFilter;
import com.peldavik.proto.RPC$UserCredentials;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The entries of a directory, read from the metadata service batchSize entries at a time
 * ("." and ".." left out). Entries the filter rejects are skipped. A cursor (the name of an entry)
 * starts the listing at that entry.
 */
class DirectoryIterator implements Iterator<FileStatus> {
    private final JniClient client;
    private final String volumeId;
    private final FileStatus directory;
    private final RPC$UserCredentials credentials;
    private final Predicate<FileStatus> filter;
    private final String startAfter;
    private final int batchSize;
    private final MRCLOWLEVEL$StatFilter statFilter;
    private final Deque<FileStatus> batch = new ArrayDeque<>();
    /**
     * The cursor of the previous page; null before the first request.
     */
    private byte[] token;
    private boolean exhausted;

    DirectoryIterator(JniClient client, String volumeId, FileStatus directory, RPC$UserCredentials credentials,
            Predicate<FileStatus> filter, String startAfter, int batchSize, MRCLOWLEVEL$StatFilter statFilter) {
        this.client = client;
        this.volumeId = volumeId;
        this.directory = directory;
        this.credentials = credentials;
        this.filter = filter;
        this.startAfter = startAfter;
        // A batch size of zero or below is raised to 1.
        this.batchSize = Math.max(1, batchSize);
        this.statFilter = statFilter;
    }

    @Override
    public boolean hasNext() {
        // The loop matters: a page whose entries are all skipped or filtered leaves the batch
        // empty without ending the listing.
        while (batch.isEmpty() && !exhausted) {
            readBatch();
        }
        return !batch.isEmpty();
    }

    @Override
    public FileStatus next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return batch.poll();
    }

    private void readBatch() {
        // With "/" as separator, volume "v1" and directory "/a/b" give "/v1/a/b", while the root
        // directory gives "/v1".
        String path = File.separator + volumeId + (directory.getFullPath().equals(File.separator) ? "" : directory.getFullPath());
        MRCLOWLEVEL$DirectoryEntries entries = client.readDirectory(credentials, ByteString.copyFromUtf8(path),
                token, batchSize, statFilter, false);
        for (MRCLOWLEVEL$DirectoryEntry entry : entries.getEntriesList()) {
            String name = entry.getName().toStringUtf8();
            // Names that PathComparator orders before startAfter are dropped, while the entry
            // named startAfter itself is kept.
            if (name.equals(".") || name.equals("..")
                    || (startAfter != null && PathComparator.compare(name, startAfter) < 0)) {
                continue;
            }
            FileStatus status = directory.child(name).withStat(entry.getStbuf());
            if (filter == null || filter.apply(status)) {
                batch.add(status);
            }
        }
        token = entries.getIterationCursor().toByteArray();
        // The listing ends only on an empty page or an empty cursor, so a short page that still
        // has a cursor leads to another request.
        exhausted = entries.getEntriesCount() == 0 || entries.getIterationCursor().isEmpty();
    }
}
