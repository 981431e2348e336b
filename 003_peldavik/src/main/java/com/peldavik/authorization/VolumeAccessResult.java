package com.peldavik.authorization;

/** Result of matching a certificate's volume restrictions against a volume. */
public enum VolumeAccessResult {
    ACCESS_DENIED,
    ACCESS_PERMITTED,
    ACCESS_PERMITTED_NO_RESTRICTIONS
}
