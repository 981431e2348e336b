/*
 * Identifies one object by key and optional version id; the non-empty key is asserted only when
 * assertions are enabled.
 */
package com.peldavik.s3.request2;

import com.google.common.base.Strings;

public class ObjectIdentifier {
    private final String key;
    private final String versionId;

    public ObjectIdentifier(String key, String versionId) {
        assert !Strings.isNullOrEmpty(key);

        this.key = key;
        this.versionId = versionId;
    }

    public String getKey() {
        return key;
    }

    public String getVersionId() {
        return versionId;
    }
}
