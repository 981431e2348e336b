package com.peldavik.common.license;

import com.peldavik.proto.LICENSE$LicenseDetails;

import java.io.IOException;

/**
 * Decodes the details a license key carries. License keys are issued and signed by the vendor in
 * a format that is not part of this code base; no decoder for it is included, so every key is
 * reported as undecodable and the license check treats it as invalid (the system then runs in
 * its evaluation or restricted mode).
 */
public class LicenseDecoder {

    private LicenseDecoder() {
    }

    public static LICENSE$LicenseDetails decode(String licenseKey) throws IOException {
        throw new IOException("License key cannot be decoded: the vendor's license decoder is not part of this build");
    }
}
