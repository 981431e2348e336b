package com.peldavik.metadata.attributes.storage;

import com.google.common.primitives.Bytes;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;
import com.google.protobuf.ByteString;
import com.peldavik.proto.GLOBALCONFIGURATION$FailureDomainType;

import java.util.Arrays;

/**
 * Kinds of per-entity accounting records of a volume. Each record lives in the attributes index
 * under the type's key prefix followed by the entity key.
 */
public enum AccountingType {
    VOLUME_SNAPSHOT('S'),
    DEVICE('D'),
    FAILURE_DOMAIN('F'),
    USER('U'),
    GROUP('G');

    private final byte[] prefix;

    AccountingType(char prefix) {
        this.prefix = new byte[] {'#', (byte) prefix};
    }

    public byte[] getPrefix() {
        return prefix.clone();
    }

    public byte[] addPrefixToKey(byte[] key) {
        return Bytes.concat(prefix, key);
    }

    /** The entity key of a record key of this type. */
    public byte[] stripPrefix(byte[] key) {
        return Arrays.copyOfRange(key, prefix.length, key.length);
    }

    /** The type a record key belongs to, or null if it is no accounting record key. */
    public static AccountingType ofKey(byte[] key) {
        for (AccountingType type : values()) {
            if (key.length >= 2 && key[0] == type.prefix[0] && key[1] == type.prefix[1]) {
                return type;
            }
        }
        return null;
    }

    /** The entity as reported: device id and failure domain as text, names as they are. */
    public ByteString toEntityBytes(byte[] entityKey) {
        switch (this) {
            case DEVICE:
                return ByteString.copyFromUtf8(Long.toString(Longs.fromByteArray(entityKey)));
            case FAILURE_DOMAIN:
                GLOBALCONFIGURATION$FailureDomainType domain = GLOBALCONFIGURATION$FailureDomainType.forNumber(
                        Ints.fromByteArray(entityKey));
                return ByteString.copyFromUtf8(domain == null ? "NONE" : domain.name());
            default:
                return ByteString.copyFrom(entityKey);
        }
    }
}
