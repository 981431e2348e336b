/*
 * Validates a requested encoding name and applies it to outgoing text. The name is either the
 * special value url, which sends keys through the URL encoder, or a charset name the JVM supports;
 * an empty or absent name becomes the default response charset. Anything else fails construction
 * with InvalidArgument.
 */
package com.peldavik.s3.request2;

import com.google.common.base.Strings;
import com.peldavik.s3.S3UrlEncoder;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;

public class EncodingType {
    static final String URL_TYPE = "url";
    private static final Charset UTF8 = StandardCharsets.UTF_8;

    private final String encodingName;

    EncodingType(String encodingName) {
        // An empty name is treated like no name, so the stored name is never empty.
        if (Strings.isNullOrEmpty(encodingName)) {
            this.encodingName = Response2.CHARSET.displayName();

        } else {
            this.encodingName = encodingName;
        }

        try {
            if (!URL_TYPE.equals(this.encodingName) && !Charset.isSupported(this.encodingName)) {
                throw sneakyThrow(new S3Exception(S3ErrorCode.InvalidArgument));
            }
        } catch (IllegalCharsetNameException e) {
            throw sneakyThrow(new S3Exception(S3ErrorCode.InvalidArgument));
        }
    }

    public String getDisplayName() {
        if (URL_TYPE.equals(encodingName)) {
            return Response2.CHARSET.displayName();

        } else {
            return encodingName;
        }
    }

    /** The charset of the response text; URL encoding uses the default charset. */
    public Charset getCharset() {
        return Charset.forName(getDisplayName());
    }

    public String getEncodingName() {
        return encodingName;
    }

    /**
     * For UTF-8 the text is returned as is; for any other charset the string's UTF-8 bytes are
     * decoded with that charset, a name the constructor already checked.
     */
    public String encode(String utf8) throws UnsupportedEncodingException {
        if (URL_TYPE.equals(encodingName)) {
            return S3UrlEncoder.encodeObjectKey(utf8);
        }

        Charset target = Charset.forName(encodingName);
        return UTF8.equals(target)
                ? utf8
                : new String(utf8.getBytes(UTF8), encodingName);
    }

    // throws a checked exception from a constructor that does not declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
