package com.peldavik.registry.database.dao;

import com.google.common.base.Predicate;
import com.peldavik.proto.USERDATAMODEL$UserConfiguration;
import com.peldavik.proto.USERDATAMODEL$UserRole;

/**
 * Keeps only users that hold the SUPER_USER role. Casts each input, so non-user objects throw
 * ClassCastException.
 */
class SuperUserFilter implements Predicate {
    final UserConfigurationDao userManager;

    SuperUserFilter(UserConfigurationDao userManager) {
        this.userManager = userManager;
    }

    /**
     * Returns true if user is a super user.
     * @param user To be checked for super user role.
     * @return True if user has the super user role.
     */
    public boolean isSuperUser(USERDATAMODEL$UserConfiguration user) {
        return user.getRoleList().contains(USERDATAMODEL$UserRole.SUPER_USER);
    }
    @Override
    public boolean apply(Object user) { return this.isSuperUser((USERDATAMODEL$UserConfiguration) user); }
}
