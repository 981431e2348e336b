/*
 * Lists the supported storage classes, each with the string used on the wire, and parses
 * client-supplied names into them.
 */
package com.peldavik.s3.acl;

import com.google.common.base.Strings;
import com.peldavik.s3.request2.S3Exception;
import com.peldavik.s3.request2.S3ErrorCode;
import lombok.SneakyThrows;

public enum StorageClass {

    STANDARD("STANDARD"),
    REDUCED_REDUNDANCY("REDUCED_REDUNDANCY"),
    GLACIER("GLACIER");

    private final String wireValue;

    StorageClass(String wireValue) {
        this.wireValue = wireValue;
    }

    @Override
    public String toString() {
        return wireValue;
    }

    @SneakyThrows
    public static StorageClass fromString(String storageClass) {
        if (Strings.isNullOrEmpty(storageClass)) {
            return STANDARD;
        }
        for (StorageClass value : values()) {
            if (value.wireValue.equalsIgnoreCase(storageClass)) {
                return value;
            }
        }
        throw new S3Exception(S3ErrorCode.InvalidStorageClass);
    }
}
