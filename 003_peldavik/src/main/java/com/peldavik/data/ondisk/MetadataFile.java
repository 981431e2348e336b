/*
 * Keeps three protobuf records in one direct-IO file and reads them back with checks. Each record
 * is an 8-byte header, holding the payload length and then the NativeCrc checksum of the payload,
 * followed by the payload. writeRecord builds that layout, and readRecord checks the length range,
 * completeness and checksum before returning the bytes. By overriding fileMetadataFile and
 * fileMetadataOffset, a subclass can move the file version metadata record; the flease and version
 * records always stay in the main file. load caches the parsed file metadata, which hasMetadata
 * and getMetadata serve until close clears it.
 */
package com.peldavik.data.ondisk;

import com.google.protobuf.InvalidProtocolBufferException;
import com.peldavik.bridge.DirectIoFile;
import com.peldavik.bridge.NativeCrc;
import com.peldavik.foundation.ChecksumMismatchException;
import com.peldavik.foundation.CorruptedFileException;
import com.peldavik.proto.Storage$FileVersionMetadata;
import com.peldavik.proto.Storage$FleaseMetadata;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;

/**
 * The metadata of a data file: the file version metadata, the flease metadata (primary epoch)
 * and the object versions. Each is kept as a record (length, CRC32C of the payload, payload) in
 * the metadata file: the file metadata at offset 0 (unless a subclass keeps it elsewhere, see
 * {@link #fileMetadataFile()}), the flease metadata at {@link #FLEASE_OFFSET} and the object
 * versions at {@link #VERSIONS_OFFSET}. A record of length 0 is absent.
 */
public abstract class MetadataFile {
    /**
     * Fixed slots 4096 bytes apart. Only the file version metadata record is size-checked, against
     * FLEASE_OFFSET; the versions record at 8192 has no upper bound here.
     */
    static final long FLEASE_OFFSET = 4096;
    static final long VERSIONS_OFFSET = 8192;
    /**
     * Two ints: the payload length at byte 0 and the payload checksum at byte 4.
     */
    private static final int HEADER = 8;
    /**
     * Upper limit, 2^30 bytes, for a length read from disk; it is checked before a payload buffer
     * of that size is allocated.
     */
    private static final int MAX_RECORD = 1 << 30;

    protected final String path;
    protected final DirectIoFile file;
    /**
     * Set only by load; null when no file metadata record exists or after close.
     */
    private Storage$FileVersionMetadata loaded;

    protected MetadataFile(String path) {
        this.path = path;
        this.file = new DirectIoFile(path);
    }

    /** The file holding the file version metadata record. */
    protected DirectIoFile fileMetadataFile() {
        return file;
    }

    /** Offset of the file version metadata record in {@link #fileMetadataFile()}. */
    protected long fileMetadataOffset() {
        return 0L;
    }

    /** Opens the metadata file for reading and writing; returns whether it was created. */
    public boolean openOrCreate() throws IOException {
        // Returns false for a file that is already open without looking at its contents, so only
        // the first successful call can report creation.
        if (file.isOpen()) {
            return false;
        }
        try {
            file.open(DirectIoFile.O_RDWR);
            // An existing file of size 0 also counts as created, since it holds no records.
            return file.size() == 0;
        } catch (FileNotFoundException e) {
            // Only FileNotFoundException leads to creation; other IO errors from the first open
            // propagate.
            file.open(DirectIoFile.O_RDWR | DirectIoFile.O_CREAT);
            return true;
        }
    }

    public void openReadOnly() throws IOException {
        // If the file is already open, for example read-write through openOrCreate, that mode
        // stays; otherwise it opens with flag value 0, without O_RDWR or O_CREAT.
        if (!file.isOpen()) {
            file.open(0);
        }
    }

    /** Opens the metadata read-only and reads the file metadata, if any. */
    public void load() throws IOException {
        openReadOnly();
        // An absent record leaves loaded null rather than failing. A record counts as absent when
        // its length is not positive or its header cannot be fully read. A record that is present
        // but corrupt throws from readRecord.
        loaded = hasFileMetadata() ? readFileMetadata() : null;
    }

    public boolean hasMetadata() {
        return loaded != null;
    }

    public Storage$FileVersionMetadata getMetadata() {
        return loaded;
    }

    public boolean hasFileMetadata() throws IOException {
        // Reads only the header; a length of 0 or below counts as absent.
        return recordLength(fileMetadataFile(), fileMetadataOffset()) > 0;
    }

    public Storage$FileVersionMetadata readFileMetadata() throws IOException {
        // Unlike readFleaseMetadata, a parse failure here reaches the caller as
        // InvalidProtocolBufferException, not as CorruptedFileException.
        return Storage$FileVersionMetadata.parseFrom(readRecord(fileMetadataFile(), fileMetadataOffset()));
    }

