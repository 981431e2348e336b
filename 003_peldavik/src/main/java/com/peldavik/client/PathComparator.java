package com.peldavik.client;

import com.google.common.primitives.UnsignedBytes;

import java.nio.charset.StandardCharsets;
import java.util.Comparator;

/**
 * The order in which a depth-first directory listing returns paths: element by element, each
 * element by its UTF-8 bytes. "a/b" comes before "a-c" (element "a" before "a-c").
 */
public class PathComparator {
    private static final Comparator<byte[]> BYTES = UnsignedBytes.lexicographicalComparator();

    private PathComparator() {
    }

    public static int compare(String first, String second) {
        String[] a = first.split("/", -1);
        String[] b = second.split("/", -1);
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            int c = BYTES.compare(a[i].getBytes(StandardCharsets.UTF_8), b[i].getBytes(StandardCharsets.UTF_8));
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(a.length, b.length);
    }
}
