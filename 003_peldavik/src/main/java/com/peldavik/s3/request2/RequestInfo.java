package com.peldavik.s3.request2;

import com.google.common.base.Strings;
import com.peldavik.s3.auth.CannedAcl;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The form fields of a browser form upload (POST to a bucket with multipart/form-data) and the
 * uploaded file. Field names are matched without regard to case.
 */
public class RequestInfo {
    private final Map<String, String> fields = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final String fileName;
    private final InputStream file;
    private final long fileSize;

    public RequestInfo(Map<String, String> formFields, String fileName, InputStream file, long fileSize) {
        this.fields.putAll(formFields);
        this.fileName = fileName;
        this.file = file;
        this.fileSize = fileSize;
    }

    public String getField(String name) {
        return fields.get(name);
    }

    /** The key field; "${filename}" stands for the name of the uploaded file. */
    public String getKey() {
        String key = fields.get("key");
        return key == null ? null : key.replace("${filename}", Strings.nullToEmpty(fileName));
    }

    public String getContentType() {
        return fields.get("Content-Type");
    }

    public String getContentEncoding() {
        return fields.get("Content-Encoding");
    }

    public String getContentDisposition() {
        return fields.get("Content-Disposition");
    }

    public String getCacheControl() {
        return fields.get("Cache-Control");
    }

    public String getContentMd5() {
        return fields.get("Content-MD5");
    }

    /** The x-amz-meta-* fields, with lower-case names. */
    public Map<String, String> getUserMetadata() {
        Map<String, String> meta = new HashMap<>();
        for (Map.Entry<String, String> f : fields.entrySet()) {
            if (f.getKey().toLowerCase().startsWith("x-amz-meta-")) {
                meta.put(f.getKey().toLowerCase(), f.getValue());
            }
        }
        return meta;
    }

    /** The canned ACL of the acl field; private when it is missing or unknown. */
    public CannedAcl getCannedAcl() {
        CannedAcl acl = CannedAcl.fromString(fields.get("acl"));
        return acl == null ? CannedAcl.PRIVATE : acl;
    }

    public String getSuccessActionRedirect() {
        String redirect = fields.get("success_action_redirect");
        return redirect != null ? redirect : fields.get("redirect");
    }

    /** 200, 201 or 204 (the default). */
    public int getSuccessActionStatus() {
        String status = fields.get("success_action_status");
        if ("200".equals(status) || "201".equals(status)) {
            return Integer.parseInt(status);
        }
        return 204;
    }

    public InputStream getFile() {
        return file;
    }

    public long getFileSize() {
        return fileSize;
    }
}
