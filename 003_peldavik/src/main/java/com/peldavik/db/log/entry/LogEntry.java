package com.peldavik.db.log.entry;

import com.google.common.collect.Lists;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.DiscardUnknownFieldsParser;
import com.google.protobuf.Parser;
import com.google.protobuf.TextFormat;
import com.peldavik.bridge.NativeCrc;
import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.replication.ReplicaRequestFactory;
import com.peldavik.foundation.Checksum;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.PooledBufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.buffer.ReusableBufferOutputStream;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.instrumentation.metrics.Histogram;
import com.peldavik.proto.DBDATAMODEL$LogEntry;
import com.peldavik.proto.IntValueParser$GetValue;
import com.peldavik.proto.LongValueParser$GetValue;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.SerializedMessageBuilder;
import com.peldavik.util.BinaryCodec;
import lombok.SneakyThrows;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Generic log entry consisting of an init log sequence number (LSN). The
 * serialized bytes are sourced from different input buffers.
 *
 *
 * Binary representation of a log entry:
 *
 *    0                   1                   2                   3
 *    0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
 *   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *   |                      Frame size                               |
 *   +--------------------------------------------------------------+
 *   |                       Checksum                                |
 *   +--------------------------------------------------------------+
 *   |                     Payload                                   |
 *   |                                                               |
 *                   ...
 *   |                                                               |
 *   +--------------------------------------------------------------+
 *   |                      Frame size (4 bytes)                     |
 *   +--------------------------------------------------------------+
 *
 * Frame size: A 4 byte integer. The lower 24 bits hold the overall frame size,
 *             including the header (8 bytes) and the trailing frame size (4 bytes).
 *             Bit 24 is set if the checksum was computed by NativeCrc.
 *
 * Checksum:   A 4 byte integer hosting the checksum of the payload.
 *
 * Payload:    The serialized LogEntry protocol buffer.
 *
 */
public abstract class LogEntry implements Comparable {

    /**
     * The only use in this file is the assertion message in getLogOffset.
     */
    public static final String TRUNCATE_ACTION = "truncate";

    /**
     * Marks an entry without a primary device. preSerializePayload then omits field 12, and
     * describe() leaves it out.
     */
    public static long NO_PRIMARY_DEVICE_ID = -1;

    protected final long primaryDeviceId;

    protected boolean sourceSet;

    /**
     * The LSN assigned to this entry.
     */
    protected LogSequenceNumber lsn;

    /**
     * Optional source LSN of this entry.
     */
    protected LogSequenceNumber sourceLsn;

    /**
     * Optional logical name of this entry, implementations may use this as they
     * see fit.
     */
    protected String name;

    /**
     * The maximum acceptable size for a log entry frame.
     */
    public static final int MAX_FRAME_SIZE = 8 * 1024 * 1024;

    /**
     * Four bytes of frame size followed by four bytes of checksum. The payload starts at frame
     * offset 8.
     */
    protected static final int HEADER_SIZE = 8;
    protected static final int LENGTH_FIELD_SIZE = 4;

    // Size of the buffer holding the serialized LSN.
    static final int INITIAL_BUFFER_SIZE = 32;

    private static final Counter2 oversizedFrameCounter = new Counter2("/db/update/frame_size_too_large",
            Metrics$MetricDescription$Unit.NO_UNIT, "Counter for update log entry rejects"
            + " because of a too large frame size.");

    /**
     * The lower 24 bits carry the frame size, so the largest value they can hold is 16,777,215.
     * That is above MAX_FRAME_SIZE.
     */
    private static final int FRAME_SIZE_MASK = 0x00ffffff;
    /**
     * Bit 24 records that the checksum was computed by NativeCrc. Readers test it per frame, so
     * frames written under either setting stay readable.
     */
    private static final int CRC_FLAG = 0x01000000;

    /**
     * Histogram buckets: zero followed by the default bucket sizes of the
     * buffer pool.
     */
    private static long[] frameSizeBuckets;
    static {
        // The first bucket is 0 and the rest copy the pool sizes. With pool sizes {a, b}, the
        // buckets become {0, a, b}.
        int[] bucketSizes = PooledBufferPool.DEFAULT_BUCKET_SIZES;
        frameSizeBuckets = new long[bucketSizes.length + 1];
        frameSizeBuckets[0]= 0;
        for (int i = 0; i < bucketSizes.length; i++) {
            frameSizeBuckets[i + 1] = bucketSizes[i];
        }
    }

