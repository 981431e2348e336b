/*
 * Decides whether a volume name may be used in a tenant, for new volumes and renames alike.
 * isValidVolumeName checks syntax only. validateName also queries the VolumeStore so that no
 * volume of the tenant sits on the same slash-separated path as another, or above or below it. On
 * a rename the current name is passed as oldName so the volume does not collide with itself.
 */
package com.peldavik.registry.volume;

import com.google.common.base.Strings;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.DIRDATAMODEL$FilesystemVolume;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.dao.VolumeStore;
import com.peldavik.rpc.RpcChecks;

import java.util.List;
import java.util.StringTokenizer;

public class VolumeNameValidator {

  public final static String ILLEGAL_CHARACTERS = "#\\,@:=";

  private final static String PATH_SEPARATOR = "/";

  private final VolumeStore volumeTable;

  public VolumeNameValidator(VolumeStore volumeTable) {
    this.volumeTable = volumeTable;
  }

  void validateName(String newName, String oldName, String volumeId, String tenantId, DatabaseTransaction tx)
      throws ErrorResponseException {
    RpcChecks.checkArgument(isValidVolumeName(newName),
        "Volume name contains illegal " + "characters '#\\,@:=' or starts or ends with '/' " +
            "or ends with '.'.");
    // Rejected with ENTITY_EXISTS_ALREADY when volumeExists finds the new name in the store.
    if (volumeTable.volumeExists(newName, tx)) {
      throw new ErrorResponseException(RPC$ErrorType.ENTITY_EXISTS_ALREADY,
          "Volume name %s is already used as a volume UUID.", newName);
    }
    RpcChecks.checkArgument(!newName.equals(volumeId), "Volume name (%s) and UUID (%s) must be different.",
        newName, volumeId);
    // Each hierarchical prefix of the new name must not be taken by another volume.
    StringTokenizer tokens = new StringTokenizer(newName, PATH_SEPARATOR);
    String nameSoFar = "";
    // Example: "a/b/c" is looked up as "a", then "a/b", then "a/b/c"; a volume holding any of
    // these names rejects it.
    while (tokens.hasMoreTokens()) {
      nameSoFar += tokens.nextToken();
      List<DIRDATAMODEL$FilesystemVolume> volumesWithSameName = volumeTable.getVolumesByName(nameSoFar, tenantId, tx);
      // Only the path equal to oldName is skipped; its lookup has already run, but its result is
      // ignored.
      if (nameSoFar.equals(oldName)) {
        //this is a case of a renaming, so when finding itself, continue
        nameSoFar += PATH_SEPARATOR;
        continue;
      }
      if (!volumesWithSameName.isEmpty()) {
        throw new ErrorResponseException(RPC$ErrorType.ENTITY_EXISTS_ALREADY,
            "Volume name %s is already used by volume %s", nameSoFar, volumesWithSameName.get(0).getUuid());
      }
      nameSoFar += PATH_SEPARATOR;
    }
    // Volumes below the new path, found by the prefix newName + "/", reject it too, unless one of
    // them is the volume being renamed.
    List<DIRDATAMODEL$FilesystemVolume> volumesWithSameNamePrefix =
        volumeTable.getVolumesWithNamePrefix(newName + PATH_SEPARATOR, tenantId);
    for (DIRDATAMODEL$FilesystemVolume vol : volumesWithSameNamePrefix) {
      if (!vol.getName().equals(oldName)) {
        throw new ErrorResponseException(RPC$ErrorType.ENTITY_EXISTS_ALREADY,
            "Volume name %s is already used as a hierarchical name prefix by volume %s",
            newName, vol.getUuid());
      }
    }
  }

  /**
   * Example: "proj/data" passes; null, "", "/proj", "proj/", "proj." and "a//b" fail, the last
   * because splitting on '/' yields an empty segment.
   */
  static boolean isValidVolumeName(String volumeName) {
    if (Strings.isNullOrEmpty(volumeName)) {
      return false;
    }
    for (int i = 0; i < volumeName.length(); ++i) {
      if (ILLEGAL_CHARACTERS.indexOf(volumeName.charAt(i)) >= 0) {
        return false;
      }
    }
    if (volumeName.startsWith(PATH_SEPARATOR)) {
      return false;
    }
    if (volumeName.endsWith(PATH_SEPARATOR)) {
      return false;
    }
    if (volumeName.endsWith(".")) {
      return false;
    }
    String[] parts = volumeName.split(PATH_SEPARATOR);
    for (String part : parts) {
      if (Strings.isNullOrEmpty(part)) {
        return false;
      }
    }
    return true;
  }

}
