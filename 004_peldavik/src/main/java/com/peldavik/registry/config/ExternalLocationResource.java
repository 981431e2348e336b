/*
 * Keeps external storage locations (S3, Azure or PELDAVIK registry targets) in a Table, keyed by
 * generated UUID. create checks the license for non-PELDAVIK types, assigns an id and validates.
 * update validates against the stored record so type, id and URL stay fixed. delete keeps a
 * tombstone with the deleted flag set and name, comment and credentials cleared; update and list
 * treat tombstones as absent, while getLocation returns them as stored. Each write runs in one
 * transaction committed only after validation passes, and put always fails.
 */
package com.peldavik.registry.config;

import static com.google.common.base.Strings.isNullOrEmpty;
import static com.peldavik.rpc.RpcChecks.checkArgument;
import static com.peldavik.rpc.RpcChecks.checkNotNull;

import com.peldavik.common.access.AccessContext;
import com.peldavik.common.access.Permission;
import com.peldavik.common.config.RegistryTargets;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.CONFIGURATION$CreateGlobalConfigurationResponse;
import com.peldavik.proto.GLOBALCONFIGURATION$ExternalStorageLocation;
import com.peldavik.proto.GLOBALCONFIGURATION$ExternalStorageLocation$Builder;
import com.peldavik.proto.GLOBALCONFIGURATION$ExternalStorageLocation$LocationType;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.registry.LicenseChecker;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.Table;
import lombok.SneakyThrows;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

/**
 * Manages the external storage locations used by the cluster.
 */
public class ExternalLocationResource implements ConfigResource {

  private static final String SPACE = " ";
  private static final String SCHEME_SEPARATOR = "://";
  /**
   * When this constant reads false, create skips the license check for every location type; its
   * default is true.
   */
  private static final BooleanConstant LICENSE_LIMIT_CHECK =
      new BooleanConstant("externalLocation.createRequiresLicenseLimits", true);

  private final Table locationStore;
  private final LicenseChecker licenseManager;

  public ExternalLocationResource(Table locationStore, LicenseChecker licenseManager) {
    this.locationStore = locationStore;
    this.licenseManager = licenseManager;
  }

