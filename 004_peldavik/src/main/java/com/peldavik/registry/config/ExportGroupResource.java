/*
 * Manages export groups kept in a Table, each holding exports that map an absolute export path to
 * a volume UUID and an optional path inside that volume. Writes check CONFIGURATION_EXPORTS_SET
 * and run inside one database transaction that is committed only after validateExportGroup accepts
 * the group; a failed check throws before the commit. Validation keeps export paths unique across
 * all groups and checks client network strings, path forms and volume ids. create generates the
 * group id, update and delete require an existing one, and put writes or removes by key without an
 * existence check.
 */
package com.peldavik.registry.config;

import static com.google.common.base.Strings.isNullOrEmpty;
import static com.peldavik.rpc.RpcChecks.checkArgument;

import com.peldavik.common.access.AccessContext;
import com.peldavik.common.access.Permission;
import com.peldavik.net.NetworkParser;
import com.peldavik.proto.CONFIGURATION$CreateGlobalConfigurationResponse;
import com.peldavik.proto.GLOBALCONFIGURATION$Export;
import com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.Table;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Operations to manage exports.
 */
public class ExportGroupResource implements ConfigResource {

  private final Table exportStore;

  public ExportGroupResource(Table exportStore) {
    this.exportStore = exportStore;
  }

  private void validateExportGroup(GLOBALCONFIGURATION$ExportGroup exportGroup) {
    // Each client network string is passed to NetworkParser.parse only as a check; the parsed
    // value is not kept.
    for (String clientNetwork : exportGroup.getRestrictToClientNetworkList()) {
      NetworkParser.parse(clientNetwork);
    }

    Set<String> alreadyUsedPaths = new HashSet<>();
    // Paths of every stored group except the one being written are collected, so updating a group
    // does not clash with its own earlier paths. This read uses getAll, not the caller's
    // transaction.
    for (GLOBALCONFIGURATION$ExportGroup e : (List<GLOBALCONFIGURATION$ExportGroup>) exportStore.getAll()) {
      if (e.getId().equals(exportGroup.getId())) {
        continue;
      }

      for (GLOBALCONFIGURATION$Export export : (List<GLOBALCONFIGURATION$Export>) e.getExportList()) {
        alreadyUsedPaths.add(export.getExport());
      }
    }

    for (GLOBALCONFIGURATION$Export export : (List<GLOBALCONFIGURATION$Export>) exportGroup.getExportList()) {
      checkArgument(export.getExport().startsWith("/"),
          "Export path \"%s\" must be valid an absolute path",
          export.getExport());
      checkArgument(!alreadyUsedPaths.contains(export.getExport()),
          "Export with path \"%s\" already exists", export.getExport());

      // Adding each checked path means a duplicate inside the same group also fails: exports /a
      // and /a give "already exists" on the second.
      alreadyUsedPaths.add(export.getExport());

      // An empty path in volume is accepted; otherwise it must start with a slash, like the export
      // path.
      checkArgument(isNullOrEmpty(export.getPathInVolume()) ||
              export.getPathInVolume().startsWith("/"),
          "Path in volume (%s) must be valid an absolute path",
          export.getPathInVolume());

      try {
        UUID.fromString(export.getVolumeUuid());
      } catch (IllegalArgumentException ex) {
        // Turns the UUID parse failure into the same argument error as the other checks.
        checkArgument(false, "Volume uuid must be a valid uuid");
      }
    }
  }

  public void put(AccessContext authContext, String id, GLOBALCONFIGURATION$ExportGroup value) {
    authContext.checkPermission(Permission.CONFIGURATION_EXPORTS_SET);
    try (DatabaseTransaction session = exportStore.beginTransaction()) {
      if (value == null) {
        // A null value means delete; no existence check is made first, unlike delete().
        exportStore.delete(id, session);
      } else {
        // The key wins over any id inside the value, so the stored group carries the id it is
        // stored under.
        GLOBALCONFIGURATION$ExportGroup exportGroup = value.toBuilder().setId(id).build();
        validateExportGroup(exportGroup);
        exportStore.put(id, exportGroup, session);
      }
      session.commit();
    }
  }

