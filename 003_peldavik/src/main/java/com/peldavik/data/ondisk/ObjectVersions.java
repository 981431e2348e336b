/*
 * Keeps per-object versions and commit ids in two parallel arrays that grow on demand, with count
 * as the number of objects in use. A dirty flag is raised by every changing setter and by a
 * shrinking truncateTo, and only serialize clears it. The byte form is a 4-byte count and a 1-byte
 * commit-id flag, then per object an 8-byte version followed, if the flag is set, by an 8-byte
 * commit id. The second constructor reads that form back. All public methods except hasCommitIds
 * are synchronized on the instance.
 */
package com.peldavik.data.ondisk;

import com.peldavik.foundation.CorruptedFileException;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The version of each object of a file and, for EC files, its commit id. Objects without a
 * version have version 0. Every change marks the versions dirty until they are serialized.
 */
public class ObjectVersions {
    /**
     * Decides whether serialize writes commit ids; a buffer being loaded may have been written
     * with the other setting.
     */
    private final boolean commitIds;
    private long[] versions = new long[0];
    private long[] commits = new long[0];
    /**
     * Objects in use; the arrays may be longer, and their entries from count onward are always
     * kept at 0.
     */
    private int count;
    private boolean dirty;

    public ObjectVersions(boolean withCommitIds) {
        this.commitIds = withCommitIds;
    }

    /** Versions as written by {@link #serialize()}. */
    public ObjectVersions(boolean withCommitIds, byte[] serialized) throws CorruptedFileException {
        this(withCommitIds);
        ByteBuffer b = ByteBuffer.wrap(serialized);
        if (b.remaining() < 5) {
            throw new CorruptedFileException("Object versions too short: " + b.remaining());
        }
        int n = b.getInt();
        boolean storedCommitIds = b.get() != 0;
        // The bytes after the header must be exactly 8 per object, or 16 with commit ids, and the
        // long literal keeps the product from overflowing int. Example: n = 3 with commit ids
        // needs 48 bytes after the 5-byte header.
        if (n < 0 || b.remaining() != n * (storedCommitIds ? 16L : 8L)) {
            throw new CorruptedFileException("Object versions of " + n + " objects have "
                    + b.remaining() + " bytes");
        }
        ensure(n);
        for (int i = 0; i < n; i++) {
            versions[i] = b.getLong();
            // Without stored commit ids each object gets commit id 0, even when this instance was
            // built with commit ids.
            commits[i] = storedCommitIds ? b.getLong() : 0L;
        }
        count = n;
    }

    private void ensure(long objectCount) {
        if (objectCount > versions.length) {
            // Grows to at least the needed size and at least doubles: from length 4 a need of 5
            // gives 8, and from length 0 a need of 3 gives 3.
            int size = (int) Math.max(objectCount, versions.length * 2L);
            versions = Arrays.copyOf(versions, size);
            commits = Arrays.copyOf(commits, size);
        }
    }

    public synchronized byte[] serialize() {
        // Size matches what the reading constructor checks: two objects take 5 + 2 × 16 = 37 bytes
        // with commit ids, or 21 without.
        ByteBuffer b = ByteBuffer.allocate(5 + count * (commitIds ? 16 : 8));
        b.putInt(count).put((byte) (commitIds ? 1 : 0));
        for (int i = 0; i < count; i++) {
            b.putLong(versions[i]);
            if (commitIds) {
                b.putLong(commits[i]);
            }
        }
        dirty = false;
        return b.array();
    }

    public synchronized boolean isDirty() {
        return dirty;
    }

    public boolean hasCommitIds() {
        return commitIds;
    }

    public synchronized int getObjectCount() {
        return count;
    }

    /** Number of the last object, -1 if there is none. */
    public synchronized long getLastObjectNumber() {
        return count - 1;
    }

    public synchronized long getVersion(long objectNumber) {
        // Objects at or past count read as 0 without touching the arrays.
        return objectNumber < count ? versions[(int) objectNumber] : 0L;
    }

    public synchronized long getCommitId(long objectNumber) {
        return objectNumber < count ? commits[(int) objectNumber] : 0L;
    }

    public synchronized void setVersion(long objectNumber, long version) {
        // Keeps the current commit id (0 past count) and replaces only the version.
        setVersionAndCommitId(objectNumber, version, getCommitId(objectNumber));
    }

    public synchronized void setCommitId(long objectNumber, long commitId) {
        setVersionAndCommitId(objectNumber, getVersion(objectNumber), commitId);
    }

    public synchronized void setVersionAndCommitId(long objectNumber, long version, long commitId) {
        // Setting an object past count extends count over the gap, and the skipped objects keep
        // version and commit id 0. Example: with count 2, setting object 5 gives count 6.
        ensure(objectNumber + 1);
        int i = (int) objectNumber;
        versions[i] = version;
        commits[i] = commitId;
        count = Math.max(count, i + 1);
        dirty = true;
    }

    /** Drops the versions of all objects after the given one (-1 drops all). */
    public synchronized void truncateTo(long lastObjectNumber) {
        // Clamps to between 0 and count, so this can only shrink: with count 5, last object 2
        // gives 3, last object 9 keeps 5, and -1 gives 0.
        int newCount = (int) Math.max(0, Math.min(count, lastObjectNumber + 1));
        if (newCount != count) {
            // Zeroing the dropped entries keeps entries past count at 0, so a later set further
            // out does not bring back old versions or commit ids.
            Arrays.fill(versions, newCount, count, 0L);
            Arrays.fill(commits, newCount, count, 0L);
            count = newCount;
            dirty = true;
        }
    }
}
