package com.peldavik.util;

import com.peldavik.foundation.logging.Logging;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;

public final class FilePermissions {

    /** PosixFilePermission in the order of the mode bits, from 0400 (owner read) to 0001. */
    private static final PosixFilePermission[] BITS = PosixFilePermission.values();

    private FilePermissions() {
    }

    /**
     * Sets the POSIX mode bits of the file, e.g. 448 (octal 0700). A failure is logged, since a
     * file system without POSIX permissions is not an error.
     */
    public static void setMode(Path path, int mode) {
        Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
        for (int i = 0; i < BITS.length; i++) {
            if ((mode & (0400 >> i)) != 0) {
                permissions.add(BITS[i]);
            }
        }
        try {
            Files.setPosixFilePermissions(path, permissions);
        } catch (IOException | UnsupportedOperationException e) {
            Logging.logMessage(Logging.LEVEL_WARN, FilePermissions.class, "Could not set mode %o of %s: %s", mode, path, e);
        }
    }
}
