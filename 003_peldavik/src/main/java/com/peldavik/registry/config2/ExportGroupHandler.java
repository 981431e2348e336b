/*
 * Keeps export groups in a table keyed by export name, after checking the caller's export
 * permissions. With a group, set stamps the group's id with the key and puts it; with null, it
 * deletes the key. Both happen inside a transaction opened on the table. get ignores its id
 * argument.
 */
package com.peldavik.registry.config2;

import static com.peldavik.common.access.Permission.CONFIGURATION_EXPORTS_GET;
import static com.peldavik.common.access.Permission.CONFIGURATION_EXPORTS_SET;

import com.peldavik.common.access.AccessContext;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.Table;

import java.util.Collection;

public class ExportGroupHandler implements ConfigHandler {

    private final Table database;

    public ExportGroupHandler(Table database) {
        this.database = database;
    }

    public void set(AccessContext accessContext, String exportName, GLOBALCONFIGURATION$ExportGroup exportGroup) {
        accessContext.checkPermission(CONFIGURATION_EXPORTS_SET);
        try (DatabaseTransaction txn = database.beginTransaction()) {
            // A null group means delete.
            if (exportGroup == null) {
                database.delete(exportName, txn);
            } else {
                // Overwrites any id inside the message with exportName, so the stored id always
                // matches its table key.
                exportGroup = exportGroup.toBuilder().setId(exportName).build();
                database.put(exportName, exportGroup, txn);
            }
        }
    }

    @Override
    public Collection get(AccessContext accessContext, String exportGroupId) {
        accessContext.checkPermission(CONFIGURATION_EXPORTS_GET);
        // exportGroupId is not used, so every stored group is returned.
        return database.getAll();
    }

    @Override
    public void set(AccessContext accessContext, String configName, Object config) {
        set(accessContext, configName, (GLOBALCONFIGURATION$ExportGroup) config);
    }
}
