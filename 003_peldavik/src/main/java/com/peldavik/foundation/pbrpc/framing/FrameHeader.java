/*
 * Encodes and decodes the 12-byte frame prefix of an RPC stream. The first word packs an 8-bit
 * version above a 24-bit header length, and the message and data lengths follow. One constructor
 * reads a received header from a ByteBuffer, and the other builds an outgoing one that encode or
 * writeTo lays out in the same order. getClientType compares the raw first word with ASCII request
 * starts and handshake prefixes, to label a peer that is not using this framing.
 */
package com.peldavik.foundation.pbrpc.framing;

import com.peldavik.foundation.buffer.ReusableBufferOutputStream;

import java.nio.ByteBuffer;

public class FrameHeader {

    public static final int NO_FLAG = 0x0;
    public static final int FLAG_SET = 0x1;
    
    /**
     * Each constant packs four ASCII characters big-endian, as getInt would read the start of a
     * "GET ", "POST" or "PUT " request.
     */
    private final static int httpMagicOne = ((byte)'G'<< 24) | ((byte)'E' << 16) | ((byte)'T' << 8) | (byte)' ';
    private final static int httpMagicTwo = ((byte)'P' << 24) | ((byte)'O' << 16) | ((byte)'S' << 8) | (byte)'T';
    private final static int httpMagicThree = ((byte)'P' << 24) | ((byte)'U' << 16) | ((byte)'T' << 8) | (byte)' ';

    // The first three bytes of an SSL/TLS handshake record identify the client
    private final static int PREFIX_MASK = 0xffffff00;
    private final static int SSL_PREFIX = 0x16030000;  // SSL_3.0
    private final static int TLS_PREFIX = 0x16030100; // TLS_1.0

    /**
     * Three 4-byte ints: the packed word, the message size and the data size.
     */
    public static final int HEADER_SIZE = 12;

    private final int magic;
    private final int version;
    private final int headerSize;
    private final int messageSize;
    private final int dataSize;

    public FrameHeader(ByteBuffer bb)
    {
        magic = bb.getInt();
        // For example, a word of 0x0000002E gives version 0 and header size 46.
        version = magic >>> 24;
        headerSize = magic & 0x00ffffff;
        messageSize = bb.getInt();
        dataSize = bb.getInt();
    }

    public FrameHeader(int headerSize,
            int messageSize,
            int dataSize)
    {
        // An outgoing header has no received word, so magic is -1; encode rebuilds the first word
        // from version and headerSize.
        this.magic = -1;
        this.version = 0;
        this.headerSize = headerSize;
        this.messageSize = messageSize;
        this.dataSize = dataSize;
    }

    public void encode(ByteBuffer b) {
        // headerSize must fit in 24 bits or it would spill into the version byte.
        assert (headerSize & 0x00ffffff) == headerSize : headerSize;
        b.putInt((version << 24) | (headerSize & 0x00ffffff));
        b.putInt(messageSize);
        b.putInt(dataSize);
    }

    public void writeTo(ReusableBufferOutputStream stream) {
        final ByteBuffer b = ByteBuffer.allocate(HEADER_SIZE);
        encode(b);
        stream.write(b.array());
    }

    public int getHeaderSize() {
        return headerSize;
    }

    public int getMessageSize() {
        return messageSize;
    }

    public int getDataSize() {
        return dataSize;
    }

    public int getVersion() {
        return version;
    }

    public int getMagic() {
        return magic;
    }

    public String getClientType() {
        switch (magic)
        {
            case httpMagicOne:
            case httpMagicTwo:
            case httpMagicThree:
                return "HTTP client";
            default:
                // Keeps only the top three bytes, so any value in the lowest byte still matches.
                switch (magic & PREFIX_MASK)
                {
                    case SSL_PREFIX:
                        return "SSL client";
                    case TLS_PREFIX:
                        return "TLS client";
                    default:
                        return "unknown";
                }
        }
    }
}
