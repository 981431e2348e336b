/*
 * Renders certificates for logs and display: SHA-256 fingerprints of a certificate's encoded form
 * as colon-separated hex, and one-line summaries of whole chains.
 */
package com.peldavik.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

public final class CertificateUtil {

    private CertificateUtil() {
    }

    /** The SHA-256 fingerprint as colon separated hex ("AB:12:..."), or "none" for null. */
    public static String fingerprint(Certificate certificate) {
        if (certificate == null) {
            return "none";
        }
        try {
            // A SHA-256 digest is 32 bytes, which toHex turns into 64 hex digits.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
            String hex = BinaryCodec.toHex(digest);
            StringBuilder b = new StringBuilder();
            // Each two hex digits form one byte. A colon goes before every pair except the first,
            // so 32 pairs give 31 colons.
            for (int i = 0; i < hex.length(); i += 2) {
                b.append(i == 0 ? "" : ":").append(hex, i, i + 2);
            }
            return b.toString();
        } catch (NoSuchAlgorithmException | CertificateEncodingException e) {
            return "invalid (" + e.getMessage() + ")";
        }
    }

    /** Subject and fingerprint of each certificate of a chain, leaf first. */
    public static String describe(Certificate[] chain) {
        StringBuilder b = new StringBuilder();
        for (Certificate c : chain) {
            // The separator goes before every entry except the first, so an empty chain gives "".
            if (b.length() > 0) {
                b.append(", ");
            }
            // Certificates other than X.509 show only the bracketed fingerprint, without a subject
            // name.
            if (c instanceof X509Certificate) {
                b.append(((X509Certificate) c).getSubjectX500Principal().getName()).append(" ");
            }
            b.append("[").append(fingerprint(c)).append("]");
        }
        return b.toString();
    }
}