    private static final Histogram frameSizeHistogram = new Histogram(
            "/db/log/serialized_log_entry_frame_sizes",
            "Sizes of serialized log entry frames",
            frameSizeBuckets,
            Metrics$MetricDescription$Unit.NO_UNIT);

    // parsers
    private static final Parser entryParser = DiscardUnknownFieldsParser
            .wrap(DBDATAMODEL$LogEntry.parser());
    /**
     * peekLsn depends on these parsers returning the supplied default (-1) when the field is
     * absent. It treats that default as a corrupt frame.
     */
    private static final IntValueParser$GetValue epochParser = new IntValueParser$GetValue(
            true, 1, 1);
    private static final LongValueParser$GetValue sequenceNoParser = new LongValueParser$GetValue(
            true, 2);


    /*****************************************************
    * Builder fields - populated if builder is used.
    *****************************************************/
    protected SerializedMessageBuilder messageBuilder;
    protected List payloadBuffers;

    /*****************************************************
    * Serialized frame fields.
    *****************************************************/

    /**
     * The serialized buffer(s) associated with this LogEntry.
     * serializedBuffers is valid if isSerialized() == true.
     */
    protected List serializedBuffers;

    /**
     * The total size of the serialized frame, including the header and
     * the trailing frame size field (LENGTH_FIELD_SIZE).
     */
    protected int serializedSize;

    /**
     * Selects the checksum algorithm used by serializeFrame and whether CRC_FLAG is set. It has no
     * effect on reading.
     */
    static boolean nativeCrcEnabled = true;

    /**
     * The LSN stays null until setLsn or assignLsn is called, and ensureSerialized asserts that it
     * has been set.
     */
    protected LogEntry(String name, long primaryDeviceId) {
        this.name = name;
        this.primaryDeviceId = primaryDeviceId;
        messageBuilder = null;
        serializedBuffers = null;
        serializedSize = 0;
    }

    /**
     * Builds the common fields from a decoded record. The LSN is always set, even if the message
     * lacks it, while the source LSN is set only when present.
     */
    protected LogEntry(DBDATAMODEL$LogEntry entry) {
        this.name = null;

        if (entry.hasPrimaryDeviceId()) {
            this.primaryDeviceId = entry.getPrimaryDeviceId();
        } else {
            this.primaryDeviceId = NO_PRIMARY_DEVICE_ID;
        }

        messageBuilder = null;
        serializedBuffers = null;
        serializedSize = 0;

        lsn = new LogSequenceNumber(entry.getLogSequenceNumber()
                .getEpochNo(), entry.getLogSequenceNumber().getSequenceNo());

        if (entry.hasSourceLogSequenceNumber()) {
            sourceLsn = new LogSequenceNumber(entry
                    .getSourceLogSequenceNumber().getEpochNo(),
                    entry.getSourceLogSequenceNumber().getSequenceNo());
        }
    }

    /**
     * @return the type of the log entry
     */
    abstract public LogEntryType getType();

    /**
     * Set the LSN for this LogEntry. Must not be called after the entry has already
     * been serialized.
     *
     * @param lsn the LSN to set
     */
    synchronized public void setLsn(LogSequenceNumber lsn) {
        // Only the field is updated and nothing is written to the payload. It must therefore run
        // before preSerializePayload to end up in the serialized record.
        assert serializedBuffers == null : "Cannot set an LSN on log entry "
                + this + ", which has already been serialized.";

        this.lsn = lsn;
    }

    /**
     * Assigns the LSN to the log entry and appends it to the payload buffers.
     * Must not be called after the entry has been serialized.
     *
     * @param lsn the LSN to assign
     */
    @SneakyThrows
    synchronized public void assignLsn(LogSequenceNumber lsn) {
        // Used after flushPayload, when the payload buffers already exist. The LSN is appended as
        // an extra field 1 at the end of the payload instead of rebuilding the message.
        assert serializedBuffers == null : "Cannot set an LSN on log entry "
            + this + ", which has already been serialized.";
        assert payloadBuffers != null;
        assert this.lsn == null || this.lsn.equals(lsn) : "An LSN has already been assigned "
            + "to log record " + this + " != " + lsn;

        this.lsn = lsn;

         // Write the LSN as field 1 into the payload.
         ReusableBuffer buffer = BufferPool.allocate(INITIAL_BUFFER_SIZE);
         // The LSN message must fit in INITIAL_BUFFER_SIZE bytes. CodedOutputStream raises an
         // IOException if it does not, and that surfaces as IO_ERROR.
         CodedOutputStream cos = CodedOutputStream.newInstance(buffer.getBuffer());

         boolean success = false;
         try {
             cos.writeMessage(1, lsn.toProto());
             cos.flush();

             // The flip makes the written bytes readable before the buffer joins the payload.
             buffer.flip();
             payloadBuffers.add(buffer);

             // Once the buffer is added, the payload list owns it and free() releases it. If
             // checkFrameSize throws, the finally block must not free it again.
             success = true;

             // The frame grows by the encoded LSN size. The oversize check can therefore fail here
             // even though it passed in flushPayload.
             serializedSize += buffer.remaining();
             checkFrameSize(serializedSize);
         } catch (IOException e) {
             throw new ErrorResponseException(RPC$ErrorType.IO_ERROR, e.getMessage());
         } finally {
             if (!success) {
                 BufferPool.free(buffer);
             }
         }
    }

