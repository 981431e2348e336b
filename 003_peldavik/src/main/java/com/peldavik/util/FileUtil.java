/*
 * Recursively copies a directory tree: it creates each directory and copies each file with its
 * attributes, overwriting files that already exist at the target.
 */
package com.peldavik.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

public final class FileUtil {

    private FileUtil() {
    }

    /** Copies the directory tree {@code from} into {@code to}, replacing files that exist there. */
    public static void copyDirectory(File from, File to) throws IOException {
        Path source = from.toPath();
        Path target = to.toPath();
        // Files.walk yields a directory before its contents, so every parent directory exists
        // before files are copied into it. The try block closes the stream the walk holds open.
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                // The root relativizes to an empty path, so the target directory itself is created
                // first.
                Path dest = target.resolve(source.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(dest);
                } else {
                    Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
    }
}
