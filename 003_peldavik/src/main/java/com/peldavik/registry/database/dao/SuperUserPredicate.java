/*
 * Guava predicate that accepts a user configuration whose role list contains SUPER_USER. apply
 * casts its argument, so any other type throws ClassCastException.
 */
package com.peldavik.registry.database.dao;

import com.google.common.base.Predicate;
import com.peldavik.proto.USERDATAMODEL$UserConfiguration;
import com.peldavik.proto.USERDATAMODEL$UserRole;

class SuperUserPredicate implements Predicate {

    /**
     * Returns true if user is a super user.
     */
    public boolean isSuperUser(USERDATAMODEL$UserConfiguration user) {
        return user.getRoleList().contains(USERDATAMODEL$UserRole.SUPER_USER);
    }
    @Override
    public boolean apply(Object user) { return this.isSuperUser((USERDATAMODEL$UserConfiguration) user); }
}