    /**
     * Returns the LSN of the log entry.
     * @return the LSN or null.
     */
    public LogSequenceNumber getLsn() {
        return lsn;
    }

    /**
     * Must be called before any LSN is set. sourceSet stays true even when null is passed.
     */
    public void setSourceLsn(LogSequenceNumber sourceLsn) {
        // Source LSN must be set before regular LSN.
        assert lsn == null;
        sourceSet = true;
        this.sourceLsn = sourceLsn;
    }

    public LogSequenceNumber getSourceLsn() {
        return sourceLsn;
    }

    public boolean hasSourceLsn() {
        return sourceLsn != null;
    }

    /** The sequence number of the source LSN; requires a source LSN. */
    public long getSourceLsnValue() {
        return sourceLsn.getSequenceNo();
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns a read-only view of the serialized update-log file content of this LogEntry.
     * Serializes the LogEntry first if that has not happened already.
     *
     * @return the serialized representation of the update log file content.
     */
    public ReusableBuffer getSerializedView() {
        if(serializedBuffers == null) {
            serializeFrame();
        }

        // A single buffer is exposed directly as a view.
        if(serializedBuffers.size() == 1) {
            return ((ReusableBuffer) serializedBuffers.get(0)).createViewBuffer();
        } else {
            // Several buffers are copied into one pooled buffer of serializedSize bytes. The
            // originals are freed and the list is replaced, so later calls and getBufferViews see
            // a single buffer.
            ReusableBuffer serializedBuffer = BufferPool.allocate(serializedSize);
            for(ReusableBuffer b : (List<ReusableBuffer>) serializedBuffers) {
                serializedBuffer.put(b);
                BufferPool.free(b);
            }

            serializedBuffer.flip();
            assert serializedBuffer.limit() == serializedSize;
            serializedBuffers = Lists.newArrayList(serializedBuffer);
            return serializedBuffer.createRemainingViewBuffer();
        }
    }

    /**
     * Ensures that the entry will be serialized from this point forward. Triggers
     * the serialization if that has not happened already. State changes of the log
     * entry are not allowed during and after the serialization.
     */
    public void ensureSerialized() {
        assert (lsn != null) : "Cannot serialize log record " + this + " w/o having assigned an LSN before.";
        if(serializedBuffers == null) {
            serializeFrame();
        }
    }

    /**
     * Returns a new list of views on the serialized log entry frame buffers.
     *
     * The method does not do any serialization by itself, it requires that the
     * serialized buffers have already been created.
     *
     * @return a list of buffer views
     */
    public List getBufferViews() {
        assert serializedBuffers != null;
        // Each call returns a fresh list of views. The underlying buffers stay with this entry
        // until free().
        return copyViews(serializedBuffers);
    }

    /**
     * Returns true if the log entry has already been serialized.
     * Resets to false if free() is called.
     * @return true if the log entry has been serialized.
     */
    public boolean isSerialized() {
        return serializedBuffers != null;
    }

    /**
     * Serializes the entry if needed and returns views on its frame buffers, which the caller
     * frees.
     */
    public List<ReusableBuffer> getBuffers() {
        ensureSerialized();
        return getBufferViews();
    }

    /**
     * Read the frame size from a log entry frame.
     *
     * @param buffer The buffer.
     * @param pos The position to read from.
     * @return The applicable frame size
     */
    public static int readFrameSize(ByteBuffer buffer, int pos) {
        // Strips the CRC flag, so the result is the plain frame length.
        return buffer.getInt(pos) & FRAME_SIZE_MASK;
    }

    /**
     * Read the LSN of the log entry at the passed in buffer position
     * without deserializing the complete log frame.
     *
     * @param buffer the buffer
     * @param pos the buffer position offset
     */
    @SneakyThrows
    public static LogSequenceNumber peekLsn(ReusableBuffer buffer, int pos) {
        // The first check covers only the 4-byte size field. Once the size is known, the second
        // check covers the whole frame.
        checkAvailable(buffer, pos, LENGTH_FIELD_SIZE);

        int frameSize = buffer.getBuffer().getInt(pos) & FRAME_SIZE_MASK;

        checkAvailable(buffer, pos, frameSize);

        // The view is bounded to exactly this frame so that checkFrameHeader can compare the
        // leading and trailing size fields.
        ReusableBuffer frameBuffer = buffer.createRemainingViewBuffer();
        try {
            frameBuffer.position(pos);
            frameBuffer.limit(pos + frameSize);

            // A LogEntryException from the header checks is not caught below. @SneakyThrows lets
            // it propagate unchanged.
            int frameSizeField = checkFrameHeader(frameBuffer);
            int framedFrameSize = frameSizeField & FRAME_SIZE_MASK;
            int storedChecksum = readStoredChecksum(frameBuffer);

            // The payload lies between the 8-byte header and the 4-byte trailer. For a 40-byte
            // frame at position 100, that is bytes 108 to 135 (28 bytes).
            ByteBuffer payloadBuffer = buffer.getBuffer().duplicate();
            payloadBuffer.position(pos + HEADER_SIZE);
            payloadBuffer.limit(pos + frameSize - LENGTH_FIELD_SIZE);

            // The CRC flag in the frame size field selects the checksum algorithm.
            int calculatedCRC = 0;
            if ((frameSizeField & CRC_FLAG) != 0) {
                calculatedCRC = NativeCrc.computeCrc(payloadBuffer);
            } else {
                calculatedCRC = Checksum.computeBuffer(payloadBuffer);
            }

            if (storedChecksum != calculatedCRC) {
                throw new ErrorResponseException(RPC$ErrorType.IO_ERROR,
                    "Log record has invalid checksum: frame length=" + framedFrameSize
                    + ", stored checksum=" + storedChecksum + ", calculated checksum="
                    + calculatedCRC + ".");
            }

            // Computing the checksum may move the position, so it is reset before parsing.
            payloadBuffer.position(pos + HEADER_SIZE);
            CodedInputStream stream = CodedInputStream.newInstance(payloadBuffer);

            int epochNo = epochParser.getValue(stream, -1);
            long sequenceNo = sequenceNoParser.getValue(stream, -1L);

            // A negative epoch or sequence number means the field was missing or malformed.
            if (epochNo < 0 || sequenceNo < 0) {
                throw new ErrorResponseException(RPC$ErrorType.IO_ERROR,
                        "Corrupt log record without LSN or with invalid LSN: (%d, %d)",
                        epochNo, sequenceNo);
            }

            return new LogSequenceNumber(epochNo, sequenceNo);
        } catch (IOException | IllegalArgumentException e) {
            throw new ErrorResponseException(RPC$ErrorType.IO_ERROR, "could not deserialize log entry: "
                    + BinaryCodec.formatStackTrace(e));
        } finally {
            // Only the LSN is returned, so the frame view is always released.
            BufferPool.free(frameBuffer);
        }
    }

    /**
     * Creates a LogEntry from a ReusableBuffer that contains the serialized
     * representation as it is written to the update log file.
     * Note that a view of the passed in buffer is used as the internal storage of the
     * log-entry object. Thus the returned object must be freed.
     *
     * The returned log-entry can be written out directly into another
     * log without copying any buffers.
     *
     * @param buffer the source buffer
     * @param pos the buffer position offset
     * @param requestFactory the request factory
     * @return returns the deserialized LogEntry
     */
    @SneakyThrows
    public static LogEntry read(ReusableBuffer buffer, int pos,
            ReplicaRequestFactory requestFactory) throws LogEntryException, ErrorResponseException {
        // Same frame and checksum checks as peekLsn.
        checkAvailable(buffer, pos, LENGTH_FIELD_SIZE);

        int frameSize = buffer.getBuffer().getInt(pos) & FRAME_SIZE_MASK;

        checkAvailable(buffer, pos, frameSize);

        ReusableBuffer frameBuffer = buffer.createRemainingViewBuffer();
        boolean sucess = false;
        try {
            frameBuffer.position(pos);
            frameBuffer.limit(pos + frameSize);

            int frameSizeField = checkFrameHeader(frameBuffer);
            int framedFrameSize = frameSizeField & FRAME_SIZE_MASK;
            int storedChecksum = readStoredChecksum(frameBuffer);

            ByteBuffer payloadBuffer = buffer.getBuffer().duplicate();
            payloadBuffer.position(pos + HEADER_SIZE);
            payloadBuffer.limit(pos + frameSize - LENGTH_FIELD_SIZE);

            int calculatedCRC = 0;
            if ((frameSizeField & CRC_FLAG) != 0) {
                calculatedCRC = NativeCrc.computeCrc(payloadBuffer);
            } else {
                calculatedCRC = Checksum.computeBuffer(payloadBuffer);
            }

            if (storedChecksum != calculatedCRC) {
                throw new ErrorResponseException(RPC$ErrorType.IO_ERROR,
                    "Log record has invalid checksum: frame length=" + framedFrameSize
                    + ", stored checksum=" + storedChecksum + ", calculated checksum="
                    +  calculatedCRC + ".");
            }

            payloadBuffer.position(pos + HEADER_SIZE);
            // Unknown fields are dropped from the parsed model, but the retained frame bytes keep
            // them.
            DBDATAMODEL$LogEntry e = (DBDATAMODEL$LogEntry) entryParser.parseFrom(payloadBuffer);

            LogEntry logEntry = null;
            // The first record type present decides the subclass, and a frame with none of them is
            // rejected.
            if(e.hasDbCreationRecord()) {
                logEntry = new CreateDatabaseLogEntry(e, requestFactory);
            } else if(e.hasDbDeletionRecord()) {
                logEntry = new DeleteDatabaseLogEntry(e);
            } else if(e.hasUpdateRecord()) {
                logEntry = new JournalEntry(e);
            } else if(e.hasEpochChangeRecord()) {
                logEntry = new EpochChangeLogEntry(e);
            } else if(e.hasReplicaAddRecord()) {
                logEntry = new ReplicaAddLogEntry(e, requestFactory);
            } else if(e.hasReplicaRemoveRecord()) {
                logEntry = new ReplicaRemoveLogEntry(e, requestFactory);
            } else if (e.hasSetComparatorLogRecord()) {
                logEntry = new SetComparatorLogEntry(e);
            } else {
                throw new ErrorResponseException(RPC$ErrorType.IO_ERROR,
                        "unknown log entry type at %d (length: %d, checksum: %d): %s", pos,
                        frameSize, storedChecksum, TextFormat.shortDebugString(e));
            }

            // On success the frame view becomes the entry's serialized storage and is not freed
            // here. The caller must free the returned entry. The stored size excludes the CRC
            // flag.
            logEntry.setSerialized(Lists.newArrayList(frameBuffer), framedFrameSize);

            sucess = true;
            return logEntry;
        } catch (IOException | IllegalArgumentException e) {
            throw new ErrorResponseException(RPC$ErrorType.IO_ERROR, "could not deserialize log entry: "
                    + BinaryCodec.formatStackTrace(e));
        } finally {
            if (!sucess) {
                BufferPool.free(frameBuffer);
            }
        }
    }

    /**
     * Set as serialized with passed in serialized buffers.
     *
     * @param serializedBuffers the serialized frame buffers
     * @param serializedSize the frame size
     */
    private void setSerialized(List serializedBuffers, int serializedSize) {
        this.serializedBuffers = serializedBuffers;
        this.serializedSize = serializedSize;
    }

    /**
     * Get the serialized size of the log entry.
     * Log entry must be serialized (e.g. by calling ensureSerialized()) before
     * calling this method.
     *
     * @return the serialized size
     */
    public int getSerializedSize() {
        assert serializedBuffers != null;
        return serializedSize;
    }

    /** The frame size; serializes the entry if needed. */
    public int getSize() {
        ensureSerialized();
        return serializedSize;
    }

    /**
     * Free any resources held by the LogEntry.
     * It is legal to call this method more than once without an interceding
     * use of the LogEntry object.
     *
     * A free call like this one:
     *  1. Removes references to buffers held by it to allow for them to be reclaimed.
     *  2. Frees any buffers in use for storing the serialized form
     *  3. Releases other resources.
     *
     */
    public void free() {
        // Only one stage is freed because serializedBuffers already contains every payload buffer.
        // Freeing both would release them twice.
        beforeFree();
        if(serializedBuffers != null) {
            BufferPool.free(serializedBuffers);
        } else if(payloadBuffers != null) {
            BufferPool.free(payloadBuffers);
        } else if(messageBuilder != null) {
            messageBuilder.free();
        }

        serializedSize = 0;
        serializedBuffers = null;
        payloadBuffers = null;
        messageBuilder = null;
    }

    /**
     * Hook for subclasses to run code before free buffers
     */
    protected void beforeFree() {
    }

    /**
     * @return true iff this log entry is the very initial entry in the log
     */
    public boolean isInitialLsn() {
        LogSequenceNumber lsn = getLsn();
        // The very first entry has LSN (0, 1). Requires an assigned LSN.
        return (lsn.getEpochNo() == 0) && (lsn.getSequenceNo() == 1);
    }

    /**
     * @param refLsn the reference LSN
     * @return true iff this entry is at or before the reference LSN
     */
    public boolean isAtOrBefore(LogSequenceNumber refLsn) {
        // A null reference is replaced by LogSequenceNumber.ONLY_IN_DIRECTORY_SERVICE.
        if (refLsn == null) {
            refLsn = LogSequenceNumber.ONLY_IN_DIRECTORY_SERVICE;
        }
        return getLsn().isAtOrBefore(refLsn);
    }

    /**
     * @param refLsn the reference LSN
     * @return true iff this entry has no source LSN or a source LSN which is
     *         at or before the reference LSN.
     */
    public boolean isSourceNullOrBefore(LogSequenceNumber refLsn) {
        if (refLsn == null) {
            refLsn = LogSequenceNumber.ONLY_IN_DIRECTORY_SERVICE;
        }
        return sourceLsn == null || sourceLsn.isAtOrBefore(refLsn);

    }

    /**
     * @param refLsn the reference LSN
     * @return true iff this entry is at or before the reference LSN.
     */
    public boolean isLsnAtOrBefore(LogSequenceNumber refLsn) {
        // Unlike isAtOrBefore, this method does not substitute a value for a null reference.
        return lsn.compareTo(refLsn) <= 0;
    }

    /**
     * @param refLsn the reference LSN
     * @return true iff the source LSN of this entry is at or before the reference LSN.
     */
    public boolean isSourceAtOrBefore(LogSequenceNumber refLsn) {
        if (refLsn == null) {
            refLsn = LogSequenceNumber.ONLY_IN_DIRECTORY_SERVICE;
        }
        // Requires a source LSN. isSourceNullOrBefore is the variant that accepts a missing one.
        return sourceLsn.compareTo(refLsn) <= 0;
    }

    public boolean isSourceSet() {
        return sourceSet;
    }

    /**
     * Returns true if the commit log needs to sync on a commit of this record.
     */
    public boolean requiresSync() {
        return false;
    }

    /**
     * Returns a string describing the log entry. Queries all field informations
     * from the object.
     */
    public String describe() {
        return getType() + "/" + name + "/"
                + (primaryDeviceId != NO_PRIMARY_DEVICE_ID ? primaryDeviceId + "/" : "")
                + (lsn != null ? lsn : "LSN_NOT_ASSIGNED_YET")
                + (sourceLsn != null ? "/" + sourceLsn : "");
    }

    @Override
    public String toString() {
        return this.describe();
    }

    /**
     * Both entries must have an LSN assigned.
     */
    public int compareLsn(LogEntry other) {
        return getLsn().compareTo(other.getLsn());
    }

    /******************************************************
     *                Serializer methods
     ******************************************************/

    /**
     * Serializes the LogEntry into a consecutive sequence of serialized
     * buffers.
     */
    @SneakyThrows
    private void serializeFrame() {
        // Steps: build and flush the payload, size it, write the header and trailer, then checksum
        // the payload and fill in the header.
        boolean success = false;
        List buffers = Lists.newArrayList();
        ReusableBuffer frameSizeBuffer = null; // the initial frame size
        ReusableBuffer frameSizeSuffix = null;
        try {
            preSerializePayload();

            preSerializeExtra();

            flushPayload();

            int frameSize = serializedSize & FRAME_SIZE_MASK;
            // A size above 24 bits would spill into the CRC flag bit, so it is rejected.
            if (frameSize != serializedSize) {
                throw new IOException("LogEntry too large " + serializedSize);
            }

            if (nativeCrcEnabled) {
                frameSize |= CRC_FLAG;
            }

            // Frame size field
            frameSizeBuffer = BufferPool.allocate(HEADER_SIZE);
            // Only the size is written now. The checksum at offset 4 depends on the finished
            // payload and is filled in below.
            frameSizeBuffer.putInt(frameSize);
            buffers.add(frameSizeBuffer);

            // Content
            for(ReusableBuffer b : (List<ReusableBuffer>) payloadBuffers) {
                buffers.add(b);
            }

            // Frame size field suffix
            frameSizeSuffix = BufferPool.allocate(LENGTH_FIELD_SIZE);
            // The trailer repeats the header value, including the CRC flag, and readers mask the
            // flag off.
            frameSizeSuffix.putInt(frameSize);
            frameSizeSuffix.flip();
            buffers.add(frameSizeSuffix);

            int checksum = NativeCrc.defaultSeed;
            if (nativeCrcEnabled) {
                for (ReusableBuffer b : (List<ReusableBuffer>) payloadBuffers) {
                    // Positions are restored after checksumming so that the payload buffers can
                    // still be written out in full.
                    int p = b.position();
                    checksum = NativeCrc.updateCrc(checksum, b.getBuffer());
                    b.position(p);
                }
            } else {
                checksum = Checksum.computeBuffers(payloadBuffers);
            }


            // The checksum goes into bytes 4 to 7. The flip then limits the header buffer to 8
            // bytes.
            frameSizeBuffer.position(4);
            frameSizeBuffer.putInt(checksum);
            frameSizeBuffer.flip();

            this.serializedBuffers = buffers;
            success = true;
        } finally {
            if (!success) {
                // The header and trailer are not in serializedBuffers yet, so free() would not
                // release them.
                if(frameSizeBuffer != null) {
                    BufferPool.free(frameSizeBuffer);
                }

                if(frameSizeSuffix != null) {
                    BufferPool.free(frameSizeSuffix);
                }

                // Releases the payload and builder buffers left over from the failed attempt.
                free();
            }
        }
    }

    /**
     * Does nothing once a builder, payload or serialized form exists, which makes repeated calls
     * harmless. Field numbers used here are 1 (LSN), 10 (source LSN) and 12 (primary device), so
     * subclasses must use different ones.
     */
    public void preSerializePayload() {
        if(messageBuilder != null || payloadBuffers != null
                || serializedBuffers != null) {
            return;
        }
        messageBuilder = new SerializedMessageBuilder(
                new ReusableBufferOutputStream());

        LogSequenceNumber lsn = getLsn();
        if (lsn != null) {
            messageBuilder.addField(1, lsn.toProto());
        }

        if (sourceLsn != null) {
            messageBuilder.addField(10,
                    sourceLsn.toProto());
        }

        if (primaryDeviceId != NO_PRIMARY_DEVICE_ID) {
            messageBuilder.addField(12,
                    primaryDeviceId);
        }

        writeFields();
    }

    /**
     * Subclasses add their record to messageBuilder. They must not touch the fields written by
     * preSerializePayload.
     */
    protected abstract void writeFields();

    public void preSerializeExtra() throws IOException {
    }

    /**
     * Does nothing if payload or serialized buffers already exist.
     */
    public void flushPayload() throws IOException {
        if(payloadBuffers != null || serializedBuffers != null) {
            return;
        }

        assert messageBuilder != null : "Missing call to preSerializePayload.";

        try {
            messageBuilder.flush();
            payloadBuffers = messageBuilder.getBuffersAsList();

            // The frame adds the 8-byte header and the 4-byte trailer. A 100-byte payload gives
            // 112.
            serializedSize = HEADER_SIZE + LENGTH_FIELD_SIZE;

            for(Object b : payloadBuffers) {
                ((ReusableBuffer) b).flip();
                serializedSize += ((ReusableBuffer) b).limit();
            }

            // Both an oversized frame and a failed flush end in free(), so no partially built
            // buffers remain.
            checkFrameSize(serializedSize);

            // Only frames that pass the size check are recorded.
            frameSizeHistogram.record(serializedSize);
        } catch (IOException e) {
            free();
            throw e;
        }
    }

    public void validate() throws ErrorResponseException {
        assert lsn != null : this;
    }

    /**
     * Convert LogEntry to PB by parsing the built message.
     * @return PB
     * @throws IOException
     */
    DBDATAMODEL$LogEntry toProto() throws IOException {
        // This only works on entries that still have a builder. Deserialized entries never get
        // one, and preSerializePayload does not create one once payload or serialized buffers
        // exist.
        preSerializePayload();
        preSerializeExtra();
        return DBDATAMODEL$LogEntry.parseFrom(messageBuilder.toByteString());
    }

    /*****************************************************
     *                  Serialize helper methods
     *****************************************************/

    private static int checkFrameHeader(ReusableBuffer buffer)
            throws LogEntryException, ErrorResponseException {
        // The buffer must span exactly one frame from its position to its limit. Fewer bytes raise
        // a LogEntryException, and more bytes raise an ErrorResponseException.
        int pos = buffer.position();

        int availableBytes = buffer.remaining();
        if (availableBytes < LENGTH_FIELD_SIZE) {
            throw new LogEntryException("log entry buffer too small (size = "
                    + availableBytes + " bytes)");
        }

        int frameSizeRaw = buffer.getBuffer().getInt(pos);
        int frameSize = frameSizeRaw & FRAME_SIZE_MASK;

        if (availableBytes < frameSize) {
            throw new LogEntryException("invalid log entry frame size: "
                    + "log entry buffer too small (size = "
                    + availableBytes + " bytes,"
                    + " size indicated in header = "
                    + frameSize + " bytes)");
        }

        if (availableBytes > frameSize) {
            throw new ErrorResponseException(RPC$ErrorType.IO_ERROR,
                    "invalid log entry frame size: "
                    + "log entry buffer too large (size = "
                    + availableBytes + " bytes,"
                    + " size indicated in header = "
                    + frameSize + " bytes)");
        }

        // The trailing size field sits in the last 4 bytes before the limit.
        int suffixFrameSize = buffer.getBuffer().getInt(buffer.limit() - LENGTH_FIELD_SIZE)
            & FRAME_SIZE_MASK;

        if (frameSize != suffixFrameSize) {
            throw new ErrorResponseException(RPC$ErrorType.IO_ERROR,
                    "invalid log entry frame: "
                    + "length entries do not match (initial = "
                    + frameSize + ", final = "
                    + suffixFrameSize + ")");
        }

        // Returns the raw value, CRC flag included, so callers can choose the checksum algorithm.
        return frameSizeRaw;
    }

    private static int readStoredChecksum(ReusableBuffer buffer)
            throws LogEntryException {
        checkAvailable(buffer, buffer.position(), HEADER_SIZE);
        // The checksum occupies header bytes 4 to 7.
        return buffer.getBuffer().getInt(buffer.position() + HEADER_SIZE - LENGTH_FIELD_SIZE);
    }

    private static List copyViews(List buffers) {
        List views = Lists.newArrayList();
        for(Object b : buffers) {
            views.add(((ReusableBuffer) b).createViewBuffer());
        }
        return views;
    }

    private static void checkAvailable(ReusableBuffer buffer, int pos,
            int length) throws LogEntryException {
        // pos is an absolute index, checked against the buffer limit.
        if (pos + length > buffer.limit()) {
            throw new LogEntryException("cannot deserialize log entry"
                    + " because buffer does not contain sufficient data"
                    + " (buffer=" + buffer
                    + ", offset=" + pos
                    + ", length=" + length);
        }
    }

    private void checkFrameSize(long frameSize) throws IOException {
        if (frameSize > MAX_FRAME_SIZE) {
            // Every rejection is counted before the exception is thrown.
            oversizedFrameCounter.increment();
            throw new IOException("Frame size " + frameSize
                    + " exceeds maximum of " + MAX_FRAME_SIZE
                    + " for log entry: " + describe());
        }
    }

    /**
     * @return if this log entry has a primary device ID which identifies the origin
     * of the log entry.
     */
    public boolean hasPrimaryDeviceId() {
        return primaryDeviceId != NO_PRIMARY_DEVICE_ID;
    }

    public long getPrimaryDeviceId() {
        assert hasPrimaryDeviceId() : this;
        return primaryDeviceId;
    }

    public boolean hasLogOffset() {
        return false;
    }

    public long getLogOffset() {
        // Valid only when hasLogOffset() is true. With assertions disabled, -1 is returned.
        assert (false) : "!hasLogOffset";
        return -1;
    }

    @Override
    public int compareTo(Object other) {
        // Orders entries by LSN. Passing a non-LogEntry raises ClassCastException.
        return compareLsn((LogEntry) other);
    }
}