    public void writeFileMetadata(Storage$FileVersionMetadata metadata) {
        writeRecord(fileMetadataFile(), fileMetadataOffset(), metadata.toByteArray());
    }

    public boolean hasFleaseMetadata() throws IOException {
        return recordLength(file, FLEASE_OFFSET) > 0;
    }

    public Storage$FleaseMetadata readFleaseMetadata() throws IOException {
        try {
            return Storage$FleaseMetadata.parseFrom(readRecord(file, FLEASE_OFFSET));
        } catch (InvalidProtocolBufferException e) {
            throw new CorruptedFileException("Invalid flease metadata in " + path + ": " + e.getMessage());
        }
    }

    public void writeFleaseMetadata(Storage$FleaseMetadata metadata) {
        writeRecord(file, FLEASE_OFFSET, metadata.toByteArray());
    }

    /** The serialized object versions. */
    public byte[] readObjectVersions() throws IOException {
        return readRecord(file, VERSIONS_OFFSET);
    }

    public void writeObjectVersions(byte[] versions) {
        writeRecord(file, VERSIONS_OFFSET, versions);
    }

    public void sync() {
        if (file.isOpen()) {
            file.sync(false);
        }
        // When a subclass keeps the file metadata in another file, that file is synced too; the
        // identity check avoids syncing the main file twice.
        if (fileMetadataFile() != file && fileMetadataFile().isOpen()) {
            fileMetadataFile().sync(false);
        }
    }

    public void close() {
        // The cache is cleared even when the file was not open, so hasMetadata is false after any
        // close.
        loaded = null;
        if (file.isOpen()) {
            file.close();
        }
    }

    private static int recordLength(DirectIoFile f, long offset) throws IOException {
        ByteBuffer header = ByteBuffer.allocateDirect(HEADER);
        // A short header read, such as past the end of a file never written that far, counts as
        // length 0 rather than an error.
        if (f.read(header, offset) < HEADER) {
            return 0;
        }
        // Returns the stored int with no range check; callers only test whether it is above 0.
        return header.getInt(0);
    }

    private byte[] readRecord(DirectIoFile f, long offset) throws IOException {
        ByteBuffer header = ByteBuffer.allocateDirect(HEADER);
        if (f.read(header, offset) < HEADER) {
            throw new CorruptedFileException("Missing metadata record at " + offset + " of " + path);
        }
        int length = header.getInt(0);
        int crc = header.getInt(4);
        // Rejects a negative length, or one over 2^30, before allocateDirect, so a damaged header
        // cannot request such a buffer.
        if (length < 0 || length > MAX_RECORD) {
            throw new CorruptedFileException("Invalid metadata record length " + length + " in " + path);
        }
        ByteBuffer payload = ByteBuffer.allocateDirect(length);
        if (f.read(payload, offset + HEADER) < length) {
            throw new CorruptedFileException("Short metadata record at " + offset + " of " + path);
        }
        // flip prepares the payload for reading; the checksum runs on a duplicate, so payload
        // keeps its position for the copy into bytes below.
        payload.flip();
        if (NativeCrc.computeCrc(payload.duplicate()) != crc) {
            throw new ChecksumMismatchException("Metadata record at " + offset + " of " + path
                    + " fails its checksum");
        }
        byte[] bytes = new byte[length];
        payload.get(bytes);
        return bytes;
    }

    private void writeRecord(DirectIoFile f, long offset, byte[] bytes) {
        // Only the file version metadata record is size-checked. With its 8-byte header it must
        // fit below FLEASE_OFFSET, so its payload is at most 4088 bytes; 4089 bytes would reach
        // into the flease record's slot.
        if (offset == fileMetadataOffset() && f == fileMetadataFile()
                && bytes.length + HEADER > FLEASE_OFFSET) {
            throw new UncheckedIOException(new IOException("File metadata too large for its header"));
        }
        ByteBuffer record = ByteBuffer.allocateDirect(HEADER + bytes.length);
        // The checksum slot is first written as 0 and is filled once the payload is in place.
        record.putInt(bytes.length).putInt(0).put(bytes).flip();
        // Starting at HEADER makes the duplicate cover only the payload, so the checksum leaves
        // out the header, the same bytes that readRecord checks.
        record.position(HEADER);
        int crc = NativeCrc.computeCrc(record.duplicate());
        // An absolute putInt does not move the limit, so after position 0 one write covers the
        // header and payload together.
        record.putInt(4, crc).position(0);
        f.write(record, offset);
    }
}
