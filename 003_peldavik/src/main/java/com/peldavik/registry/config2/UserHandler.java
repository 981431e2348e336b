/*
 * Saves, deletes and reads user configurations through a DAO, keyed by user id. A non-null
 * configuration must carry an id equal to the config name and needs USER_UPDATE. A null one
 * deletes configName and needs USER_DELETE. Reads need USER_GET.
 */
package com.peldavik.registry.config2;

import static com.peldavik.common.access.Permission.USER_DELETE;
import static com.peldavik.common.access.Permission.USER_GET;
import static com.peldavik.common.access.Permission.USER_UPDATE;
import static com.peldavik.rpc.RpcChecks.checkArgument;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.peldavik.common.access.AccessContext;
import com.peldavik.proto.USERDATAMODEL;
import com.peldavik.proto.USERDATAMODEL$UserConfiguration;
import com.peldavik.registry.database.dao.UserConfigurationDao;

import java.util.Collection;

public class UserHandler implements ConfigHandler {

    private final UserConfigurationDao userConfigurationDao;

    public UserHandler(UserConfigurationDao userConfigurationDao) {
        this.userConfigurationDao = userConfigurationDao;
    }

    public void set(AccessContext accessContext, String configName, USERDATAMODEL$UserConfiguration userConfig) {
        // The name check runs before any permission check. Example: name "alice" with
        // configuration id "bob" fails, while a null configuration always passes.
        checkArgument(userConfig == null || configName.equals(userConfig.getId()),
                "User configuration name must be the same like user ID.");

        if (userConfig != null) {
            accessContext.checkPermission(USER_UPDATE);
            // Saved under the configuration's own id, which the check above makes equal to
            // configName; the third argument is null.
            userConfigurationDao.save(userConfig.getId(), userConfig, null);
        } else {
            accessContext.checkPermission(USER_DELETE);
            userConfigurationDao.delete(configName);
        }
    }

    @Override
    public Collection get(AccessContext accessContext, String userId) {
        accessContext.checkPermission(USER_GET);
        // A null or empty id passes null to getUsers; any other id passes a one-element list.
        return userConfigurationDao.getUsers(Strings.isNullOrEmpty(userId)
                ? null
                : Lists.newArrayList(userId));
    }

    @Override
    public void set(AccessContext accessContext, String configName, Object config) {
        set(accessContext, configName, (USERDATAMODEL$UserConfiguration) config);
    }
}
