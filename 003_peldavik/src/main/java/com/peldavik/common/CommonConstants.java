package com.peldavik.common;

import com.google.protobuf.ByteString;

/** Constants shared by several services. */
public class CommonConstants {

    /** The path separator, and the root path. */
    public static final ByteString SLASH = ByteString.copyFromUtf8("/");

    private CommonConstants() {
    }
}
