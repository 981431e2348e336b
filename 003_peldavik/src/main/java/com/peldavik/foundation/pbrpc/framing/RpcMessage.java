/*
 * Holds one RPC: a protobuf header, an optional protobuf message and optional raw data buffers,
 * with their sizes fixed at construction. serialize writes a FrameHeader, then the header and the
 * message, each preceded by a checksum record of checksumLength bytes, all into one buffer, and
 * appends the data buffers unchanged. serializeUnpooled does the same without checksums or size
 * limits. On receipt, parseHeader and parseMessage run verifyChecksum before parsing. Every
 * checksum failure increments a shared counter and becomes an RPC_CHECKSUM_ERROR.
 */
package com.peldavik.foundation.pbrpc.framing;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.peldavik.bridge.NativeCrc;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.ProtoHelper;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$RPCHeader;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeaderChecksum;
import com.peldavik.rpc.config.RequestLimits;

import lombok.SneakyThrows;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

public class RpcMessage extends ExecutionContext  {

    /**
     * Gap reserved before each checksummed part; writeWithChecksum fills exactly this gap, and
     * verifyChecksum starts the CRC just past it.
     */
    public static final int checksumLength = 6;
    /**
     * Field number that verifyChecksum expects at the start of each checksummed part.
     */
    private static final int checksumFieldTag = 666;

    protected final int headerSize;
    protected final int messageSize;
    protected final int dataSize;

    protected RPC$RPCHeader header;
    protected final Message message;
    protected final List<ReusableBuffer> dataBuffers;

    private static final Parser<RPC$RPCHeader> headerParser = RPC$RPCHeader.parser();

    public RpcMessage(
                      RPC$RPCHeader header,
                      Message message,
                      List<ReusableBuffer> dataBuffers)
    {
        this.header  = header;
        this.message = message;
        this.dataBuffers = dataBuffers;
        // header is dereferenced here, so it must not be null; these sizes are computed once and
        // drive the layout in both serialize methods.
        headerSize = header.getSerializedSize();
        messageSize = (message != null) ? message.getSerializedSize() : 0;
        int localDataSize = 0;
        if (dataBuffers != null) {
            for (ReusableBuffer b : dataBuffers) {
                // Counts each buffer up to its limit from position 0; serialize rewinds the
                // buffers to 0 so the bytes sent match this count.
                localDataSize += b.limit();
            }
        }
        dataSize = localDataSize;
        assert headerSize > 0;
        assert messageSize >= 0;
        assert dataSize >= 0;
    }

    @Override
    protected String getName() {
        return "PbRpcMessage";
    }

    /**
     * Return all data buffers to the pool.
     */
    protected void freeDataBuffers()
    {
        if (dataBuffers != null) {
            for (ReusableBuffer b : dataBuffers) {
                BufferPool.free(b);
            }
        }
    }

    /**
     * Read once when the class is initialized, so a later change to the configured limit is not
     * seen here.
     */
    private static int maxSerializedSize = RequestLimits.maxMessageSize.get();

    private static final Counter2 checksumErrorMetric =
            new Counter2("/rpc_server/rpc_checksum_error", Metrics$MetricDescription$Unit.NO_UNIT,
                    "RPC checksum errors detected by server");

