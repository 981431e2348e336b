/*
 * Stores virtual IP groups in a table keyed by group name after checking the caller's virtual IP
 * permissions. A group must name an interface; it is stamped with the key as its id and put, while
 * null deletes the key, and both commit in one table transaction. Reads return one group by name,
 * or all groups when no name is given.
 */
package com.peldavik.registry.config2;

import static com.peldavik.common.access.Permission.CONFIGURATION_VIRTUALIPS_GET;
import static com.peldavik.common.access.Permission.CONFIGURATION_VIRTUALIPS_SET;
import static com.peldavik.rpc.RpcChecks.checkArgument;

import com.google.common.base.Strings;
import com.peldavik.common.access.AccessContext;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.GLOBALCONFIGURATION$VirtualIpGroup;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.Table;

import java.util.Collection;
import java.util.Collections;

public class VirtualIpHandler implements ConfigHandler {
    private final Table virtualIpDatabase;

    public VirtualIpHandler(Table virtualIpDatabase) {
        this.virtualIpDatabase = virtualIpDatabase;
    }

    public void set(AccessContext accessContext, String configName, GLOBALCONFIGURATION$VirtualIpGroup virtualIpGroup) {
        accessContext.checkPermission(CONFIGURATION_VIRTUALIPS_SET);

        // Runs after the permission check and before the transaction opens. Null passes because it
        // means delete.
        checkArgument(virtualIpGroup == null || !Strings.isNullOrEmpty(virtualIpGroup.getInterfaceName()),
                "Missing interface name");

        // Write virtual IPs to database
        try (DatabaseTransaction txn = virtualIpDatabase.beginTransaction()) {
            if (virtualIpGroup == null) {
                virtualIpDatabase.delete(configName, txn);
            } else {
                // Overwrites the group's id with configName so the stored id matches its key.
                virtualIpGroup = virtualIpGroup.toBuilder().setId(configName).build();
                virtualIpDatabase.put(configName, virtualIpGroup, txn);
            }
            txn.commit();
        }
    }

    @Override
    public Collection get(AccessContext accessContext, String groupName) {
        accessContext.checkPermission(CONFIGURATION_VIRTUALIPS_GET);
        if (Strings.isNullOrEmpty(groupName)) {
            return virtualIpDatabase.getAll();
        } else {
            GLOBALCONFIGURATION$VirtualIpGroup group =
                (GLOBALCONFIGURATION$VirtualIpGroup) virtualIpDatabase.get(groupName);
            // An unknown name yields an empty list.
            return group == null
                ? Collections.emptyList()
                : Collections.singletonList(group);
        }
    }

    @Override
    public void set(AccessContext accessContext, String configName, Object config) {
        set(accessContext, configName, (GLOBALCONFIGURATION$VirtualIpGroup) config);
    }
}
