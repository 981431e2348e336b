/*
 * Captures the four AWS server-side-encryption request headers from a raw header map and can write
 * them out again under a given prefix. The SSE header is turned into an SseAlgorithm through
 * fromString, while the customer algorithm, key and key MD5 stay raw strings. hasEncryption is
 * true if any one of the four is present. equals compares all four fields and treats two nulls as
 * equal.
 */
package com.peldavik.s3.request2;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Note that we only support headers in AWS's format!
 */
public class EncryptionHeaders
{
    private final SseAlgorithm sseAlgorithm;
    private final String customerAlgorithm;
    private final String customerKey;
    private final String customerKeyMd5;

    public EncryptionHeaders(final Map rawHeaders)
    {
        // Absent headers leave their field null. Lookup uses these exact names, so whether case
        // variants match depends on the map passed in.
        sseAlgorithm = SseAlgorithm.fromString((String) rawHeaders.get("x-amz-server-side-encryption"));
        customerAlgorithm = (String) rawHeaders.get("x-amz-server-side-encryption-customer-algorithm");
        customerKey = (String) rawHeaders.get("x-amz-server-side-encryption-customer-key");
        customerKeyMd5 = (String) rawHeaders.get("x-amz-server-side-encryption-customer-key-MD5");
    }

    boolean hasEncryption()
    {
        return sseAlgorithm != null || customerAlgorithm != null || customerKey != null || customerKeyMd5 != null;
    }

    public SseAlgorithm getSseAlgorithm()
    {
        return sseAlgorithm;
    }

    public String getCustomerAlgorithm()
    {
        return customerAlgorithm;
    }

    public String getCustomerKey()
    {
        return customerKey;
    }

    public String getCustomerKeyMd5()
    {
        return customerKeyMd5;
    }

    /**
     * All four keys are always put, even with null values, so callers get null entries for absent
     * headers; e.g. prefix "p-" yields the key "p-x-amz-server-side-encryption".
     */
    public Map toHeaders(final String prefix)
    {
        assert !Strings.isNullOrEmpty(prefix);
        final Map headers = Maps.newHashMap();

        headers.put(prefix + "x-amz-server-side-encryption",
                sseAlgorithm != null ? sseAlgorithm.name() : null);
        headers.put(prefix + "x-amz-server-side-encryption-customer-algorithm", customerAlgorithm);
        headers.put(prefix + "x-amz-server-side-encryption-customer-key", customerKey);
        headers.put(prefix + "x-amz-server-side-encryption-customer-key-MD5", customerKeyMd5);
        return headers;
    }

    @Override
    public int hashCode()
    {
        assert false : "hashCode not designed";
        return 42;
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (!(obj instanceof EncryptionHeaders)) {
            return false;
        }
        final EncryptionHeaders other = (EncryptionHeaders) obj;

        if (hasEncryption() != other.hasEncryption()) {
            return false;
        }

        // Enum constants are compared by identity.
        if (sseAlgorithm != other.sseAlgorithm) {
            return false;
        }

        // Null-safe string comparison: two nulls count as equal, a single null does not.
        if (customerAlgorithm == null && other.customerAlgorithm != null ||
                customerAlgorithm != null && !customerAlgorithm.equals(other.customerAlgorithm)) {
            return false;
        }

        if (customerKey == null && other.customerKey != null ||
                customerKey != null && !customerKey.equals(other.customerKey)) {
            return false;
        }

        if (customerKeyMd5 == null && other.customerKeyMd5 != null ||
                customerKeyMd5 != null && !customerKeyMd5.equals(other.customerKeyMd5)) {
            return false;
        }

        return true;
    }
}