    /**
     * Serialize the message and return it for writing to the socket.
     * The serialized message contains a frame header, the checksummed
     * RPC header and protobuf message, and the data buffers.
     *
     * @return the array of buffers
     */
    public ReusableBuffer[] serialize(com.peldavik.foundation.buffer.BufferPool2 pool) throws IOException {
        // Worked example: headerSize 40, messageSize 100 and dataSize 0 give a frame of 46, 106
        // and 0. With no message, the message size stays 0 and no checksum is reserved for it.
        final FrameHeader frameHeader = new FrameHeader(
                headerSize + checksumLength,
                messageSize > 0 ? messageSize + checksumLength : 0,
                dataSize);

        // All three limits are checked before any buffer is allocated, so a refused message holds
        // no pooled buffer.
        if (frameHeader.getHeaderSize() > maxSerializedSize) {
            Logging.logMessage(Logging.LEVEL_ERROR, this,
                       "Refusing to serialize too-large RPC header (%d bytes)",
                       frameHeader.getHeaderSize());
            throw new IOException("Too-large RPC header (" +
                                  frameHeader.getHeaderSize() + " bytes)");
        }
        if (frameHeader.getMessageSize() > maxSerializedSize) {
            Logging.logMessage(Logging.LEVEL_ERROR, this,
                       "Refusing to serialize too-large RPC message (%d bytes)",
                       frameHeader.getMessageSize());
            throw new IOException("Too-large RPC message (" +
                                  frameHeader.getMessageSize() + " bytes)");
        }
        if (frameHeader.getDataSize() > maxSerializedSize) {
            Logging.logMessage(Logging.LEVEL_ERROR, this,
                       "Refusing to serialize too-large RPC data (%d bytes)",
                       frameHeader.getDataSize());
            throw new IOException("Too-large RPC data (" +
                                  frameHeader.getDataSize() + " bytes)");
        }

        ReusableBuffer metaDataBuffer;
        if (pool == null) {
            // The metadata buffer holds the frame header plus the checksummed header and message;
            // for the example above, that is 12 + 46 + 106 = 164 bytes.
            metaDataBuffer = BufferPool.allocate(
                    FrameHeader.HEADER_SIZE + headerSize + checksumLength +
                            (messageSize > 0 ? messageSize + checksumLength : 0));
        } else {
            metaDataBuffer = BufferPool.allocateFromPool(
                    FrameHeader.HEADER_SIZE + headerSize + checksumLength +
                            (messageSize > 0 ? messageSize + checksumLength : 0), pool);
        }
        final ByteBuffer b = metaDataBuffer.getBuffer();

        // The frame header fills the first HEADER_SIZE bytes, and each writeWithChecksum call
        // appends from the current position, so this order fixes the layout.
        frameHeader.encode(b);
        try {
            writeWithChecksum(header, headerSize, b);
            if (messageSize > 0)
                writeWithChecksum(message, messageSize, b);
        } catch (IOException e) {
            // The buffer has not been handed to the caller yet, so it goes back to the pool before
            // the exception propagates.
            BufferPool.free(metaDataBuffer);
            throw e;
        }

        // finished writing to the buffer- need to flip it in
        // preparation for the write
        metaDataBuffer.flip();

        ReusableBuffer[] result;
        // A positive dataSize implies that dataBuffers is non-null; if every data buffer has limit
        // 0, the data buffers are left out entirely.
        if (dataSize > 0) {
            result = new ReusableBuffer[dataBuffers.size() + 1];
            result[0] = metaDataBuffer;
            int i = 1;
            for (final ReusableBuffer dataBuffer : dataBuffers) {
                // Rewinds each buffer so its whole content up to the limit is sent; the result
                // holds these same buffer objects.
                dataBuffer.position(0);
                result[i++] = dataBuffer;
            }
        } else {
            result = new ReusableBuffer[]{metaDataBuffer};
        }

        return result;
    }

    public static void writeWithChecksum(Message message, ByteBuffer bb) throws IOException {
        writeWithChecksum(message, message.getSerializedSize(), bb);
    }

    public static void writeWithChecksum(Message message, int size, ByteBuffer bb) throws IOException
    {
        // Layout: a checksumLength gap at pos, then the serialized message. The gap is filled last
        // because the CRC needs the message bytes.
        int pos = bb.position();
        bb.position(pos + checksumLength);
        message.writeTo(CodedOutputStream.newInstance(bb));
        // Compute the checksum (CRC, 4 byte)
        bb.position(pos + checksumLength);
        int oldLimit = bb.limit();
        bb.limit(bb.position() + size);
        int crcIscsi = NativeCrc.computeCrc(bb);
        // Restores the limit so that later parts can still be written after this one.
        bb.limit(oldLimit);

        // Write a message with a single message field containing the
        // checksum.
        RPC$RPCHeaderChecksum checksum = RPC$RPCHeaderChecksum.newBuilder().
                setCrcIscsi(crcIscsi).
                build();
        bb.position(pos);
        // Writes the checksum record into the reserved gap; it must encode in checksumLength
        // bytes, or it would overwrite the start of the message.
        checksum.writeTo(CodedOutputStream.newInstance(bb));

        // Position the buffer behind the checksum
        bb.position(pos + checksumLength + size);
    }