  @Override
  public Collection list(AccessContext authContext, String id) {
    authContext.checkPermission(Permission.CONFIGURATION_EXPORTS_GET);
    if (isNullOrEmpty(id)) {
      return exportStore.getAll();
    }
    GLOBALCONFIGURATION$ExportGroup exportGroup = (GLOBALCONFIGURATION$ExportGroup) exportStore.get(id);
    if (exportGroup == null) {
      return Collections.emptyList();
    }
    return Collections.singletonList(exportGroup);
  }

  public CONFIGURATION$CreateGlobalConfigurationResponse create(AccessContext authContext,
      GLOBALCONFIGURATION$ExportGroup createdExportGroup) {
    authContext.checkPermission(Permission.CONFIGURATION_EXPORTS_SET);
    GLOBALCONFIGURATION$ExportGroup exportGroup;
    // Checked before the transaction opens. Validation then runs on the id-less value, so a stored
    // group is skipped only if its id is empty too.
    checkArgument(isNullOrEmpty(createdExportGroup.getId()), "Export group id is generated. Please do not provide id.");
    try (DatabaseTransaction session = exportStore.beginTransaction()) {
      validateExportGroup(createdExportGroup);
      String id;
      do {
        // Random UUIDs are drawn until one is not already a key in this transaction.
        id = UUID.randomUUID().toString();
      } while (exportStore.contains(id, session)); // there should be no collisions

      exportGroup = createdExportGroup.toBuilder().setId(id).build();
      exportStore.put(exportGroup.getId(), exportGroup, session);
      session.commit();
    }
    return CONFIGURATION$CreateGlobalConfigurationResponse.newBuilder().setId(exportGroup.getId()).build();
  }

  public void update(AccessContext authContext, GLOBALCONFIGURATION$ExportGroup updatedConfig) {
    // The id is checked before permission, so a missing id is reported even to callers without set
    // rights.
    checkArgument(!isNullOrEmpty(updatedConfig.getId()), "Cannot update export group. Export group id is missing.");
    authContext.checkPermission(Permission.CONFIGURATION_EXPORTS_SET);
    try (DatabaseTransaction session = exportStore.beginTransaction()) {
      // The existence check uses the same transaction as the write that follows, so the group is
      // read and replaced within one session.
      checkArgument(exportStore.contains(updatedConfig.getId(), session),
          "Cannot update exports configuration. Exports configuration with %s id is not found.",
          updatedConfig.getId());
      validateExportGroup(updatedConfig);
      exportStore.put(updatedConfig.getId(), updatedConfig, session);
      session.commit();
    }
  }

  @Override
  public void delete(AccessContext authContext, String id) {
    checkArgument(!isNullOrEmpty(id), "Cannot delete export group. Export group id is missing.");
    authContext.checkPermission(Permission.CONFIGURATION_EXPORTS_SET);
    try (DatabaseTransaction session = exportStore.beginTransaction()) {
      checkArgument(exportStore.contains(id, session), "Cannot delete exports configuration. Exports configuration with %s id is not found.", id);
      exportStore.delete(id, session);
      session.commit();
    }
  }

  @Override
  public void update(AccessContext authContext, Object updatedExportGroup) {
    // A value of another type fails with ClassCastException; the typed overloads hold all the
    // logic.
    this.update(authContext, (GLOBALCONFIGURATION$ExportGroup) updatedExportGroup);
  }

  @Override
  public CONFIGURATION$CreateGlobalConfigurationResponse create(AccessContext authContext,
      Object createdObject) {
    return this.create(authContext, (GLOBALCONFIGURATION$ExportGroup) createdObject);
  }

  @Override
  public void put(AccessContext authContext, String id, Object config) {
    this.put(authContext, id, (GLOBALCONFIGURATION$ExportGroup) config);
  }
}