  public void put(AccessContext authContext, String id, GLOBALCONFIGURATION$ExternalStorageLocation value)
      throws ErrorResponseException {
    // Any input, null included, is rejected with INVALID_ARGUMENTS, so callers must use create,
    // update or delete.
    throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
        "Use create, get, update, delete calls");
  }

  /**
   * SneakyThrows lets the checked ErrorResponseException escape although create, like the
   * interface method, declares no throws clause.
   */
  @SneakyThrows
  public CONFIGURATION$CreateGlobalConfigurationResponse create(AccessContext authContext,
      GLOBALCONFIGURATION$ExternalStorageLocation createdLocation) {
    authContext.checkPermission(Permission.CONFIGURATION_EXTERNALLOCATIONS_SET);
    // Checked before the license lookup, so a caller-supplied id fails first.
    checkArgument(isNullOrEmpty(createdLocation.getId()),
        "External location id is generated. Please do not provide id.");
    // PELDAVIK locations skip the license check. Other types need a license whose external storage
    // limit exceeds 1.
    if (createdLocation.getLocationType() != GLOBALCONFIGURATION$ExternalStorageLocation$LocationType.PELDAVIK &&
        LICENSE_LIMIT_CHECK.get()) {
      boolean unlicensed =
          licenseManager.getLicense().getLimitedToExternalStorageTotalLogicalBytes() <= 1;
      if (unlicensed) {
        throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
            "Your Acmefs license does not permit external storage usage.");
      }
    }

    try (DatabaseTransaction session = locationStore.beginTransaction()) {
      String id;
      do {
        id = UUID.randomUUID().toString();
      } while (locationStore.contains(id, session)); // no collisions here.
      // The id is set before validation because validateLocation requires the record's id to be a
      // UUID equal to the key.
      GLOBALCONFIGURATION$ExternalStorageLocation sl = createdLocation.toBuilder().setId(id).build();
      // Passing null as the old record skips the checks that forbid changing type, id or URL.
      validateLocation(id, sl, null);
      locationStore.put(id, sl, session);
      session.commit();
      return CONFIGURATION$CreateGlobalConfigurationResponse.newBuilder().setId(id).build();
    }
  }

  public void update(AccessContext authContext, GLOBALCONFIGURATION$ExternalStorageLocation updatedConfig) {
    authContext.checkPermission(Permission.CONFIGURATION_EXTERNALLOCATIONS_SET);
    checkArgument(!isNullOrEmpty(updatedConfig.getId()),
        "Cannot update external location. Missing external location id");
    try (DatabaseTransaction session = locationStore.beginTransaction()) {
      GLOBALCONFIGURATION$ExternalStorageLocation originalExternalStorageLocation =
          (GLOBALCONFIGURATION$ExternalStorageLocation) locationStore.get(updatedConfig.getId(), session);
      // A tombstoned location counts as missing, so it cannot be revived through update.
      checkArgument(originalExternalStorageLocation != null && !originalExternalStorageLocation.getDeleted(),
          "External location with id %s not found. So cannot update.", updatedConfig.getId());
      validateLocation(updatedConfig.getId(), updatedConfig, originalExternalStorageLocation);
      // The stored record is replaced whole by the caller's value, so credentials must be sent
      // again: validation requires the S3 key id and secret or the Azure key to be non-empty.
      locationStore.put(updatedConfig.getId(), updatedConfig, session);
      session.commit();
    }
  }

  @Override
  public void delete(AccessContext authContext, String id) {
    authContext.checkPermission(Permission.CONFIGURATION_EXTERNALLOCATIONS_SET);
    try (DatabaseTransaction session = locationStore.beginTransaction()) {
      GLOBALCONFIGURATION$ExternalStorageLocation location =
          (GLOBALCONFIGURATION$ExternalStorageLocation) locationStore.get(id, session);
      // Deleting an already deleted location passes this check and rewrites the tombstone.
      checkNotNull(location, "%s not found", id);

      // Mark as deleted and clear name, comment and credentials instead of removing the entry.
      GLOBALCONFIGURATION$ExternalStorageLocation$Builder newLocation =
          location.toBuilder().clearName().clearComment().setDeleted(true);
      // Only the credentials of the detail block present are cleared; a PELDAVIK location keeps
      // its registry list.
      if (location.hasS3()) {
        newLocation.setS3(location.getS3().toBuilder().clearAccessKeyId().clearAccessKeySecret());
      } else if (location.hasAzure()) {
        newLocation.setAzure(location.getAzure().toBuilder().clearAccessKey()).build();
      }

      // Keeping the entry means its id stays taken, so create's id loop will not hand it out
      // again.
      this.locationStore.put(id, newLocation.build(), session);
      session.commit();
    }
  }

  @SneakyThrows
  private void validateLocation(String newId, GLOBALCONFIGURATION$ExternalStorageLocation location,
      GLOBALCONFIGURATION$ExternalStorageLocation oldLocation) {

    // Counts the detail blocks present: S3 plus Azure gives 2 and none gives 0, and both are
    // rejected.
    checkArgument((location.hasAzure() ? 1 : 0) + (location.hasS3() ? 1 : 0)
        + (location.hasPeldavik() ? 1 : 0) == 1,
        "Should only have one of S3, Azure or Acmefs external location details");

    checkArgument(location.hasLocationType(), "Requires location type");

    checkArgument(location.hasId(), "Missing location id");
    // A malformed id makes UUID.fromString throw IllegalArgumentException before checkArgument
    // runs.
    checkArgument(UUID.fromString(location.getId()).hashCode() != 0, "Id is not a UUID");
    checkArgument(location.getId().equals(newId), "id does not match key");
    checkArgument(location.hasName(), "Missing name");
    checkArgument(hasNoSpaces(location.getName()), "Invalid name, must not contain '%s'",  SPACE);

    // Only delete may set the flag, since any caller-supplied record with it set is rejected here.
    checkArgument(!location.getDeleted(), "Cannot set deleted flag manually");

    checkArgument(oldLocation == null || location.getLocationType() == oldLocation.getLocationType(),
        "Cannot change location type");

    checkArgument(oldLocation == null || location.getId().equals(oldLocation.getId()), "Cannot change the location id");

    // The type chooses the validator, which then requires the matching detail block: type S3 with
    // only Azure details fails with "Missing S3 location".
    if (location.getLocationType() == GLOBALCONFIGURATION$ExternalStorageLocation$LocationType.S3) {
      validateS3Location(location, oldLocation);
    } else if (location.getLocationType() == GLOBALCONFIGURATION$ExternalStorageLocation$LocationType.PELDAVIK) {
      validatePeldavikLocation(location);
    } else if (location.getLocationType() == GLOBALCONFIGURATION$ExternalStorageLocation$LocationType.AZURE) {
      validateAzureLocation(location, oldLocation);
    } else {
      throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS, "Unknown type: " + location.getLocationType());
    }
  }

  static void validateAzureLocation(GLOBALCONFIGURATION$ExternalStorageLocation newLocation,
      GLOBALCONFIGURATION$ExternalStorageLocation oldLocation) {
    checkArgument(newLocation.hasAzure(), "Missing Azure container location");
    checkArgument(!isNullOrEmpty(newLocation.getAzure().getContainerUrl()), "Missing Azure container url");
    validateUrl(newLocation.getAzure().getContainerUrl());
    checkArgument(!isNullOrEmpty(newLocation.getAzure().getAccessKey()), "Missing Azure shared key");
    if (oldLocation != null) {
      // An update may change the key but not the container URL; type equality was already checked,
      // so the old record has the same type.
      checkArgument(oldLocation.getAzure().getContainerUrl().equals(newLocation.getAzure().getContainerUrl()),
          "Changing URL is not allowed");
    }
  }

  @SneakyThrows
  public static void validateUrl(String containerUrl) {
    try {
      // The string must parse as both a java.net.URL and a URI, so a string without a scheme URL
      // accepts fails here.
      new URL(containerUrl).toURI();
    } catch (MalformedURLException | URISyntaxException e) {
      throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
                "Unable to parse URL due to: ", e);
    }

    int protocolIndex = containerUrl.indexOf(SCHEME_SEPARATOR);
    assert protocolIndex >= 0;
    String protocol = containerUrl.substring(0, protocolIndex).toLowerCase();
    if (!protocol.equals("http") && !protocol.equals("https")) {
      throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
              "Invalid protocol %s for URL %s", protocol, containerUrl);
    }

    if (containerUrl.indexOf(SCHEME_SEPARATOR, protocolIndex + SCHEME_SEPARATOR.length()) != -1) {
      throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
          "Invalid URL %s", containerUrl);
    }
  }

  private void validatePeldavikLocation(GLOBALCONFIGURATION$ExternalStorageLocation newLocation)
      throws ErrorResponseException {
    checkArgument(newLocation.hasPeldavik(), "Missing Acmefs location");
    // Needs at least one registry entry before RegistryTargets.validate checks the list; no
    // comparison with an old record is made for this type.
    checkArgument(newLocation.getPeldavik().getRegistryCount() > 0,
        "Missing registry configuration");

    RegistryTargets.validate(newLocation.getPeldavik().getRegistryList());
  }

  static void validateS3Location(GLOBALCONFIGURATION$ExternalStorageLocation newLocation,
      GLOBALCONFIGURATION$ExternalStorageLocation oldLocation) {
    checkArgument(newLocation.hasS3(), "Missing S3 location");
    checkArgument(!isNullOrEmpty(newLocation.getS3().getBucketUrl()), "Missing S3 url");
    validateUrl(newLocation.getS3().getBucketUrl());

    checkArgument(!isNullOrEmpty(newLocation.getS3().getAccessKeyId()), "Missing S3 access key id");
    checkArgument(!isNullOrEmpty(newLocation.getS3().getAccessKeySecret()), "Missing S3 access key secret");
    if (oldLocation != null) {
      // As with Azure, the bucket URL is fixed after creation while the credentials may change.
      checkArgument(oldLocation.getS3().getBucketUrl().equals(newLocation.getS3().getBucketUrl()),
          "Changing URLs is not allowed");
    }
  }

  private boolean hasNoSpaces(String name) {
    for (int i = 0; i < name.length(); i++) {
      // Each character is looked up in SPACE, so only the plain space is rejected: "my loc" fails
      // at index 2 while a tab passes.
      if (SPACE.indexOf(name.charAt(i)) >= 0) {
        return false;
      }
    }
    return true;
  }

  @Override
  public Collection list(AccessContext authContext, String id) {
    authContext.checkPermission(Permission.CONFIGURATION_EXTERNALLOCATIONS_GET);
    if (isNullOrEmpty(id)) {
      // Without an id, tombstones are dropped by ExternalLocationFilter.
      return locationStore.filter(new ExternalLocationFilter(this));
    }
    GLOBALCONFIGURATION$ExternalStorageLocation location = null;
    // The transaction is only read from and closed without a commit.
    try (DatabaseTransaction session = locationStore.beginTransaction()) {
      location = (GLOBALCONFIGURATION$ExternalStorageLocation) locationStore.get(id, session);
    }
    // Unlike the other resources, a missing or deleted id gives an argument error instead of an
    // empty list.
    checkArgument(location != null && !location.getDeleted(),
        "External storage location '%s' does not exist", id);
    return Collections.singletonList(location);
  }

  /**
   * No permission check, and the caller's transaction is used; deleted records come back as
   * stored, so callers must test the flag themselves.
   */
  public GLOBALCONFIGURATION$ExternalStorageLocation getLocation(String id, DatabaseTransaction session) {
    return (GLOBALCONFIGURATION$ExternalStorageLocation) locationStore.get(id, session);
  }

  @Override
  public void update(AccessContext authContext, Object updatedConfig) {
    // A value of another type fails with ClassCastException.
    this.update(authContext, (GLOBALCONFIGURATION$ExternalStorageLocation) updatedConfig);
  }

  @Override
  public CONFIGURATION$CreateGlobalConfigurationResponse create(AccessContext authContext,
      Object createdObject) {
    return this.create(authContext, (GLOBALCONFIGURATION$ExternalStorageLocation) createdObject);
  }

  @Override
  public void put(AccessContext authContext, String id, Object config)
      throws ErrorResponseException {
    this.put(authContext, id, (GLOBALCONFIGURATION$ExternalStorageLocation) config);
  }

}
