/*
 * An ErrorResponseException of type OBJECT_CHECKSUM_MISMATCH that also keeps, as read-only fields,
 * the object number, object version, block number and the actual and expected checksums it was
 * built with. Callers can read these values through the getters without parsing the message.
 */
package com.peldavik.data.ondisk;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RPC$ErrorType;

/** Data read from disk does not match its block CRC, or is missing. */
public class ReadCorruptionException extends ErrorResponseException {
    private static final long serialVersionUID = 1L;

    private final long objectNumber;
    private final long objectVersion;
    private final long blockNumber;
    private final int actualChecksum;
    private final int expectedChecksum;

    public ReadCorruptionException(long objectNumber, long objectVersion, long blockNumber,
            int actualChecksum, int expectedChecksum) {
        // The message is a format template with the five values as its arguments, in the same
        // order as the constructor parameters.
        super(RPC$ErrorType.OBJECT_CHECKSUM_MISMATCH,
                "corrupted data of object %d (version %d) block %d: checksum %d, expected %d",
                objectNumber, objectVersion, blockNumber, actualChecksum, expectedChecksum);
        this.objectNumber = objectNumber;
        this.objectVersion = objectVersion;
        this.blockNumber = blockNumber;
        this.actualChecksum = actualChecksum;
        this.expectedChecksum = expectedChecksum;
    }

    public long getObjectNumber() {
        return objectNumber;
    }

    public long getObjectVersion() {
        return objectVersion;
    }

    public long getBlockNumber() {
        return blockNumber;
    }

    public int getActualChecksum() {
        return actualChecksum;
    }

    public int getExpectedChecksum() {
        return expectedChecksum;
    }
}
