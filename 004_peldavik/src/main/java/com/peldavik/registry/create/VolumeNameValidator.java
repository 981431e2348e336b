/*
 * Checks a proposed volume name for syntax and for collisions with a tenant's existing volumes,
 * treating '/' as a hierarchy separator. The name must not match any volume UUID or the volume's
 * own UUID. No ancestor path of it may be an existing name, and no existing name may lie beneath
 * it. Passing the current name as oldVolumeName exempts it, which lets a rename reuse or extend
 * that name.
 */
package com.peldavik.registry.create;

import com.google.common.base.Strings;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.registry.database.DatabaseSession;
import com.peldavik.registry.database.store.VolumeDatabase;
import com.peldavik.rpc.Checks;

import java.util.List;
import java.util.StringTokenizer;

public class VolumeNameValidator {
    /**
     * Any character of this string anywhere in the name makes it invalid.
     */
    public static final String ILLEGAL_CHARS = "#\\,@:=";
    private static final String PATH_SEPARATOR = "/";

    private final VolumeDatabase volumeTable;

    public VolumeNameValidator(VolumeDatabase volumeTable) {
        this.volumeTable = volumeTable;
    }

    /**
     * Checks run cheapest first: syntax, UUID clash, own UUID, then per-component lookups and one
     * prefix query.
     */
    void validateVolumeName(String name, String oldVolumeName, String volumeUuid, String tenant, DatabaseSession dbSession) throws ErrorResponseException {
        Checks.checkArgument(isValidVolumeName(name),
                "Volume name contains illegal" +
                        " characters '" + ILLEGAL_CHARS + "' or starts or ends with '" + PATH_SEPARATOR +
                        "' or ends with '.'.");

        if (volumeTable.isVolumeUuid(name, dbSession)) {
            throw new ErrorResponseException(ErrorType.ENTITY_EXISTS_ALREADY, "Volume name %s is already used as a volume UUID.", name);
        }

        Checks.checkArgument(!name.equals(volumeUuid),
                "Volume name (%s) and UUID (%s) must be different.", name, volumeUuid);

        // For "a/b/c" the loop looks up "a", then "a/b", then "a/b/c"; a hit on any of them fails
        // unless that path equals oldVolumeName.
        StringTokenizer st = new StringTokenizer(name, PATH_SEPARATOR);
        String currentPath = "";
        while (st.hasMoreTokens()) {
            currentPath += st.nextToken();

            final List<DIRDATAMODEL.FilesystemVolume> existingVolume = volumeTable.listByName(currentPath, tenant, dbSession);
            // On a match the lookup result is ignored, so a rename from "a" to "a/b" passes the
            // "a" step.
            if (currentPath.equals(oldVolumeName)) {
                // we allow to keep our own name
                currentPath += PATH_SEPARATOR;
                continue;
            }
            if (!existingVolume.isEmpty()) {
                throw new ErrorResponseException(ErrorType.ENTITY_EXISTS_ALREADY, "Volume name %s " +
                        "is already used by volume %s", currentPath, existingVolume.get(0).getUuid());
            }
            currentPath += PATH_SEPARATOR;
        }
        // The trailing separator finds descendants such as "a/b/c/d" for name "a/b/c", but not a
        // sibling like "a/b/cd".
        final List<DIRDATAMODEL.FilesystemVolume> existingVolumes = volumeTable.listByNamePrefix(name + PATH_SEPARATOR, tenant);
        for (DIRDATAMODEL.FilesystemVolume v : existingVolumes) {
            if (!v.getName().equals(oldVolumeName)) {
                throw new ErrorResponseException(ErrorType.ENTITY_EXISTS_ALREADY, "Volume name %s " +
                        "is already used as a hierarchical name prefix by volume %s", name, v.getUuid());
            }
        }
    }

    /**
     * Example: "x@y" fails on '@', "a/" on the trailing slash, "v1." on the dot, and "a//b" passes
     * those checks but splits into an empty component.
     */
    static boolean isValidVolumeName(String name) {
        if (Strings.isNullOrEmpty(name))
            return false;
        for (int i = 0; i < name.length(); ++i) {
            if (ILLEGAL_CHARS.indexOf(name.charAt(i)) >= 0) {
                return false;
            }
        }
        if (name.startsWith(PATH_SEPARATOR) || name.endsWith(PATH_SEPARATOR)) {
            return false;
        }
        if (name.endsWith(".")) {
            return false;
        }

        // Empty path components (double slashes) are not supported.
        String[] paths = name.split(PATH_SEPARATOR);
        for (String path : paths) {
            if (Strings.isNullOrEmpty(path)) {
                return false;
            }
        }

        return true;
    }
}
