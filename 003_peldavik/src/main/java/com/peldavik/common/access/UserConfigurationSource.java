package com.peldavik.common.access;

import com.google.protobuf.ByteString;
import com.peldavik.proto.USERDATAMODEL$UserConfiguration;

/** Looks up user configurations by user name. */
public interface UserConfigurationSource {

    /** Null for an unknown user. */
    USERDATAMODEL$UserConfiguration getUserConfiguration(ByteString userName);
}