    /**
     * Serialize the message without checksums and return it for
     * writing to the socket.
     *
     * @return the array of buffers
     */
    public ReusableBuffer[] serializeUnpooled() throws IOException {
        // Unlike serialize, these sizes carry no checksum allowance, and no size limit is checked.
        FrameHeader frameHeader = new FrameHeader(headerSize, messageSize, dataSize);

        ReusableBuffer metaDataBuffer = BufferPool.allocate(
                FrameHeader.HEADER_SIZE + headerSize + messageSize);
        final ByteBuffer b = metaDataBuffer.getBuffer();

        frameHeader.encode(b);
        // After each write, the position is set from the known sizes rather than taken from the
        // output stream.
        metaDataBuffer.position(FrameHeader.HEADER_SIZE);
        header.writeTo(CodedOutputStream.newInstance(b));
        metaDataBuffer.position(FrameHeader.HEADER_SIZE + headerSize);
        if (messageSize > 0) {
            message.writeTo(CodedOutputStream.newInstance(b));
            metaDataBuffer.position(FrameHeader.HEADER_SIZE + headerSize
                    + messageSize);
        }
        metaDataBuffer.flip();
        ReusableBuffer[] result;
        if (dataSize > 0) {
            result = new ReusableBuffer[dataBuffers.size() + 1];
            result[0] = metaDataBuffer;
            int i = 1;
            for (final ReusableBuffer dataBuffer : dataBuffers) {
                dataBuffer.position(0);
                result[i++] = dataBuffer;
            }
        } else {
            result = new ReusableBuffer[]{metaDataBuffer};
        }

        return result;
    }

    /**
     * The header must always carry a checksum; a parse failure escapes as an IOException, whereas
     * parseMessage wraps it.
     */
    public static RPC$RPCHeader parseHeader(ByteBuffer buffer) throws IOException, ErrorResponseException {
        CodedInputStream is = CodedInputStream.newInstance(buffer);
        verifyChecksum(buffer, is);
        return headerParser.parseFrom(is);
    }

    public static Message parseMessage(ByteBuffer buffer, Message defaultMessage) throws ErrorResponseException {
        // An empty part matches a sender whose messageSize was 0 and which wrote no checksum, so
        // defaultMessage is returned unchecked.
        if (!buffer.hasRemaining()) {
            return defaultMessage;
        }
        CodedInputStream is = CodedInputStream.newInstance(buffer);
        verifyChecksum(buffer, is);
        try {
            return defaultMessage.getParserForType().parseFrom(is);
        } catch (IOException e) {
            throw new ErrorResponseException(e);
        }
    }

    private static void verifyChecksum(ByteBuffer buffer, CodedInputStream codedInputStream) throws ErrorResponseException {
        int position = buffer.position();
        // A part shorter than the gap cannot hold a checksum, so it is rejected before any
        // parsing.
        if ((buffer.limit() - position) < checksumLength) {
            checksumErrorMetric.increment();
            throw new ErrorResponseException(RPC$ErrorType.RPC_CHECKSUM_ERROR,
                    "RPC message part is too short (no checksum)");
        }
        // First parse the header message verifying the checksum
        try {
            // The stored CRC is read through the coded stream and compared with a CRC computed
            // over the buffer from the end of the gap to its limit; the caller then parses the
            // payload from the same coded stream.
            if (ProtoHelper.skipToTag(checksumFieldTag, codedInputStream)) {
                int crcIscsi = codedInputStream.readFixed32();
                // Now compute the checksum for the rest of the message
                buffer.position(position + checksumLength);
                int computedCrcIscsi = NativeCrc.computeCrc(buffer);
                if (crcIscsi != computedCrcIscsi) {
                    checksumErrorMetric.increment();
                    throw new ErrorResponseException(RPC$ErrorType.RPC_CHECKSUM_ERROR,
                                                     "RPC message part is corrupt (checksum mismatch)");
                }
            } else {
                checksumErrorMetric.increment();
                throw new ErrorResponseException(RPC$ErrorType.RPC_CHECKSUM_ERROR, "RPC message part does not " +
                     "start with checksum field tag");
            }
        } catch (IOException e) {
            checksumErrorMetric.increment();
            throw new ErrorResponseException(RPC$ErrorType.RPC_CHECKSUM_ERROR,
                    "RPC message part has unreadable checksum field");
        }
    }

    /**
     * Returns the same field as getRpcHeader.
     */
    public RPC$RPCHeader getHeader()
    {
        return header;
    }

    public RPC$RPCHeader getRpcHeader() {
        return header;
    }

    /** serialize() for callers without a throws clause; the IOException passes undeclared. */
    @SneakyThrows
    protected ReusableBuffer[] serializeBuffers(com.peldavik.foundation.buffer.BufferPool2 pool) {
        return serialize(pool);
    }

    public Message getMessage()
    {
        return message;
    }

    public int getDataSize() {
        return dataSize;
    }
}
