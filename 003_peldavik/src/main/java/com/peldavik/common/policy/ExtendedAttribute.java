package com.peldavik.common.policy;

import com.google.protobuf.ByteString;

/** An extended attribute of a file or directory. */
public interface ExtendedAttribute {

    ByteString getName();

    ByteString getValue();
}
