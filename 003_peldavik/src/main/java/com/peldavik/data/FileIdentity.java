/*
 * Holds a file id in three forms computed once in the constructor: the raw bytes, their UTF-8
 * string, and the bytes prefixed with "file/". It also holds the device the file lives on and a
 * hash of the string form.
 */
package com.peldavik.data;

import com.google.protobuf.ByteString;
import com.peldavik.common.common.ConfigHelper;

/**
 * Immutable identity of a file on a device.
 */
public abstract class FileIdentity {
    protected final String fileIdString;

    protected final ByteString fileIdBytes;

    protected final ConfigHelper device;

    protected FileIdentity(final ByteString fileIdBytes, final ConfigHelper device) {
        this.device = device;
        this.fileIdBytes = fileIdBytes;
        this.prefixedFileId = FILE_PREFIX.concat(fileIdBytes);
        this.fileIdString = fileIdBytes.toStringUtf8();
        this.idHash = this.fileIdString.hashCode();
    }

    public String getFileId() {
        return this.fileIdString;
    }

    public ByteString getFileIdBytes() {
        return this.fileIdBytes;
    }

    /** The ByteString starting with "file/" + file id. */
    public ByteString getPrefixedFileId() {
        return this.prefixedFileId;
    }

    /**
     * Adds the low 32 bits of otherHash to the id hash, and int addition wraps on overflow. For
     * example, an idHash of 10 combined with an otherHash of 2^32 + 5 gives 15.
     */
    public int hashWith(long otherHash) {
        return this.idHash + (int) otherHash;
    }

    public ConfigHelper getDevice() {
        return this.device;
    }

    public static ByteString stripPrefix(ByteString key) {
        // Removes at most one leading "file/" per call; keys without it are returned as they are.
        if (key.startsWith(FILE_PREFIX)) return key.substring(FILE_PREFIX.size());
        else return key;
    }

    private final static ByteString FILE_PREFIX = ByteString.copyFromUtf8("file/");

    private final int idHash;
    private final ByteString prefixedFileId;
}
