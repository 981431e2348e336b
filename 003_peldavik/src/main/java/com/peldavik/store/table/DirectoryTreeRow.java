package com.peldavik.store.table;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.peldavik.database.cursor.CursorEntry;
import com.peldavik.db.core.ScanResult;
import com.peldavik.db.index.block.IndexEntry;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.storage.kv.KeyValueRecord;
import lombok.SneakyThrows;

/**
 * A row of a table scan: the key, the raw value (null for a deleted key, or when only keys were
 * scanned) and the message type the scan parses values as.
 */
public class DirectoryTreeRow extends IndexEntry implements CursorEntry, ScanResult, KeyValueRecord {
    private final Message defaultInstance;
    private final boolean keyOnly;

    public DirectoryTreeRow(byte[] key, byte[] value, Message defaultInstance, boolean keyOnly) {
        super(key, value);
        this.defaultInstance = defaultInstance;
        this.keyOnly = keyOnly;
    }

    @Override
    public boolean isTombstone() {
        return !keyOnly && getValue() == null;
    }

    @Override
    public boolean isIncomplete() {
        return keyOnly;
    }

    /**
     * Fails with an IO_ERROR ErrorResponseException if the stored bytes do not parse. A deleted key
     * parses as null.
     */
    @Override
    @SneakyThrows
    @SuppressWarnings("unchecked")
    public <M extends Message> M parseValue(M defaultInstance) {
        if (getValue() == null) {
            return null;
        }
        try {
            return (M) defaultInstance.getParserForType().parseFrom(getValue());
        } catch (InvalidProtocolBufferException e) {
            throw new ErrorResponseException(RPC$ErrorType.IO_ERROR, "corrupt value of key %s: %s",
                    new String(getKey(), java.nio.charset.StandardCharsets.ISO_8859_1), e.getMessage());
        }
    }

    /** The value parsed as the scan's message type. */
    @SuppressWarnings("unchecked")
    public <M extends Message> M getEntry() {
        return (M) parseValue(defaultInstance);
    }
}
