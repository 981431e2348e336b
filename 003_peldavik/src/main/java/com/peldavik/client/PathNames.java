package com.peldavik.client;

/** Helpers for volume paths ("a/b/c"). */
public class PathNames {

    private PathNames() {
    }

    /** The part after the last separator: "a/b/c" gives "c", "c" gives "c", "a/" gives "". */
    public static String lastSegment(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
