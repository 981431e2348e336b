/*
 * Turns a listing into a stream of versions: each object entry has its version chunk read from an
 * extended attribute and parsed by a ChunkReader, and each common prefix becomes an entry without
 * version data. One version is buffered in currentVersion; hasNext fills it, and consumeNext hands
 * it out and clears it. The constructor loads the chunk of the first non-null entry, then skips to
 * the version-id marker.
 */
package com.peldavik.s3.backend.filesystem;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.peldavik.client.FileSystemClient;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.json.JSONException;
import com.peldavik.s3.upload.UploadPageToken;

import java.io.IOException;
import java.util.NoSuchElementException;

/**
 * Returns all versions of all objects from the given ObjectListingIterator. The versions of
 * an object are read from its version metadata chunk.
 */
public class ObjectVersionIterator {

    static final String VERSIONS_KEY = "peldavik.versions";
    private final ObjectLookup store;
    private final FileSystemClient client;
    private ObjectListingIterator listing;
    private ChunkReader chunkReader;
    private VersionEntry currentVersion;

    public ObjectVersionIterator(FileSystemClient client, ObjectLookup store, ObjectListingIterator listing, String keyMarker, String versionIdMarker)
            throws IOException {
        this.client = client;
        this.store = store;
        this.listing = listing;

        // Null entries are ones the listing filtered out and are passed over; the loop stops after
        // the first chunk is loaded.
        while (listing.hasNext()) {
            final UploadPageToken entry = listing.nextEntry();
            if (entry != null) {
                loadChunk(entry);
                break;
            }
        }

        skipToMarker(keyMarker, versionIdMarker);
    }

    private void skipToMarker(String keyMarker, String versionIdMarker) {

        // Without a version-id marker nothing is skipped, even if a key marker is given.
        if (Strings.isNullOrEmpty(versionIdMarker))
            return;

        Preconditions.checkArgument(!Strings.isNullOrEmpty(keyMarker), "KeyMarker is required if VersionIdMarker is specified");

        // Only versions of the marker key are dropped, until the one with the marker id, which
        // stays as the next version; e.g. key "k" with versions v3, v2, v1 and marker v2 leaves v2
        // next.
        while (hasNext() && currentVersion.getObjectName().equals(keyMarker) && !currentVersion.getVersionId().equals(versionIdMarker)) {
            consumeNext();
        }
    }

    private void loadChunk(UploadPageToken next) throws IOException {
        assert Strings.isNullOrEmpty(next.getCommonPrefix());
        // An object without this attribute reads as null, which becomes an empty chunk.
        final ReusableBuffer buffer = client.readXattr(next.getObjectPath(), VERSIONS_KEY);
        String chunk = bufferToString(buffer);
        chunkReader = new ChunkReader(next.getObjectPath(), chunk, store);
    }

    private String bufferToString(ReusableBuffer buffer) {
        if (buffer != null) {
            final String result = new String(buffer.array());
            // The buffer goes back to the pool once its bytes are copied into the string.
            BufferPool.free(buffer);
            return result;
        } else {
            return "";
        }
    }

    private boolean hasChunk() {
        return chunkReader != null && chunkReader.hasNext();
    }

    /**
     * Prepare currentVersion for next iteration.
     */
    private void prepareNext() {
        // Loops past null listing entries until a version is found or the listing is consumed.
        while(currentVersion == null) {
            if (hasChunk()) {
                currentVersion = chunkReader.nextVersion();
                break;
            } else if (listing.hasNext()) {
                final UploadPageToken next = listing.nextEntry();
                if (next != null) {
                    if (!Strings.isNullOrEmpty(next.getCommonPrefix())) {
                        // A common prefix is reported as an entry with null version data.
                        currentVersion = VersionEntry.of(next.getCommonPrefix(), null);
                        break;
                    } else {
                        try {
                            loadChunk(next);
                            currentVersion = chunkReader.nextVersion();
                            break;
                        } catch (IllegalStateException | IOException | JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
            } else {
                // listing is consumed
                break;
            }
        }
    }

    public boolean hasNext() {
        prepareNext();
        return currentVersion != null;
    }

    public VersionEntry consumeNext() {
        prepareNext();
        if (currentVersion == null)
            throw new NoSuchElementException();

        try {
            return currentVersion;

        } finally {
            // Cleared after the return value is taken, so the next call advances to a new version.
            currentVersion = null;
        }
    }
}
