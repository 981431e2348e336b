package com.peldavik.s3.auth;

import com.google.common.base.Strings;
import com.peldavik.foundation.ErrorReporter;
import com.peldavik.s3.request2.SubResource;
import com.peldavik.s3.request2.QueryString;
import com.peldavik.util.BinaryCodec;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.BitSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

/**
 * Private constructor on an abstract class: only the static methods are meant to be used.
 */
@SuppressWarnings("checkstyle:hideutilityclassconstructor")
public abstract class SigningUtils {

    private SigningUtils() {
    }

    /**
     * Builds the string to sign from the method, Content-MD5, Content-Type, the
     * expiry and date, the sorted x-amz- headers, the URI and the query's
     * canonical resource.
     */
    static String buildCanonicalRequest(String method, String canonicalUri, Map headers, QueryString query) {
        final StringBuilder sb = new StringBuilder();

        sb.append(method + '\n');

        sb.append((String) headers.getOrDefault("Content-MD5", "") + '\n');

        sb.append((String) headers.getOrDefault("Content-Type", "") + '\n');

        if (query.hasParameter(SubResource.EXPIRES)) {
            sb.append(query.getParameter(SubResource.EXPIRES));
        }

        // With x-amz-date present, the Date line stays empty, since that header is already among
        // the x-amz- headers below.
        if (Strings.isNullOrEmpty((String) headers.get("x-amz-date"))) {
            sb.append((String) headers.getOrDefault("Date", "") + '\n');
        } else {
            sb.append('\n');
        }

        // TreeMap sorts the x-amz- headers by name; only keys already in lowercase match the
        // prefix.
        SortedMap<String, String> amzHeaders = new TreeMap<>();

        for (Map.Entry<String, String> entry : ((Set<Map.Entry<String, String>>) headers.entrySet())) {
            String key = entry.getKey();
            String value = entry.getValue();

            if (key.startsWith("x-amz-")) {
                // Collect all values per amz-header, and concatenate them using a comma
                value = value.trim();
                if (!Strings.isNullOrEmpty(amzHeaders.get(key))) {
                    value = amzHeaders.get(key) + ',' + value;
                }
                amzHeaders.put(key, value);
            }
        }
        for (Map.Entry<String, String> entry : amzHeaders.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            sb.append(key + ':');
            // Newlines within a value are folded into spaces.
            if (value != null) {
                sb.append(value.replaceAll("\n", " "));
            }
            sb.append('\n');
        }

        // canonical resource path
        sb.append(canonicalUri);

        // sub-resources of the query
        sb.append(query.canonicalResource());

        return sb.toString();
    }

    static String hmacHex(String data, String key, HmacAlgorithm algorithm)
            throws InvalidKeyException, NoSuchAlgorithmException {
        // Both data and key are encoded as UTF-8 before hashing; the result is base64, the form of
        // version 2 signatures.
        return BinaryCodec.encode(hmac(data.getBytes(StandardCharsets.UTF_8), key.getBytes(StandardCharsets.UTF_8), algorithm));
    }

    @SneakyThrows
    static byte[] hmac(byte[] data, byte[] key, HmacAlgorithm algorithm) {
        Mac mac = Mac.getInstance(algorithm.toString());
        mac.init(new SecretKeySpec(key, algorithm.toString()));
        return mac.doFinal(data);
    }

    static byte[] sha256(String s) {
        return newSha256Digest().digest(s.getBytes(StandardCharsets.UTF_8));
    }

    private static final String SHA256_ALGORITHM = "SHA-256";

    /**
     * Returns a new digest on every call, because a MessageDigest keeps state and must not be
     * shared between threads.
     */
    static MessageDigest newSha256Digest() {
        try {
            return MessageDigest.getInstance(SHA256_ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            // This should never happen because we always ask for SHA-256
            ErrorReporter.report(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Characters above 255 are simply not set in these sets and so always get encoded.
     */
    private static final BitSet UNRESERVED_CHARS = new BitSet(256);
    private static final BitSet PATH_SPECIAL_CHARS;

    /*
     * Build two sets which can be used to reference unreserved and special
     * characters.
     */
    static {
        // a-z
        for (int i = 'a'; i <= 'z'; i++) {
            UNRESERVED_CHARS.set(i);
        }

        // A-Z
        for (int i = 'A'; i <= 'Z'; i++) {
            UNRESERVED_CHARS.set(i);
        }

        // 0-9
        for (int i = '0'; i <= '9'; i++) {
            UNRESERVED_CHARS.set(i);
        }

        // other
        UNRESERVED_CHARS.set('-');
        UNRESERVED_CHARS.set('.');
        UNRESERVED_CHARS.set('_');
        UNRESERVED_CHARS.set('~');

        PATH_SPECIAL_CHARS= new BitSet(256);

        PATH_SPECIAL_CHARS.set('/');
        PATH_SPECIAL_CHARS.set('%');
    }

    @SneakyThrows
    public static String uriEncode(CharSequence value, boolean path) {
        if (value == null) {
            return "";
        }
        final StringBuilder builder = new StringBuilder(value.length());
        int start = 0;

        for (int i = 0; i < value.length(); ++i) {
            final char ch = value.charAt(i);
            /*
             * Every character that is not unreserved is percent-encoded; in
             * paths, '/' and '%' are kept as they are.
             */
            final boolean unreserved = UNRESERVED_CHARS.get(ch);
            final boolean special = PATH_SPECIAL_CHARS.get(ch);

            // With path=true, "a b/c" becomes "a%20b/c"; with path=false it becomes "a%20b%2Fc".
            if (!unreserved && (!path || !special)) {
                if (start <= i) {
                    builder.append(value, start, i);
                    start = i + 1;
                }

                // A space becomes "%20"; URLEncoder would otherwise emit "+".
                if (ch == ' ') {
                    builder.append("%20");
                } else {
                    // Other characters are percent-encoded as their UTF-8 bytes, for example "é"
                    // becomes "%C3%A9".
                    final int codePoint = Character.codePointAt(value, i);
                    i += Character.charCount(codePoint) - 1;
                    start = i + 1;
                    final String encoded = URLEncoder.encode(new String(Character.toChars(codePoint)), StandardCharsets.UTF_8.toString())
                            .replace("*", "%2A");
                    builder.append(encoded);
                }
            }
        }
        if (start < value.length()) {
            builder.append(value, start, value.length());
        }
        return builder.toString();
    }
}
