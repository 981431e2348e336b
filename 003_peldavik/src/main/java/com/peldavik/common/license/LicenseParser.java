package com.peldavik.common.license;

import com.peldavik.proto.LICENSE$ProductId;

import java.io.IOException;

/**
 * Checks a license key for a product and version. A key is only valid once the vendor's decoder
 * and signature check accept it (see {@link LicenseDecoder}); a key that cannot be decoded is
 * DECODING_FAILED.
 */
public class LicenseParser {

    private LicenseParser() {
    }

    public static LicenseStatus verify(String licenseKey, LICENSE$ProductId product, String productVersion) {
        try {
            LicenseDecoder.decode(licenseKey);
        } catch (IOException e) {
            return LicenseStatus.DECODING_FAILED;
        }
        // A decodable key carries no signature this code can check.
        return LicenseStatus.UNSIGNED;
    }
}
