package com.peldavik.common.access;

import com.google.protobuf.ByteString;
import com.peldavik.proto.USERDATAMODEL$UserConfiguration;

/**
 * Looks up a user configuration by user name.
 */
public interface ConfigurationLookup {
    /**
     * Takes the user name as a ByteString, not a decoded String.
     */
    USERDATAMODEL$UserConfiguration findConfiguration(ByteString userName);
}
