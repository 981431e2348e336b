package com.peldavik.common.access;

import com.peldavik.proto.RPC$UserCredentials;

/** The credentials an access key stands for. */
public interface AccessKeyCredentialsProvider {

    /** Null for an unknown access key. */
    RPC$UserCredentials getCredentialsForAccessKey(String accessKeyId);
}
