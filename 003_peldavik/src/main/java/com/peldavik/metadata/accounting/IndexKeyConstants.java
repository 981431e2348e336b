package com.peldavik.metadata.accounting;

import com.google.protobuf.ByteString;

/** Constants of the directory tree index keys. */
public final class IndexKeyConstants {

    /** Separates the name from a decimal version in legacy keys ("name/5"). */
    public static final ByteString VERSION_SEPARATOR = ByteString.copyFromUtf8("/");

    private IndexKeyConstants() {
    }
}
