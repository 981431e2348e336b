package com.peldavik.common.access;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.proto.RPC$UserCredentials;

/** Read access to users and their access keys. */
public interface UserConfigurationReader {

    /** The secret of an access key; AccessDeniedException for an unknown key. */
    byte[] getConfigurationBytes(ByteString accessKeyId) throws AccessDeniedException;

    /** The access key and its user; null for an unknown key. */
    ConfigurationInfo getConfigurationInfo(ByteString accessKeyId);

    /** The credentials an access key logs in with; null for an unknown key. */
    RPC$UserCredentials getUserCredentials(ByteString accessKeyId);
}
