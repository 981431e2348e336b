/*
 * Reads a copy job's settings and derives the location type, a normalized path and the copy action
 * for each side. Both type accessors go through resolveType, which accepts only Peldavik locations
 * and throws for anything else. Paths are derived from the type via locationPath and then
 * normalizePath. action compares the two volumes first and looks at the commit action only when
 * the volumes differ.
 */
package com.peldavik.common.copyfiles;

import com.google.common.base.Strings;
import com.google.protobuf.ByteString;
import com.peldavik.proto.MAINTENANCEDATAMODEL$CopyFilesSettings$Job;
import com.peldavik.proto.MAINTENANCEDATAMODEL$CopyFilesSettings$Job$CommitAction;
import com.peldavik.proto.MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location;
import com.peldavik.proto.MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location$Peldavik;

/**
 * Helper methods to deal with {@link MAINTENANCEDATAMODEL$CopyFilesSettings$Job}s.
 */
public class CopyFiles {

    private CopyFiles() {
    }

    /**
     * Throws UnsupportedOperationException, or fails an assertion when assertions are enabled, if
     * the source has no Peldavik location.
     */
    public static LocationType sourceType(MAINTENANCEDATAMODEL$CopyFilesSettings$Job settings) {
        return resolveType(settings.getSource(), /* isSource */ true);
    }

    public static LocationType destinationType(MAINTENANCEDATAMODEL$CopyFilesSettings$Job settings) {
        return resolveType(settings.getDestination(), /* isSource */ false);
    }

    static ByteString sourcePath(MAINTENANCEDATAMODEL$CopyFilesSettings$Job settings) {
        return locationPath(sourceType(settings), settings.getSource());
    }

    public static ByteString destinationPath(MAINTENANCEDATAMODEL$CopyFilesSettings$Job settings) {
        return locationPath(destinationType(settings), settings.getDestination());
    }

    /**
     * @return how to copy the files of the job, see {@link CopyAction}
     */
    public static CopyAction action(MAINTENANCEDATAMODEL$CopyFilesSettings$Job settings) {

        final CopyAction action;
        // The RECODE test comes first, so a job on one volume with DELETE_SOURCE_FILE still yields
        // RECODE, not MOVE.
        if (sourceType(settings) == LocationType.PELDAVIK &&
            destinationType(settings) == LocationType.PELDAVIK &&
            // Same volume on both sides.
            settings.getSource().getPeldavik().getVolumeBytes().equals(
                settings.getDestination().getPeldavik().getVolumeBytes())) {
            action = CopyAction.RECODE;
            // Only checked when assertions are enabled; in production a destination path on a
            // recode passes silently.
            assert destinationPath(settings).isEmpty() :
                    "Must not define destination path when recoding. Could lead to infinite recursion.";
        } else if (settings.hasCommitAction() &&
            settings.getCommitAction() == MAINTENANCEDATAMODEL$CopyFilesSettings$Job$CommitAction.DELETE_SOURCE_FILE) {
            action = CopyAction.MOVE;
        } else {
            action = CopyAction.COPY;
        }

        return action;
    }

    private static LocationType resolveType(MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location location,
            boolean isSource) {

        // With assertions disabled, a location without Peldavik falls through to the throw below
        // instead.
        assert location.hasPeldavik() : "Missing location: " + location;

        // isValidPeldavik(…) is only checked in assertions.
        if (location.hasPeldavik()) {
            assert isValidPeldavik(location.getPeldavik(), isSource) : "Invalid Peldavik location: " + location;
            return LocationType.PELDAVIK;
        }

        throw new UnsupportedOperationException("Unknown location: " + location);
    }

    private static boolean isValidPeldavik(MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location$Peldavik q,
            boolean isSource) {
        // A source must name a volume and no registries; a destination only needs a volume.
        return isSource ? q.getRegistryCount() == 0 && q.hasVolume() : q.hasVolume();
    }

    /**
     * @return Path without leading slash and with trailing slash. Empty if undefined or the empty string.
     */
    private static ByteString locationPath(LocationType type,
            MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location loc) {

        switch (type) {
            case PELDAVIK:
                // An unset or empty path yields EMPTY without normalization.
                return !Strings.isNullOrEmpty(loc.getPeldavik().getPath())
                    ? normalizePath(loc.getPeldavik().getPathBytes()) : ByteString.EMPTY;
            default:
                throw new UnsupportedOperationException("Unknown location type: " + type);
        }
    }

    /**
     * @return ByteString without leading slash and with trailing slash, except when the normalized path is an empty
     * string.
     */
    static ByteString normalizePath(ByteString pathBytes) {

        String path = pathBytes.toStringUtf8();
        // Examples: "/a/b" becomes "a/b/", "a" becomes "a/", "/" and "" become EMPTY, and "a/b/"
        // is returned as the original bytes.
        if (path.startsWith("/") || !path.endsWith("/")) {
            if (path.startsWith("/")) {
                // Only one leading slash is removed, so "//a" becomes "/a/".
                path = path.substring(1);
            }
            if (!path.isEmpty() && !path.endsWith("/")) {
                return ByteString.copyFromUtf8(path + "/");
            } else if (path.isEmpty()) {
                return ByteString.EMPTY;
            }
            // Reached when the stripped path already ends in a slash, for example "/a/" becomes
            // "a/".
            return ByteString.copyFromUtf8(path);
        }

        return pathBytes;
    }
}
