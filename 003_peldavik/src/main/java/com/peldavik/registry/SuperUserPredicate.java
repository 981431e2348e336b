/*
 * Guava predicate that accepts a user configuration whose role list contains SUPER_USER;
 * PrimaryHealthMonitor uses it to pick alert recipients from the users table.
 */
package com.peldavik.registry;

import com.google.common.base.Predicate;
import com.peldavik.proto.USERDATAMODEL;
import com.peldavik.proto.USERDATAMODEL$UserConfiguration;
import com.peldavik.proto.USERDATAMODEL$UserRole;

/**
 * Unterscheidet normale User von SuperUsern
 */
class SuperUserPredicate implements Predicate {
    final PrimaryHealthMonitor registry;

    SuperUserPredicate(PrimaryHealthMonitor registry) {
        this.registry = registry;
    }

    public boolean isSuperUser(USERDATAMODEL$UserConfiguration user) {
        for (USERDATAMODEL$UserRole role: user.getRoleList()) {
            if (role == USERDATAMODEL$UserRole.SUPER_USER) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean apply(Object t) {
        // The unchecked cast means any other element type throws ClassCastException.
        return isSuperUser((USERDATAMODEL$UserConfiguration) t);
    }
}
