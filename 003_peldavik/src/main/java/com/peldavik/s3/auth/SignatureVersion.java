package com.peldavik.s3.auth;

/** AWS request signature versions. */
public enum SignatureVersion {
    V2, V4
}
