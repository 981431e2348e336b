/*
 * Guava predicate that accepts users whose admin-of-tenant list contains the tenant id fixed at
 * construction. apply casts its argument to a user configuration, so other types throw
 * ClassCastException.
 */
package com.peldavik.registry.database.dao;

import com.google.common.base.Predicate;
import com.peldavik.proto.USERDATAMODEL$UserConfiguration;

class TenantAdminPredicate implements Predicate {
    final String adminTenantId;
    final UserConfigurationDao userManager;

    TenantAdminPredicate(UserConfigurationDao userManager, String adminTenantId) {
        this.userManager = userManager;
        this.adminTenantId = adminTenantId;
    }

    /**
     * Returns true if user is tenant admin for a given tenant id.
     */
    public boolean hasAdminOfTenant(USERDATAMODEL$UserConfiguration user) {
        // The comparison is an exact, case-sensitive string match against each listed id.
        return user.getAdminOfTenantIdList().contains(adminTenantId);
    }
    @Override
    public boolean apply(Object user) { return this.hasAdminOfTenant((USERDATAMODEL$UserConfiguration) user); }
}
