package com.peldavik.common.license;

/** The outcome of checking a license key. */
public enum LicenseStatus {
    OK,
    EXPIRED,
    SUPERSEDED,
    DECODING_FAILED,
    INVALID_SIGNATURE,
    UNSIGNED,
    WRONG_PRODUCT,
    WRONG_PRODUCT_VERSION
}
